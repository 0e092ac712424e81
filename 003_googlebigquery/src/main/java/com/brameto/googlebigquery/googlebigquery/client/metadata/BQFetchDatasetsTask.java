/*
 * Finds the datasets of a project that a metadata request covers, filters them by schema name, and
 * submits follow-up work to the shared thread pool. For table-like fetch types it submits one
 * BQFetchTablesTask per dataset, and for function-like types one BQFetchFunctionsTask per dataset.
 * A schema restriction, chosen per fetch type by getSchemaRestriction, replaces the project-wide
 * dataset listing with a single dataset. The returned result holds only the dataset references,
 * and the submitted tasks are not awaited here.
 */
package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.bigquery.model.Dataset;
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

public class BQFetchDatasetsTask implements Callable<BQMetadataResult> {

    private BQClient m_client;

    /**
     * The fetch type decides which restriction key names the schema and which child task, if any,
     * is submitted per dataset.
     */
    private BQMetadataExecutor.FetchType m_type;

    private final ILogger m_connLogger;

    private BQThreadPoolExecutor m_threadpool;

    private BQMetadataUtils m_bqMetadataUtils;

    private String m_project;

    /**
     * Filters are indexed by metadata level. This task reads index 1, the schema-name filter, and
     * passes the whole array on to its child tasks.
     */
    protected IFilter[] m_filters;

    private Map<MetadataSourceColumnTag, String> m_restrictions;

    /**
     * Creates a dataset worker which fetch the datasets in the project.
     * @param project Project
     * @param type taskType
     * @param filters filter type - metadata type - filter value
     * @param restrictions restriction type - metadata type - param value 
     */
    public BQFetchDatasetsTask(
        ILogger connLogger,
        BQThreadPoolExecutor threadpool,
        BQClient client,
        BQMetadataUtils bqMetadataUtils,
        String project,
        BQMetadataExecutor.FetchType type,
        IFilter[] filters,
        Map<MetadataSourceColumnTag, String> restrictions) {
        m_client = client;
        m_connLogger = connLogger;
        m_project = project;
        m_type = type;
        m_bqMetadataUtils = bqMetadataUtils;
        m_threadpool = threadpool;
        m_filters = filters;
        m_restrictions = restrictions;
    }

