package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IRowCountResult;

/**
 * One result of an execution: a result set or a row count.
 */
public class ExecutionResult
{
    private final Object m_result;

    ExecutionResult(Object in_result)
    {
        m_result = in_result;
    }

    /**
     * @return The {@link IResultSet} or {@link IRowCountResult}.
     */
    public Object getResult()
    {
        return m_result;
    }
}
