/*
 * Environment built with the BQDriver; createConnection returns a new BQConnection bound to it,
 * which does nothing until its connect is called.
 */
package com.brameto.googlebigquery.googlebigquery.core;

import com.brameto.googlebigquery.dsi.core.impl.DSIEnvironment;
import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The environment of the BigQuery driver: creates its connections.
 */
public class BQEnvironment extends DSIEnvironment
{
    public BQEnvironment(BQDriver in_driver) throws ErrorException
    {
        super(in_driver);
    }

    @Override
    public IConnection createConnection()
    {
        // A fresh, unconnected connection per call.
        return new BQConnection(this);
    }
}
