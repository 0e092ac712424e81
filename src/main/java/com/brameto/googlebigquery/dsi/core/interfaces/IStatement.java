/*
 * Declares a statement made by a connection: it creates the data engine that prepares SQL, holds
 * integer-keyed properties and reports warnings to a registered listener.
 */
package com.brameto.googlebigquery.dsi.core.interfaces;

import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * A statement of a connection; its data engine prepares the SQL.
 */
public interface IStatement
{
    IDataEngine createDataEngine() throws ErrorException;

    /**
     * Keys are ints; StmtPropertyKey lists the standard ones, 1 to 107.
     */
    Variant getProperty(int in_key) throws ErrorException;

    void setProperty(int in_key, Variant in_value) throws ErrorException;

    void registerWarningListener(IWarningListener in_listener);

    void close();
}
