package com.brameto.googlebigquery.dsi.core.impl;

import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.dsi.core.utilities.AttributeDataMap;
import com.brameto.googlebigquery.dsi.core.utilities.ConnPropertyKey;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.googlebigquery.dsi.core.utilities.ConnectionSetting;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.exceptions.BadPropertyKeyException;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.util.Locale;

/**
 * A base for connections: knows its environment, holds the connection properties and the warning
 * listener, and tells its transaction state listener when the data source changes the transaction state.
 */
public abstract class DSIConnection implements IConnection
{
    /** Property key of the current catalog. */
    public static final int DSI_CONN_CURRENT_CATALOG = 22;

    /** Property key of the name of the database product. */
    public static final int DSI_CONN_DBMS_NAME = 17;

    /** Property key of the version of the database product. */
    public static final int DSI_CONN_DBMS_VER = 18;

    /**
     * Is told when the data source begins, commits or rolls back a transaction by itself.
     */
    public interface TransactionStateListener
    {
        void notifyBeginTransaction() throws ErrorException;

        void notifyCommit() throws ErrorException;

        void notifyRollback() throws ErrorException;
    }

    /** The standard connection properties. */
    protected final AttributeDataMap m_connectionProperties = new AttributeDataMap();

    /** Is told of the transaction state changes; until one is registered, they go unheeded. */
    protected TransactionStateListener m_transactionListener = new TransactionStateListener()
    {
        // The no-op listener lets callers notify without a null check until a subclass sets a real
        // one.
        @Override
        public void notifyBeginTransaction()
        {
        }

        @Override
        public void notifyCommit()
        {
        }

        @Override
        public void notifyRollback()
        {
        }
    };

    private final DSIEnvironment m_environment;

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
    public Variant getProperty(int in_key) throws ErrorException
    {
        return m_connectionProperties.getProperty(in_key);
    }

    @Override
    public void setProperty(int in_key, Variant in_value) throws ErrorException
    {
        m_connectionProperties.setProperty(in_key, in_value);
    }

    /**
     * @param in_key A property key.
     * @return True if the key is not one of the standard connection properties.
     */
    public boolean isCustomProperty(int in_key)
    {
        // Any key outside ConnPropertyKey counts as custom, including keys that no subclass
        // handles.
        return !ConnPropertyKey.keySet().contains(in_key);
    }

    /**
     * @param in_key The key of a custom property.
     * @return Its value.
     * @throws ErrorException By default: the connection has no custom properties.
     */
    public Variant getCustomProperty(int in_key) throws ErrorException
    {
        throw newBadPropertyKey(in_key);
    }

    /**
     * @param in_key The key of a custom property.
     * @return The Variant type of its value.
     * @throws ErrorException By default: the connection has no custom properties.
     */
    public int getCustomPropertyType(int in_key) throws ErrorException
    {
        // This goes through getCustomProperty, so a subclass that overrides only getCustomProperty
        // also gets the type. By default it throws the same BadPropertyKeyException.
        return getCustomProperty(in_key).getType();
    }

    /**
     * @param in_key   The key of a custom property.
     * @param in_value Its value.
     * @throws ErrorException By default: the connection has no custom properties.
     */
    public void setCustomProperty(int in_key, Variant in_value) throws ErrorException
    {
        throw newBadPropertyKey(in_key);
    }

    @Override
    public void registerWarningListener(IWarningListener in_listener)
    {
        // A later registration replaces the earlier one. Registering null sends getLocale back to
        // the JVM default.
        m_warningListener = in_listener;
    }

    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * @return The locale of the connection's messages: its warning listener's, else the JVM's.
     */
    public Locale getLocale()
    {
        // The listener is null until one is registered.
        return null == m_warningListener ? Locale.getDefault() : m_warningListener.getLocale();
    }

    /**
     * @return True unless the link to the data source is down; the base connection has no link that dies.
     */
    public boolean isAlive()
    {
        return true;
    }

    /**
     * @param in_sql A statement.
     * @return The statement as the data source's native SQL.
     * @throws ErrorException By default: the connection cannot translate statements.
     */
    public String toNativeSQL(String in_sql) throws ErrorException
    {
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name(),
            ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    /**
     * @param in_settings The settings an application has given so far.
     * @return The settings the connection still needs; by default none.
     * @throws ErrorException If the settings cannot be checked.
     */
    public ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap in_settings) throws ErrorException
    {
        // An empty response means no more settings are needed, so connecting can go ahead.
        return new ConnSettingResponseMap();
    }

    /**
     * Resets what the subclass holds; the base connection holds nothing to reset.
     *
     * @throws ErrorException If it cannot be reset.
     */
    protected void doReset() throws ErrorException
    {
    }

    /**
     * @param in_key      The key of a setting.
     * @param in_settings The settings an application gave.
     * @return The setting; null when it was not given.
     */
    protected Variant getOptionalSetting(String in_key, ConnSettingRequestMap in_settings)
    {
        return in_settings.getProperty(in_key);
    }

    /**
     * Puts a setting that was not given into the response, as an optional setting labelled by its key.
     *
     * @param in_key      The key of a setting.
     * @param in_settings The settings an application gave.
     * @param out_needed  The settings the connection still needs.
     */
    protected void verifyOptionalSetting(
        String in_key,
        ConnSettingRequestMap in_settings,
        ConnSettingResponseMap out_needed)
    {
        // Only a missing setting is added. A given setting leaves out_needed untouched. The label
        // shown is the key itself.
        if (null == in_settings.getProperty(in_key))
        {
            ConnectionSetting setting = new ConnectionSetting(ConnectionSetting.OPTIONAL);
            setting.setLabel(in_key);
            out_needed.setProperty(in_key, setting);
        }
    }

    @Override
    public void close()
    {
    }

    /**
     * Cancels what the requester, a statement of the connection, asked for. A connection whose query
     * executors cancel themselves does nothing.
     */
    public void cancel(Object in_requester)
    {
    }

    private static BadPropertyKeyException newBadPropertyKey(int in_key)
    {
        // The key is passed as a message parameter so the error names the key that was asked for.
        return new BadPropertyKeyException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.INVALID_PROPKEY.name(),
            String.valueOf(in_key));
    }
}
