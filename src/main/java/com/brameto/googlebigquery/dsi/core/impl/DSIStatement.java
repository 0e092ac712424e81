package com.brameto.googlebigquery.dsi.core.impl;

import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.dsi.core.utilities.AttributeDataMap;
import com.brameto.googlebigquery.dsi.core.utilities.PropertyLimitKeys;
import com.brameto.googlebigquery.dsi.core.utilities.StmtPropertyKey;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.exceptions.BadPropertyKeyException;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.Map;

/**
 * A base for statements: knows its connection, holds the statement properties and the warning listener.
 */
public abstract class DSIStatement implements IStatement
{
    /** Property key of the most rows a result set returns; 0 for no limit. */
    public static final int DSI_STMT_MAX_ROWS = 2;

    /** Property key of the seconds an execution may take; 0 for no limit. */
    public static final int DSI_STMT_QUERY_TIMEOUT = 3;

    private final DSIConnection m_connection;

    private final AttributeDataMap m_properties = new AttributeDataMap();

    private IWarningListener m_warningListener;

    /**
     * Every statement starts with no row limit and no timeout.
     */
    protected DSIStatement(DSIConnection in_connection) throws ErrorException
    {
        m_connection = in_connection;
        // MAX_ROWS is signed. The timeout is unsigned, so Variant rejects a negative timeout when
        // it is built.
        m_properties.setProperty(DSI_STMT_MAX_ROWS, new Variant(Variant.TYPE_INT64, 0L));
        m_properties.setProperty(DSI_STMT_QUERY_TIMEOUT, new Variant(Variant.TYPE_UINT64, 0L));
    }

    /**
     * @return The statement properties whose values are limited by two other statement properties, with
     *         the keys of those; the standard statement properties have no such limits.
     */
    public static Map<Integer, PropertyLimitKeys> getPropertyLimitKeyMap()
    {
        // The empty map is unmodifiable, so adding limits to it throws.
        return Collections.emptyMap();
    }

    public DSIConnection getParentConnection()
    {
        return m_connection;
    }

    /**
     * @return The log of the statement: its connection's.
     */
    public ILogger getLog()
    {
        // The log is not cached, so the statement always follows its connection's current log.
        return m_connection.getConnectionLog();
    }

    /**
     * @return The standard statement properties, which the statement's property getters and setters use.
     */
    public AttributeDataMap getAllProperties()
    {
        // This is the live map, not a copy: changing it changes the statement's properties.
        return m_properties;
    }

    /**
     * @return The property; null when it is not set.
     */
    @Override
    public Variant getProperty(int in_key) throws ErrorException
    {
        // A custom key is not sent to getCustomProperty here; any key this map does not hold gives
        // null.
        return m_properties.getProperty(in_key);
    }

    @Override
    public void setProperty(int in_key, Variant in_value) throws ErrorException
    {
        // Any key is stored, standard or custom; nothing checks it against StmtPropertyKey.
        m_properties.setProperty(in_key, in_value);
    }

    /**
     * @param in_key A property key.
     * @return True if the key is not one of the standard statement properties.
     */
    public boolean isCustomProperty(int in_key)
    {
        // Keys 1 to 107 are standard, so 0, negative keys and 108 upward count as custom.
        return !StmtPropertyKey.keySet().contains(in_key);
    }

    /**
     * @param in_key The key of a custom property.
     * @return Its value.
     * @throws ErrorException By default: the statement has no custom properties.
     */
    public Variant getCustomProperty(int in_key) throws ErrorException
    {
        throw newBadPropertyKey(in_key);
    }

    /**
     * @param in_key The key of a custom property.
     * @return The Variant type of its value.
     * @throws ErrorException By default: the statement has no custom properties.
     */
    public int getCustomPropertyType(int in_key) throws ErrorException
    {
        // Overriding getCustomProperty alone is enough to make this work for the subclass's custom
        // keys.
        return getCustomProperty(in_key).getType();
    }

    /**
     * @param in_key   The key of a custom property.
     * @param in_value Its value.
     * @throws ErrorException By default: the statement has no custom properties.
     */
    public void setCustomProperty(int in_key, Variant in_value) throws ErrorException
    {
        throw newBadPropertyKey(in_key);
    }

    @Override
    public void registerWarningListener(IWarningListener in_listener)
    {
        // Only one listener is kept: a second registration replaces the first, and null clears it.
        m_warningListener = in_listener;
    }

    public IWarningListener getWarningListener()
    {
        // This is null until a listener is registered.
        return m_warningListener;
    }

    @Override
    public void close()
    {
    }

    /**
     * The key number is the only message parameter.
     */
    private static BadPropertyKeyException newBadPropertyKey(int in_key)
    {
        return new BadPropertyKeyException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.INVALID_PROPKEY.name(),
            String.valueOf(in_key));
    }
}
