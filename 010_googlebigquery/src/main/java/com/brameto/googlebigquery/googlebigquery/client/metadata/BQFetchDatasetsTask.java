package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataUtils;
import com.brameto.googlebigquery.support.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

// A Callable to fetch datasets from a project.
public class BQFetchDatasetsTask implements Callable<BQMetadataResult> {
    // The BQClient used to retrieve metadata.
    private BQClient m_client;
    // The BQMetadataUtils object to re-delegate the fetch operation to.
    private BQMetadataUtils m_bqMetadataUtils;
    private final ILogger m_connLogger;
    // The project to fetch datasets for.
    private String m_project;
    // The FetchType determines whether or not to descend further.
    private BQMetadataExecutor.FetchType m_type;
    // The ThreadPool.
    private BQThreadPoolExecutor m_threadpool;
    //Metadata filters used to filter metadata search.
    protected IFilter[] m_filters;
    //Metadata filters used to identify exact searches for a table.
    private Map<MetadataSourceColumnTag, String> m_restrictions;

    /**
     * Constructs an object used to fetch dataset metadata.
     *
     * @param connLogger
     *        The logger to use
     * @param executor
     *        The executor to invoke sub-calls on
     * @param client
     *        The client to request metadata from google
     * @param bqMetadataUtils
     *        The metadata utils object to fetch datasets from
     * @param project
     *        The project to fetch datasets for
     * @param fetchType
     *        The type of fetch to perform (full tables, just dataset names, etc.)
     * @param filters
     *        The filter used to filter returned results
     * @param restrictions
     *        The restrictions used to identify exact metadata searches
     */
    public BQFetchDatasetsTask(final ILogger connLogger, final BQThreadPoolExecutor executor, final BQClient client,
        final BQMetadataUtils bqMetadataUtils, final String project, final BQMetadataExecutor.FetchType fetchType,
        final IFilter[] filters, final Map<MetadataSourceColumnTag, String> restrictions) {
        m_client = client;
        m_connLogger = connLogger;
        m_project = project;
        m_type = fetchType;
        m_bqMetadataUtils = bqMetadataUtils;
        m_threadpool = executor;
        m_filters = filters;
        m_restrictions = restrictions;
    }

    // Executes a Task which retrieves dataset metadata, then also queues tasks based on the delegation model
    // to get child metadata.
    @Override
    public BQMetadataResult call() throws Exception {
        // The datasets of one project are listed through the client, converted to DatasetReference
        // and retried as a unit.
        List<DatasetReference> datasets = new BQMetadataRetryRequest<List<DatasetReference>>(m_connLogger) {

            @Override
            public List<DatasetReference> execute() throws Exception {
                return BQMetadataUtils.convertDatasetListToDatasetReferences(m_client.getDatasetLists(m_project));
            }
        }.executeWithRetry();

        // Slot 1 holds the dataset filter. Filtering runs before any child task is queued, so a
        // dropped dataset is never descended into. A null filter or an empty listing keeps the
        // list as fetched.
        if (null != m_filters[1] && datasets.size() > 0) {
            List<DatasetReference> filteredDatasets = new ArrayList<>();
            for(DatasetReference dataset : datasets) {
                String datasetName = dataset.getDatasetId();
                // An exact SCHEMA_NAME restriction match keeps the dataset regardless of the
                // pattern filter.
                if(null != m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME) && datasetName.equals(m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME))) {
                    filteredDatasets.add(dataset);
                } else if(BQMetadataSource.doesMetadataPassFilter(datasetName, m_filters[1])) {
                    filteredDatasets.add(dataset);
                }
            }
            datasets = filteredDatasets;
        }

        // If this task was created from a tables or columns fetch, descend another level to fetch tables;
        // for function or procedure fetches, descend to fetch functions/procedures.
                switch (m_type) {
                // Child tasks go into the same pool that runs this task, and the executor collects
                // their results, not this method. The whole filter array and the restrictions are
                // passed down so that each level reads its own slot.
                case TABLE:
                case COLUMN:
                    // Fetch tables for all datasets in the project.
                    for (DatasetReference reference : datasets) {
                        m_threadpool.submit(new BQFetchTablesTask(m_connLogger, m_threadpool, m_bqMetadataUtils,
                            reference, m_type, m_filters, m_restrictions));
                    }
                    break;
                //If this fetch type is Function or FunctionColumn
                case FUNCTION:
                // All four function and procedure types descend to the function task, which picks
                // functions or procedures from the type. DATASET and PROJECT reach default and
                // queue nothing.
                case FUNCTIONCOLUMN:
                case PROCEDURE:
                case PROCEDURECOLUMN:
                    //Fetch specific functions/procedures we are looking for.
                    for (DatasetReference reference: datasets){
                        m_threadpool.submit(new BQFetchFunctionsTask(m_connLogger, m_threadpool, m_bqMetadataUtils,
                            reference, m_type, m_filters, m_restrictions));
                    }
                default:
            }
        // Create a new BQMetadataResult and populate the datasets list.
        BQMetadataResult fetchedMetadata = new BQMetadataResult();
        // Only datasets are returned here. Tables or functions arrive as separate results from the
        // queued tasks.
        fetchedMetadata.addDatasets(datasets);
        return fetchedMetadata;
    }

}
