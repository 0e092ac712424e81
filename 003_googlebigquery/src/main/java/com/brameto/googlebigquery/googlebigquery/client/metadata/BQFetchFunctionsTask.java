package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.client.metadata.BQMetadataExecutor.FetchType;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunction;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataUtils;
import com.brameto.googlebigquery.support.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Class to fetch functions/procedures from one dataset
 */
public class BQFetchFunctionsTask implements Callable<BQMetadataResult>
{
    private BQMetadataUtils m_bqMetadataUtils;
    private final ILogger m_connLogger;
    private DatasetReference m_dataset;
    protected IFilter[] m_filters;

    /// <summary>Whether we're trying to fetch Functions or not</summary>
    private boolean m_isFunction;

    private Map<MetadataSourceColumnTag, String> m_restrictions;
    private BQThreadPoolExecutor m_threadPool;
    FetchType m_type;

    /**
     * Constructor of Fetch Functions Task
     * @param logger
     *        A joint log used to communicate with other
     *        objects in the driver
     * @param threadPool
     * Work Queue to push more tasks into
     * @param bqMetadataUtils
     *        Helper used to query the metadata.
     * @param dataset
     *        Dataset to fetch functions or procedures from.
     * @param type
     *        Type of the metadata to fetch
     * @param filters
     *        The metadata filters
     * @param restrictions
     *        Column value restrictions
     */
    public BQFetchFunctionsTask(ILogger logger, BQThreadPoolExecutor threadPool, BQMetadataUtils bqMetadataUtils,
        DatasetReference dataset, FetchType type, IFilter[] filters, Map<MetadataSourceColumnTag, String> restrictions)
    {
        m_bqMetadataUtils = bqMetadataUtils;
        m_connLogger = logger;
        m_dataset = dataset;
        m_filters = filters;
        // Only FUNCTION and FUNCTIONCOLUMN set this to true. PROCEDURE and PROCEDURECOLUMN leave
        // it false, so the same lookup asks for procedures instead.
        m_isFunction = (FetchType.FUNCTION == type) || (FetchType.FUNCTIONCOLUMN == type);
        m_threadPool = threadPool;
        m_restrictions = restrictions;
        m_type = type;
    }

    /**
     * Queries the Dataset for its functions or procedures. If a column type is set, we queue up a task for each
     * function
     */
    public BQMetadataResult call() throws Exception
    {
        // The lookup runs through BQMetadataRetryRequest. A 404 wrapped as the cause of the thrown
        // exception is taken as a dataset with no routines, giving an empty list instead of an
        // error.
        List<BQFunction> list = new BQMetadataRetryRequest<List<BQFunction>>(m_connLogger) {
            @Override
            public List<BQFunction> execute() throws Exception {
                try {
                    // The PROCEDURE_NAME restriction is passed through as is, and it is null when
                    // absent.
                    return m_bqMetadataUtils.getFunctions(m_dataset.getProjectId(), m_dataset.getDatasetId(), m_restrictions.get(MetadataSourceColumnTag.PROCEDURE_NAME), m_isFunction);
                } catch (Exception e) {
                    // Only the direct cause is inspected. A 404 thrown directly, or nested deeper,
                    // is rethrown.
                    if (e.getCause() != null && e.getCause() instanceof GoogleJsonResponseException &&
                        ((GoogleJsonResponseException) e.getCause()).getStatusCode() == 404) {
                        return new ArrayList<>();
                    }
                    throw e;
                }
            }
        }.executeWithRetry();

        // Index 4 holds the function name filter
        if(m_filters[4] != null && list != null && list.size() > 0){
            List<BQFunction> filterList = new ArrayList<>();
            for(BQFunction function : list){
                // An exact match on the restricted name is kept without applying the filter
                if(null != m_restrictions.get(MetadataSourceColumnTag.PROCEDURE_NAME) && function.getFunctionName().equals(m_restrictions.get(MetadataSourceColumnTag.PROCEDURE_NAME))) {
                    filterList.add(function);
                }
                else if(BQMetadataSource.doesMetadataPassFilter(function.getFunctionName(), m_filters[4]))
                {
                    filterList.add(function);
                }
            }

            list = filterList;
        }

        // Column tasks are queued on the shared pool and are not part of the result this task
        // returns.
        if ((FetchType.FUNCTIONCOLUMN == m_type) || (FetchType.PROCEDURECOLUMN == m_type))
        {
            for(BQFunction function : list)
            {
                m_threadPool.submit(new BQFetchFunctionColumnsTask(m_connLogger, m_bqMetadataUtils, function, m_isFunction, m_filters, m_restrictions));
            }
        }

        // The result holds only the routines that passed the name filter.
        BQMetadataResult result = new BQMetadataResult();
        result.addFunctions(list);

        return result;
    }
}
