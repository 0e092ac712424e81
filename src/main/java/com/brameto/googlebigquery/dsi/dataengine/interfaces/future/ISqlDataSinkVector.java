package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Gives the sinks of the input parameters of an execution by their index.
 */
public interface ISqlDataSinkVector
{
    /**
     * @param in_index The 0-based index of the parameter.
     * @return The sink of the parameter; null when the parameter takes no input.
     * @throws ErrorException If the sink cannot be given.
     */
    ISqlDataSink getSqlDataSink(int in_index) throws ErrorException;
}