    @Override
    public BQMetadataResult call() throws Exception {
        BQMetadataRetryRequest<List<DatasetReference>> request =
            new BQMetadataRetryRequest<List<DatasetReference>>(m_connLogger) {
                @Override
                public List<DatasetReference> execute() throws Exception {

                    // With a non-empty restriction only that one dataset is considered. A null or
                    // empty restriction falls through to the project-wide listing below.
                    String restriction = getSchemaRestriction(m_type);
                    if (restriction != null && !restriction.isEmpty()) {

                        List<DatasetReference> chosenDatasetDataList = new ArrayList<>();

                        if (m_type == BQMetadataExecutor.FetchType.DATASET) {
                            // Looking the dataset up, rather than trusting the name, makes a
                            // DATASET fetch return nothing for a name that does not exist. A null
                            // result from getDataSet also gives an empty list.
                            try {
                                Dataset chosenDataset = m_client.getDataSet(m_project, restriction);

                                if (chosenDataset != null) {
                                    chosenDatasetDataList.add(chosenDataset.getDatasetReference());
                                }
                            } catch (Exception e) {
                                // A missing dataset (404) yields an empty list.
                                if (e.getCause() == null || !(e.getCause() instanceof GoogleJsonResponseException)
                                        || ((GoogleJsonResponseException)e.getCause()).getStatusCode() != 404) {
                                    // This rethrows failures other than 404, including those
                                    // without a GoogleJsonResponseException cause, to the retry
                                    // wrapper.
                                    throw e;
                                }
                            }
                            return chosenDatasetDataList;
                         } else {
                            // The schema is given by the restriction, so the BigQuery API does not
                            // need to be called.
                             chosenDatasetDataList.add(new DatasetReference()
                                .setProjectId(m_project)
                                .setDatasetId(restriction));

                            return chosenDatasetDataList; 
                        }
                    }

                    // Without a schema restriction, fetch the dataset references of the whole project.

                    return BQMetadataUtils.convertDatasetListToDatasetReferences(
                        m_client.getDatasetLists(m_project));
                }
            };
        // Whatever executeWithRetry throws ends the task, because call() does not catch it.
        List<DatasetReference> dataReferences = request.executeWithRetry();

        // Index 1 holds the schema name filter.
        if (m_filters[1] != null && dataReferences != null
            && dataReferences.size() > 0) {

            // Example: with a SCHEMA_NAME restriction of "sales", a dataset named "sales" is kept
            // even if the filter would reject it. Every other dataset must pass
            // doesMetadataPassFilter against filter index 1.
            List<DatasetReference> datasetReferencesPassingFilters = new ArrayList<DatasetReference>();

            for (DatasetReference dataReference : dataReferences) {
                String datasetId = dataReference.getDatasetId();
                if (null != m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME)
                    && datasetId.equals(
                        m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME))) {
                    datasetReferencesPassingFilters.add(dataReference);
                } else {
                    if (BQMetadataSource.doesMetadataPassFilter(
                        datasetId,
                        m_filters[1])) {
                        datasetReferencesPassingFilters.add(dataReference);
                    }
                }
            }
            dataReferences = datasetReferencesPassingFilters;
        }
        
        // Break the tasks that need datasets into tables or functions tasks
        switch (m_type) {
            // DATASET, and any type not listed in this switch, submits no child task, so the
            // dataset list is the whole answer for it.
            case TABLE:
            case COLUMN:
            case PRIMARYKEY:
            case FOREIGNKEY:
            case EXPORTFOREIGNKEY:
                // Each surviving dataset gets one BQFetchTablesTask that shares this pool, filter
                // array and restriction map. With no datasets, nothing is submitted.
                for (DatasetReference dataReference : dataReferences) {
                    m_threadpool.submit(new BQFetchTablesTask(m_connLogger, m_threadpool, m_bqMetadataUtils,
                        dataReference, m_type, m_filters, m_restrictions));
                }
                break;
            case FUNCTION:
            case FUNCTIONCOLUMN:
            case PROCEDURE:
            case PROCEDURECOLUMN:
                // Function, procedure and their column types get a BQFetchFunctionsTask per
                // dataset instead.
                for (DatasetReference dataReference : dataReferences) {
                    m_threadpool.submit(new BQFetchFunctionsTask(m_connLogger, m_threadpool, m_bqMetadataUtils,
                        dataReference, m_type, m_filters, m_restrictions));
                }
                break;
        }

        BQMetadataResult result = new BQMetadataResult();
        result.addDatasets(dataReferences);
        return result;
    }

    /**
     * Example: a FOREIGNKEY fetch with FOREIGN_KEY_SCHEMA_NAME "hr" and SCHEMA_NAME "sales"
     * returns "hr". If FOREIGN_KEY_SCHEMA_NAME is empty the method returns null instead of falling
     * back to SCHEMA_NAME, because the break skips the default branch.
     */
    String getSchemaRestriction (BQMetadataExecutor.FetchType type) {
        // Returns the schema used for the api call of each fetch type. By default it is the
        // schema name, but for primary keys and foreign keys it is the primary key schema name or
        // the foreign key schema name.

        switch (type) {
            case PRIMARYKEY:
            case EXPORTFOREIGNKEY:
                if (m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_SCHEMA_NAME) != null && !m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_SCHEMA_NAME).isEmpty()) {
                    return m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_SCHEMA_NAME);
                }
                break;
            case FOREIGNKEY:
                if (m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_SCHEMA_NAME) != null && !m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_SCHEMA_NAME).isEmpty()) {
                    return m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_SCHEMA_NAME);
                }
                break;
            default:
                if (m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME) != null && !m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME).isEmpty()) {
                    return m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
                }
                break;
        }
        return null;
    }
}
