package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Is told, one parameter set after the other, how each parameter set of an execution ended; the output
 * parameters of the set are readable when it is told the set succeeded.
 */
public interface IOutputConsumer
{
    /**
     * @return The 1-based parameter set whose outcome comes next.
     * @throws ErrorException If it cannot be given.
     */
    int getNextParameterSet() throws ErrorException;

    /**
     * The next parameter set succeeded.
     *
     * @throws ErrorException If the output parameters cannot be taken.
     */
    void notifyParameterSetSucceeded() throws ErrorException;

    /**
     * The next parameter set failed.
     *
     * @throws ErrorException If the failure cannot be recorded.
     */
    void notifyParameterSetFailed() throws ErrorException;

    /**
     * The next parameter set was not executed.
     *
     * @throws ErrorException If this cannot be recorded.
     */
    void notifyParameterSetNotExecuted() throws ErrorException;
}
