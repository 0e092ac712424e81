package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.dsi.dataengine.impl.DSIErrorResult;

/**
 * One result of an execution: a result set, a row count, or the error of a failed parameter set.
 */
public class ExecutionResult
{
    /**
     * No kind is stored, so callers tell a result set, a row count result and an error apart by
     * the object's class.
     */
    private final Object m_result;

    /**
     * @param in_result The {@link com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet} or row
     *                  count result.
     */
    public ExecutionResult(Object in_result)
    {
        m_result = in_result;
    }

    /**
     * @param in_error       The error of a failed parameter set.
     * @param in_isResultSet True if the error stands where a result set was to come, false where a row
     *                       count was; the JDBC layer reports both as the error.
     */
    public ExecutionResult(DSIErrorResult in_error, boolean in_isResultSet)
    {
        // The flag is not kept, so getResult returns the error the same way in both cases.
        m_result = in_error;
    }

    /**
     * @return The result set, row count result or {@link DSIErrorResult}.
     */
    public Object getResult()
    {
        return m_result;
    }
}
