package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * A prepared query: describes its parameters and result, and starts executions of it.
 */
public interface IQueryExecutor
{
    /**
     * @return The metadata of the parameters, in order.
     * @throws ErrorException If the metadata cannot be given.
     */
    List<? extends ParameterMetadata> getMetadataForParameters() throws ErrorException;

    /**
     * @return The number of parameters.
     * @throws ErrorException If the number cannot be given.
     */
    int getNumParams() throws ErrorException;

    /**
     * @return The columns of the result set the query returns; null when the prepare did not give them.
     * @throws ErrorException If the metadata cannot be given.
     */
    List<? extends IColumn> getPrepareMetadata() throws ErrorException;

    /**
     * @param in_timeoutSeconds     The query timeout in seconds; null or 0 for none.
     * @param in_parameterMetadata  The metadata of the parameters as the application binds them.
     * @return A new execution, whose parameters are bound through its sinks.
     * @throws ErrorException If no execution can be started.
     */
    IExecution startNewExecution(Long in_timeoutSeconds, List<? extends ParameterMetadata> in_parameterMetadata)
        throws ErrorException;

    /**
     * Frees what the executor holds.
     */
    void close();
}
