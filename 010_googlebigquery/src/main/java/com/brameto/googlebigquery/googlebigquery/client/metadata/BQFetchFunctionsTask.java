package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunction;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataUtils;
import com.brameto.googlebigquery.support.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A task that fetches the metadata of user defined functions and stored procedures in a specific dataset.
 */

public class BQFetchFunctionsTask implements Callable<BQMetadataResult>{
    //Utils object for communication with Google.
    private BQMetadataUtils m_bqMetadataUtils;

    private final ILogger m_connLogger;

    //Specifies whether to fetch Function or Stored Procedure.
    private boolean m_isFunction;

    //The dataset under which we look for functions/procedures.
    private DatasetReference m_dataset;

    //Metadata filters used to filter identify exact searches for a table.
    private Map<MetadataSourceColumnTag, String> m_restrictions;

    //Metadata filters used to filter metadata search.
    protected IFilter[] m_filters;

    //threadPool for submitting sub-tasks.
    private BQThreadPoolExecutor m_threadPool;

    /**
     * Package-private. call reads it to decide whether to descend to function or procedure
     * columns.
     */
    BQMetadataExecutor.FetchType m_type;

    /**
     * Construct a BQFetchFunctionsTask which will get the metadata of functions/procedures under a given dataset.
     * @param connLogger
     * @param threadPool
     *        The threadpool where the future task will be submitted to.
     * @param bqMetadataUtils
     * @param dataset
     *        The specified dataset, the future task will take the datasetId from it.
     * @param type
     *        The enum, FUNCTION and FUNCTIONCOLUMN refers to Function, PROCEDURECOLUMN and PROCEDURE refers to Procedure.
     * @param filters
     * @param restrictions
     *        The restrictions used to identify exact metadata searches
     */
    public BQFetchFunctionsTask(final ILogger connLogger, final BQThreadPoolExecutor threadPool,
        final BQMetadataUtils bqMetadataUtils, final DatasetReference dataset, final BQMetadataExecutor.FetchType type,
        final IFilter[] filters, final Map<MetadataSourceColumnTag, String> restrictions){
        m_bqMetadataUtils = bqMetadataUtils;
        m_connLogger = connLogger;
        m_dataset = dataset;
        m_filters = filters;
        // FUNCTION and FUNCTIONCOLUMN select functions. Every other type, including PROCEDURE and
        // PROCEDURECOLUMN, selects stored procedures.
        this.m_isFunction = (BQMetadataExecutor.FetchType.FUNCTION == type)
            || (BQMetadataExecutor.FetchType.FUNCTIONCOLUMN == type);
        m_threadPool = threadPool;
        m_restrictions = restrictions;
        m_type = type;
    }


    /**
     * The run method in which the metadata operation will execute.
     */
    @Override
    public BQMetadataResult call() throws Exception{
        //Fetch Metadata about all functions/procedures under specified conditions.
        List<BQFunction> functions = new BQMetadataRetryRequest<List<BQFunction>>(m_connLogger) {

            @Override
            public List<BQFunction> execute() throws Exception {
                // Called with null as the third argument. Narrowing by name is done locally below
                // against filter slot 4.
                return m_bqMetadataUtils.getFunctions(m_dataset.getProjectId(), m_dataset.getDatasetId(), null,
                    m_isFunction);
            }
        }.executeWithRetry();

        // Slot 4 holds the name filter and is shared by functions and procedures. A null filter or
        // an empty list keeps everything fetched. An exact PROCEDURE_NAME restriction match is
        // kept whatever the pattern says.
        if (null != m_filters[4] && functions.size() > 0) {
            List<BQFunction> filteredFunctions = new ArrayList<>();
            for (BQFunction function : functions) {
                //If the user specified exact function name, bypass the filter.
                if(null != m_restrictions.get(MetadataSourceColumnTag.PROCEDURE_NAME) && function.getFunctionName().equals(m_restrictions.get(MetadataSourceColumnTag.PROCEDURE_NAME))) {
                    filteredFunctions.add(function);
                } else if (BQMetadataSource.doesMetadataPassFilter(function.getFunctionName(), m_filters[4])) {
                    filteredFunctions.add(function);
                }
            }
            functions = filteredFunctions;
        }

        //If the fetch type is FunctionColumn/ProcedureColumn, submit a fetch function/procedure columns task to threadpool.
        if (BQMetadataExecutor.FetchType.FUNCTIONCOLUMN == m_type || BQMetadataExecutor.FetchType.PROCEDURECOLUMN == m_type) {
            for (BQFunction function : functions){
                m_threadPool.submit(new BQFetchFunctionColumnsTask(m_connLogger, m_bqMetadataUtils, function, m_isFunction,
                    m_filters, m_restrictions));
            }
        }

        // This result holds only functions or procedures. Their columns come back as separate
        // results from the queued tasks.
        BQMetadataResult functionOnly = new BQMetadataResult();
        functionOnly.addFunctions(functions);
        return functionOnly;
    }

}
