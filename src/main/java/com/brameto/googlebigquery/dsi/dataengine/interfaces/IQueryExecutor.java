package com.brameto.googlebigquery.dsi.dataengine.interfaces;

import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

/**
 * A prepared statement: runs it with parameter sets and hands on its results.
 */
public interface IQueryExecutor
{
    void execute(ExecutionContexts in_contexts, IWarningListener in_warningListener) throws ErrorException;

    /**
     * @return The results; after a prepare they describe what an execution will return.
     */
    IResults getResults() throws ErrorException;

    int getNumParams();

    ArrayList<ParameterMetadata> getMetadataForParameters();

    /**
     * @param in_paramTypes The types the application bound, by 0-based parameter index.
     */
    void pushMappedParamTypes(Map<Integer, TypeMetadata> in_paramTypes) throws ErrorException;

    void pushParamData(int in_paramIndex, ParameterInputValue in_value) throws ErrorException;

    /**
     * Drops the values pushed through pushParamData. finalizePushedParamData instead marks the
     * pushed values as complete.
     */
    void clearPushedParamData();

    void finalizePushedParamData();

    void cancelExecute() throws ErrorException;

    /**
     * Resets a cancel made by cancelExecute, so that it does not stop a later execute.
     */
    void clearCancel();

    void close();
}
