package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * One execution of a prepared query: its parameter sets are written through the sinks (one batch entry
 * per {@link #addBatch()}), its output parameters read through the sources, and {@link #execute} runs it.
 */
public interface IExecution extends ISqlDataSinkVector, ISqlDataSourceVector
{
    /**
     * Ends the parameter set being bound and starts the next one.
     *
     * @throws ErrorException If the parameter set cannot be kept.
     */
    void addBatch() throws ErrorException;

    /**
     * Drops the parameter sets added so far.
     *
     * @throws ErrorException If they cannot be dropped.
     */
    void clearBatch() throws ErrorException;

    /**
     * Drops the values bound to the parameter set being bound.
     *
     * @throws ErrorException If they cannot be dropped.
     */
    void clearParameters() throws ErrorException;

    /**
     * Runs the query with the parameter sets added.
     *
     * @param in_consumer Told of the outcome of each parameter set.
     * @return The results, in order.
     * @throws ErrorException If the query cannot be run.
     */
    IResults execute(IOutputConsumer in_consumer) throws ErrorException;
}
