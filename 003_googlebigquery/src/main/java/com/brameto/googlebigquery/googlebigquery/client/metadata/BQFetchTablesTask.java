package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.client.metadata.BQMetadataExecutor.FetchType;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataUtils;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQTable;
import com.brameto.googlebigquery.support.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Class to fetch tables from a single dataset. This class returns a BQMetadataResult that represents
 * all the information present in the Dataset. If asked,
 * This class will create additional queued tasks to fetch more information.
 */
public class BQFetchTablesTask implements Callable<BQMetadataResult>
{
    private BQMetadataUtils m_bqMetadataUtils;
    private final ILogger m_connLogger;
    private String m_dataset;
    private String m_project;
    private IFilter[] m_filters;
    private BQThreadPoolExecutor m_threadpool;
    private FetchType m_type;
    private Map<MetadataSourceColumnTag, String> m_restrictions;

    /**
     * Constructor of Fetch Tables Task
     * @param logger
     *        A joint log used to communicate with other
     *        objects in the driver
     * @param threadPool
     * Work Queue to push more tasks into
     * @param bqMetadataUtils
     *        Helper used to query the metadata.
     * @param dataset
     *        Dataset to fetch tables from.
     * @param type
     *        Type of the metadata to fetch
     * @param filters
     *        The metadata filters
     * @param restrictions
     *        Column value restrictions
     */
    public BQFetchTablesTask(
        ILogger logger,
        BQThreadPoolExecutor threadPool,
        BQMetadataUtils bqMetadataUtils,
        DatasetReference dataset,
        FetchType type,
        IFilter[] filters,
        Map<MetadataSourceColumnTag, String> restrictions
        )
    {
        m_bqMetadataUtils = bqMetadataUtils;
        m_connLogger = logger;
        // Only the project and dataset ids are kept from the reference.
        m_dataset = dataset.getDatasetId();
        m_project = dataset.getProjectId();
        m_threadpool = threadPool;
        m_type = type;
        m_filters = filters;
        m_restrictions = restrictions;
    }

    /**
     * Queries the Dataset for its information (Tables). If the column or a key type is set, we
     * queue up a task for each table
     */
    public BQMetadataResult call() throws Exception
    {
        List<BQTable> list = new BQMetadataRetryRequest<List<BQTable>>(m_connLogger) {
            @Override
            public List<BQTable> execute() throws Exception {
                // Which restriction names the table depends on the fetch type; see
                // getTableRestriction.
                String table = getTableRestriction();
                List<BQTable> result = new ArrayList<>();
                try {
                    // Get Tables for dataset
                    if (table == null || table.isEmpty()) {
                        // With no table restriction, or an empty one, every table in the dataset
                        // is listed.
                        return m_bqMetadataUtils.getTables(m_project, m_dataset, null, null);
                    } else if(m_type == FetchType.TABLE) {
                        // For TABLE fetches the restricted name goes to the backend, so the
                        // table's details are looked up.
                        return m_bqMetadataUtils.getTables(m_project, m_dataset, table, null);
                    } else {
                        // For column and key fetches, the table object is built straight from the
                        // restricted name with no lookup. A name that does not exist is not caught
                        // here.
                        result.add(new BQTable(m_project, m_dataset, table, null));
                        return result;
                    }
                } catch (Exception e) {
                    if (e.getCause() != null && e.getCause() instanceof GoogleJsonResponseException &&
                            ((GoogleJsonResponseException) e.getCause()).getStatusCode() == 404) {
                        // This list is still empty at this point, so a missing dataset yields no
                        // tables.
                        return result;
                    } else {
                        throw e;
                    }
                }
            }
        }.executeWithRetry();

        // Index 2 holds the table name filter
        if(m_filters[2] != null && list != null && list.size() > 0){
            List<BQTable> filterList = new ArrayList<>();
            for(BQTable table : list){
                if(null != m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME)  && table.getTableName().equals(m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME))) {
                    filterList.add(table);
                }
                else if(BQMetadataSource.doesMetadataPassFilter(table.getTableName(), m_filters[2])){
                    filterList.add(table);
                }
            }

            list = filterList;
        }

        // The result holds only tables. Columns and constraints come from the tasks queued below.
        BQMetadataResult result = new BQMetadataResult();
        result.addTables(list);

        // COLUMN queues a column task per table, and the key types queue a constraint task per
        // table. TABLE and every other type queue nothing.
        switch (m_type) {
            case COLUMN:
                // If we're fetching columns too, then we have to send more queued tasks.
                for (BQTable table : list) {
                    m_threadpool.submit(new BQFetchColumnsTask(m_connLogger, m_bqMetadataUtils, table, m_filters, m_restrictions));
                }
                break;
            case PRIMARYKEY:
            case FOREIGNKEY:
            case EXPORTFOREIGNKEY:
                for (BQTable table : list) {
                    m_threadpool.submit(new BQFetchTableConstraintsTask(m_connLogger, m_bqMetadataUtils, table, m_type, m_restrictions));
                }
            default:
                break;
        }

        return result;
    }

    /**
     * FOREIGNKEY reads FOREIGN_KEY_TABLE_NAME, PRIMARYKEY and EXPORTFOREIGNKEY read
     * PRIMARY_KEY_TABLE_NAME, and every other type reads TABLE_NAME. An empty string counts as
     * absent and gives null.
     */
    String getTableRestriction() {
        String table = null;

        switch (m_type) {
            case FOREIGNKEY:
                if(m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_TABLE_NAME) != null &&
                    !m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_TABLE_NAME).isEmpty()) {
                    table = m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_TABLE_NAME);
                }
                break;
            case PRIMARYKEY:
            case EXPORTFOREIGNKEY:
                if(m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME) != null &&
                    !m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME).isEmpty()) {
                    table = m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME);
                }
                break;
            default:
                if(m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME) != null &&
                    !m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME).isEmpty()) {
                    table = m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME);
                }
                break;
        }

        return table;
    }
}
