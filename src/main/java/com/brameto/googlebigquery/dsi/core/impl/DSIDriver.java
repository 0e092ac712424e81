package com.brameto.googlebigquery.dsi.core.impl;

import com.brameto.googlebigquery.dsi.core.interfaces.IEnvironment;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IMessageSource;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * A base for drivers: holds the driver properties and the message source, and creates environments.
 */
public abstract class DSIDriver
{
    /** Property key of the driver name. */
    public static final int DSI_DRIVER_DRIVER_NAME = 3;

    /** Property key of the driver version text. */
    public static final int DSI_DRIVER_VER = 5;

    /** Builds the errors whose messages are the DSI layer's. */
    public static final ExceptionBuilder s_DSIMessages = new ExceptionBuilder(DSIMessageKey.COMPONENT_ID);

    /** The messages of the DSI layer and of the components that register theirs. */
    /** The drivers of the jar share one message source, so an error finds its text by its component. */
    private static final IMessageSource s_messageSource = new DSIMessageSource();

    /**
     * All drivers share the one static source, so messages registered through any driver are seen
     * by every driver.
     */
    protected final IMessageSource m_msgSrc = s_messageSource;

    private final Map<Integer, Variant> m_properties = new HashMap<>();

    protected DSIDriver()
    {
        // Each new driver registers again under the same component id; the source replaces that
        // entry, so repeated construction leaves one registration.
        m_msgSrc.registerMessages("com.brameto.googlebigquery.dsi.messages", DSIMessageKey.COMPONENT_ID, "DSI");
    }

    public abstract IEnvironment createEnvironment() throws ErrorException;

    public abstract ILogger getDriverLog();

    public IMessageSource getMessageSource()
    {
        return m_msgSrc;
    }

    /**
     * @return The property; null when it is not set.
     */
    public Variant getProperty(int in_key)
    {
        // Unlike DSIEnvironment.getProperty, an unset key gives null here instead of throwing.
        return m_properties.get(in_key);
    }

    public void setProperty(int in_key, Variant in_value) throws ErrorException
    {
        // Any key is accepted. A null value is stored as null, which getProperty cannot tell apart
        // from an unset key.
        m_properties.put(in_key, in_value);
    }
}
