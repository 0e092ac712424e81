package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataUtils;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQTable;
import com.brameto.googlebigquery.support.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A task that fetches the column metadata of a table.
 */
public class BQFetchColumnsTask implements Callable<BQMetadataResult> {
    //Utils object for communication with Google.
    private BQMetadataUtils m_bqMetadataUtils;

    private final ILogger m_connLogger;

    //Metadata filters used to filter metadata search.
    private IFilter[] m_filters;

    //Metadata filters used to identify exact searches for a table.
    private Map<MetadataSourceColumnTag, String> m_restrictions;

    //BQTable to fetch column metadata for.
    private BQTable m_table;

    /**
     * Constructs an object used to fetch column metadata.
     *
     * @param connLogger
     *        The logger to use
     * @param bqMetadataUtils
     *        The metadata utils object to query for the results
     * @param table
     *        The table to fetch columns for
     * @param filters
     *        The filters used to filter the fetched results
     * @param restrictions
     *        The restrictions used to identify exact metadata searches
     */
    public BQFetchColumnsTask(final ILogger connLogger, final BQMetadataUtils bqMetadataUtils,
        final BQTable table, final IFilter[] filters,
        final Map<MetadataSourceColumnTag, String> restrictions) {
        m_bqMetadataUtils = bqMetadataUtils;
        m_connLogger = connLogger;
        m_table = table;
        m_filters = filters;
        m_restrictions = restrictions;
    }

    //Fetch columns for a specific table id.
    @Override
       public BQMetadataResult call() throws Exception {
        // The fetch is wrapped in a retry request using the connection logger. Whatever
        // executeWithRetry returns becomes the list below, and whatever it throws fails this task.
        List<BQColumnMetadata> columns = new BQMetadataRetryRequest<List<BQColumnMetadata>>(m_connLogger) {

            @Override
            public List<BQColumnMetadata> execute() throws Exception {
                return m_bqMetadataUtils.getColumns(m_table);
            }
        }.executeWithRetry();

        // Slot 3 of the filter array holds the column-name filter. If it is null or no columns
        // came back, every fetched column is kept and the COLUMN_NAME restriction is not applied
        // either.
        if (null != m_filters[3] && columns.size() > 0) {
            List<BQColumnMetadata> filteredColumns = new ArrayList<>();
            for(BQColumnMetadata column : columns) {
                // A column whose name equals the COLUMN_NAME restriction is kept even if the
                // pattern filter would reject it. A name that matches neither is dropped.
                if(null != m_restrictions.get(MetadataSourceColumnTag.COLUMN_NAME) && column.getName().equals(m_restrictions.get(MetadataSourceColumnTag.COLUMN_NAME))) {
                    filteredColumns.add(column);
                } else if (BQMetadataSource.doesMetadataPassFilter(column.getName(), m_filters[3])){
                    filteredColumns.add(column);
                }
            }
            columns = filteredColumns;
        }
        // This result holds only columns, because this task queues no further work.
        BQMetadataResult fetchedMetadata = new BQMetadataResult();
        fetchedMetadata.addColumns(columns);
        return fetchedMetadata;
    }

}
