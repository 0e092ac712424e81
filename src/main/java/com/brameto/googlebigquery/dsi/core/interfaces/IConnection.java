/*
 * Declares a data-source connection: connect takes a settings map whose keys match without regard
 * to case, and the connection then makes statements, holds integer-keyed properties, runs
 * transactions and reports warnings to a registered listener.
 */
package com.brameto.googlebigquery.dsi.core.interfaces;

import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * A connection to a data source.
 */
public interface IConnection
{
    /**
     * Reads the settings and connects.
     *
     * @param in_settings The connection settings by key.
     */
    void connect(ConnSettingRequestMap in_settings) throws ErrorException;

    void disconnect() throws ErrorException;

    IStatement createStatement() throws ErrorException;

    /**
     * Keys are ints, and ConnPropertyKey lists the standard ones; PropertyUtilities treats a null
     * result or an ErrorException from this call as meaning catalogs or schemas are supported.
     */
    Variant getProperty(int in_key) throws ErrorException;

    void setProperty(int in_key, Variant in_value) throws ErrorException;

    void beginTransaction() throws ErrorException;

    void commit() throws ErrorException;

    void rollback() throws ErrorException;

    void registerWarningListener(IWarningListener in_listener);

    ILogger getConnectionLog();

    void close();
}
