/*
 * Statement of a BQConnection that gives its SQL work to a new BQDataEngine and logs through its
 * parent connection's logger.
 */
package com.brameto.googlebigquery.googlebigquery.core;

import com.brameto.googlebigquery.dsi.core.impl.DSIStatement;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.googlebigquery.googlebigquery.dataengine.BQDataEngine;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * A statement of a BigQuery connection; its data engine prepares and runs the SQL.
 */
public class BQStatement extends DSIStatement
{
    /**
     * Only a BQConnection is accepted, which the cast in getLog relies on.
     */
    public BQStatement(BQConnection in_connection) throws ErrorException
    {
        super(in_connection);
    }

    @Override
    public IDataEngine createDataEngine()
    {
        // A new data engine on every call, each bound to this statement.
        return new BQDataEngine(this);
    }

    @Override
    public ILogger getLog()
    {
        return ((BQConnection) getParentConnection()).getConnectionLog();
    }
}
