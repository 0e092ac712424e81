package com.brameto.googlebigquery.dsi.core.interfaces;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The environment connections are made in.
 */
public interface IEnvironment
{
    /**
     * DSIEnvironment leaves this to subclasses; its overload that takes credentials throws by
     * default.
     */
    IConnection createConnection() throws ErrorException;

    void close();
}
