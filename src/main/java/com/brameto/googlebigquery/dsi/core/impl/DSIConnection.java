package com.brameto.googlebigquery.dsi.core.impl;

import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * A base for connections: knows its environment, holds the connection properties and the warning
 * listener.
 */
public abstract class DSIConnection implements IConnection
{
    /** Property key of the current catalog. */
    public static final int DSI_CONN_CURRENT_CATALOG = 22;

    /** Property key of the name of the database product. */
    public static final int DSI_CONN_DBMS_NAME = 17;

    /** Property key of the version of the database product. */
    public static final int DSI_CONN_DBMS_VER = 18;

    private final DSIEnvironment m_environment;

    private final Map<Integer, Variant> m_properties = new HashMap<>();

    private IWarningListener m_warningListener;

    protected DSIConnection(DSIEnvironment in_environment)
    {
        m_environment = in_environment;
    }

    public DSIEnvironment getParentEnvironment()
    {
        return m_environment;
    }

    /**
     * @return The property; null when it is not set.
     */
    @Override
    public Variant getProperty(int in_key)
    {
        return m_properties.get(in_key);
    }

    @Override
    public void setProperty(int in_key, Variant in_value) throws ErrorException
    {
        m_properties.put(in_key, in_value);
    }

    @Override
    public void registerWarningListener(IWarningListener in_listener)
    {
        m_warningListener = in_listener;
    }

    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    @Override
    public void close()
    {
    }
}
