package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.ResponseQueue;

/**
 * Execution of a query the server ran directly when it was prepared (PREP_V2 with direct execution): its
 * results already follow in the replies to the prepare request, so executing sends nothing and reads them.
 */
public class ImmediateExecution extends ParameterlessExecution
{
    /**
     * The replies to the prepare request, positioned at the results; null once they were read.
     */
    private ResponseQueue m_execResponses;

    /**
     * Constructor.
     *
     * @param in_queryExecutor The query the server ran.
     * @param in_execResponses The replies to the prepare request, positioned at the results.
     */
    public ImmediateExecution(SCQueryExecutor in_queryExecutor, ResponseQueue in_execResponses)
    {
        super(in_queryExecutor);
        m_execResponses = in_execResponses;
    }

    /**
     * @return The replies to the prepare request, which hold the results of the execution.
     */
    @Override
    protected ResponseQueue getExecResponses()
    {
        // The replies can be read only once. A second execute throws instead of reading a queue
        // whose results were already taken.
        if (null == m_execResponses)
        {
            throw new RuntimeException("Directly-executed query has already been executed, cannot execute again.");
        }
        final ResponseQueue responses = m_execResponses;
        // The field is cleared before the queue is handed out, so even a failed read counts as the
        // one execution.
        m_execResponses = null;
        return responses;
    }
}
