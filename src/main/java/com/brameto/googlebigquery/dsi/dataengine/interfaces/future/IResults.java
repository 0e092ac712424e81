package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The results of an execution, handed out one at a time as they arrive.
 */
public interface IResults
{
    /**
     * @return True if a result is ready, false if there are no more, null if it is not known before
     *         {@link #next} is called.
     * @throws ErrorException If the results cannot be read.
     */
    Boolean hasNext() throws ErrorException;

    /**
     * @param in_consumer Told of the outcome of the parameter sets whose outcome arrives with the result.
     * @return The next result; null when there are no more.
     * @throws ErrorException If the results cannot be read.
     */
    ExecutionResult next(IOutputConsumer in_consumer) throws ErrorException;

    /**
     * Frees what the results hold.
     */
    void close();
}
