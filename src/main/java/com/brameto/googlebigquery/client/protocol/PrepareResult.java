package com.brameto.googlebigquery.client.protocol;

/**
 * What a PREP or PREP_V2 reply tells of a prepared query.
 */
public class PrepareResult
{
    /**
     * The number of parameters of the query.
     */
    public final int m_argCount;

    /**
     * Whether the query gives a result set.
     */
    public final boolean m_isResultSet;

    /**
     * Whether the server runs the query as a streamed execution (parameter values pushed on request) rather
     * than a classic one.
     */
    public final boolean m_isStreamedExecution;

    /**
     * Constructor.
     *
     * @param in_argCount            The number of parameters of the query.
     * @param in_isResultSet         Whether the query gives a result set.
     * @param in_isStreamedExecution Whether the server runs the query as a streamed execution.
     */
    public PrepareResult(int in_argCount, boolean in_isResultSet, boolean in_isStreamedExecution)
    {
        // All fields are public and final, so a result is fixed once it is built from the reply.
        m_argCount = in_argCount;
        m_isResultSet = in_isResultSet;
        m_isStreamedExecution = in_isStreamedExecution;
    }
}
