package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataUtils;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQTable;
import com.brameto.googlebigquery.support.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A task that fetches the tables of a dataset.
 */
public class BQFetchTablesTask implements Callable<BQMetadataResult> {
    private final ILogger m_connLogger;
    // The BQMetadataUtils object with which to access the metadata fetch utilities.
    private BQMetadataUtils m_bqMetadataUtils;
    // The dataset to fetch tables from.
    private String m_dataset;
    // The project which the dataset resides in.
    private String m_project;
    //Metadata filters used to filter metadata search.
    private IFilter[] m_filters;
    //Metadata filters used to filter identify exact searches for a table.
    private Map<MetadataSourceColumnTag, String> m_restrictions;
    //The threadpool to submit the task to.
    private BQThreadPoolExecutor m_threadpool;
    //The Fetch Type.
    private BQMetadataExecutor.FetchType m_type;

    // Creates a task to fetch tables from an input dataset reference.
    public BQFetchTablesTask(final ILogger connLogger, final BQThreadPoolExecutor executor,
        final BQMetadataUtils bqMetadataUtils,
        final DatasetReference dataset, final BQMetadataExecutor.FetchType fetchType, final IFilter[] filters,
        final Map<MetadataSourceColumnTag, String> restrictions) {
        m_bqMetadataUtils = bqMetadataUtils;
        m_connLogger = connLogger;
        // Both ids are read from the reference at construction, so a null reference fails here
        // rather than inside the pool.
        m_dataset = dataset.getDatasetId();
        m_project = dataset.getProjectId();
        m_threadpool = executor;
        m_type = fetchType;
        m_filters = filters;
        m_restrictions = restrictions;
    }

    @Override
    public BQMetadataResult call() throws Exception {
        // Execute the getTables logic with retries.
        List<BQTable> tables = new BQMetadataRetryRequest<List<BQTable>>(m_connLogger) {

            @Override
            public List<BQTable> execute() throws Exception {

                // Both trailing arguments are null. Narrowing by table name is done locally below
                // against filter slot 2.
                return m_bqMetadataUtils.getTables(m_project, m_dataset, null, null);
            }
        }.executeWithRetry();

        // Slot 2 holds the table-name filter. A null filter or no tables keeps the list as
        // fetched. An exact TABLE_NAME restriction match bypasses the pattern.
        if (null != m_filters[2] && tables.size() > 0) {
            List<BQTable> filteredTables = new ArrayList<>();
            for(BQTable table : tables) {
                if(null != m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME) && table.getTableName().equals(m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME))) {
                    //If the table matches the table name, add it.
                    filteredTables.add(table);
                } else if(BQMetadataSource.doesMetadataPassFilter(table.getTableName(), m_filters[2])){
                    filteredTables.add(table);
                }
            }
            tables = filteredTables;
        }
        // The tables are returned for every fetch type, including COLUMN, alongside the column
        // results that arrive later.
        BQMetadataResult result = new BQMetadataResult();
        result.addTables(tables);

        // If this task was called when trying to fetch all columns, go down another level
        // and submit a column fetch task for each table.
        if (BQMetadataExecutor.FetchType.COLUMN == m_type) {
            // Only COLUMN descends, and TABLE stops here. Each surviving table gets its own column
            // task in the shared pool, so a dropped table gets no column fetch.
            for (BQTable table : tables) {
                m_threadpool.submit(new BQFetchColumnsTask(m_connLogger, m_bqMetadataUtils, table, m_filters,
                    m_restrictions));
            }
        }
        return result;
    }
}
