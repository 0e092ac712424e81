package com.brameto.googlebigquery.dsi.core.impl;

import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * A base for statements: knows its connection, holds the statement properties and the warning listener.
 */
public abstract class DSIStatement implements IStatement
{
    /** Property key of the most rows a result set returns; 0 for no limit. */
    public static final int DSI_STMT_MAX_ROWS = 2;

    private final DSIConnection m_connection;

    private final Map<Integer, Variant> m_properties = new HashMap<>();

    private IWarningListener m_warningListener;

    protected DSIStatement(DSIConnection in_connection)
    {
        m_connection = in_connection;
        m_properties.put(DSI_STMT_MAX_ROWS, new Variant(Variant.TYPE_INT64, 0L));
    }

    public DSIConnection getParentConnection()
    {
        return m_connection;
    }

    public abstract ILogger getLog();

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
