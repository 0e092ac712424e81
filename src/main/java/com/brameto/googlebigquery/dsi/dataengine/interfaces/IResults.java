package com.brameto.googlebigquery.dsi.dataengine.interfaces;

import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionResult;

import java.util.List;

/**
 * The results of executing a statement.
 */
public interface IResults
{
    /**
     * @return The results, in order.
     */
    List<ExecutionResult> getResults();
}
