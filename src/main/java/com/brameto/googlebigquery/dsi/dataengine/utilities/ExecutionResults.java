/*
 * Collects the result sets and row counts of one execution in the order they are added. Each is
 * wrapped in an ExecutionResult and read back through the IResults list.
 */
package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IResults;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IRowCountResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of an execution, in order.
 */
public class ExecutionResults implements IResults
{
    private final List<ExecutionResult> m_results = new ArrayList<>();

    public void addResultSet(IResultSet in_resultSet)
    {
        m_results.add(new ExecutionResult(in_resultSet));
    }

    public void addRowCountResult(IRowCountResult in_rowCount)
    {
        m_results.add(new ExecutionResult(in_rowCount));
    }

    @Override
    public List<ExecutionResult> getResults()
    {
        // Returns the live list rather than a copy, so a caller's changes show in later reads.
        return m_results;
    }
}
