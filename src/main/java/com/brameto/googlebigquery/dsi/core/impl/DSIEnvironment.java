package com.brameto.googlebigquery.dsi.core.impl;

import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.dsi.core.interfaces.IEnvironment;
import com.brameto.googlebigquery.dsi.core.utilities.AttributeDataMap;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.exceptions.BadPropertyKeyException;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;
import com.brameto.googlebigquery.support.security.ICredentials;

/**
 * A base for environments: knows its driver and holds the environment properties.
 */
public abstract class DSIEnvironment implements IEnvironment
{
    /** Property key of the kind of API the driver serves. */
    public static final int DSI_ENV_API_TYPE = 4;

    /** Property key of the JDBC version the driver serves, such as 42 for JDBC 4.2. */
    public static final int DSI_ENV_JDBC_VERSION = 7;

    private final DSIDriver m_driver;

    private final AttributeDataMap m_properties = new AttributeDataMap();

    protected DSIEnvironment(DSIDriver in_driver) throws ErrorException
    {
        // The driver is held for the environment's life; getLog reads through it on every call.
        m_driver = in_driver;
        // Every environment starts by reporting the JDBC API and version 42, that is JDBC 4.2.
        m_properties.setProperty(DSI_ENV_API_TYPE, new Variant(Variant.TYPE_WSTRING, "JDBC"));
        m_properties.setProperty(DSI_ENV_JDBC_VERSION, new Variant(Variant.TYPE_INT32, 42));
    }

    public DSIDriver getParentDriver()
    {
        return m_driver;
    }

    /**
     * @return The log of the driver.
     */
    public ILogger getLog()
    {
        // The log is not cached, so the environment always logs to whatever log the driver returns
        // now.
        return m_driver.getDriverLog();
    }

    /**
     * @param in_key The key of an environment property.
     * @return Its value.
     * @throws BadPropertyKeyException If the environment has no such property.
     */
    public Variant getProperty(int in_key) throws ErrorException
    {
        Variant value = m_properties.getProperty(in_key);
        // A key held with a null value throws here too, the same as a key that was never set.
        if (null == value)
        {
            throw new BadPropertyKeyException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.INVALID_PROPKEY.name(),
                String.valueOf(in_key));
        }
        return value;
    }

    /**
     * Makes a connection that logs in with the given credentials (integrated security).
     *
     * @param in_credentials The credentials.
     * @return The connection.
     * @throws ErrorException By default: the data source takes no credentials.
     */
    public IConnection createConnection(ICredentials in_credentials) throws ErrorException
    {
        // Subclasses that take credentials override this. The no-argument createConnection of
        // IEnvironment is left to subclasses.
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name(),
            ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    /**
     * Nothing to release: the environment holds only its driver and a property map.
     */
    @Override
    public void close()
    {
    }
}
