package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The outcomes of a batch of queries, read one after the other.
 */
public interface IBatchResult
{
    /**
     * The kinds of outcome.
     */
    enum ResultType
    {
        /** The query updated a number of rows: see {@link IBatchResult#getRowCount()}. */
        ROWCOUNT,

        /** The query failed: see {@link IBatchResult#getError()}. */
        ERROR,

        /** All the outcomes have been read. */
        NO_MORE_RESULTS
    }

    /**
     * Moves to the next outcome.
     *
     * @return Its kind.
     * @throws ErrorException If the outcomes cannot be read.
     */
    ResultType next() throws ErrorException;

    /**
     * @return The row count of the current outcome, when it is a ROWCOUNT.
     * @throws ErrorException If it cannot be read.
     */
    Long getRowCount() throws ErrorException;

    /**
     * @return The error of the current outcome, when it is an ERROR.
     * @throws ErrorException If it cannot be read.
     */
    ErrorException getError() throws ErrorException;

    /**
     * Frees what the outcomes hold.
     */
    void close();
}
