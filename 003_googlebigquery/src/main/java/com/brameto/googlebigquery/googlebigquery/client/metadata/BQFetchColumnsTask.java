/*
 * Fetches the column metadata of one table through a retrying request, narrows it by the
 * column-name filter, and returns the columns in a BQMetadataResult. Everything the task needs is
 * given to the constructor and the work happens in call(), so it can run on an executor. If the
 * table lookup fails with an HTTP 404 cause, the task returns an empty list instead of an error,
 * so the caller can carry on with other tables.
 */
package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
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

public class BQFetchColumnsTask implements Callable<BQMetadataResult> {

    private BQMetadataUtils m_bqMetadataUtils;

    private final ILogger m_connLogger;

    private IFilter[] m_filters;

    private Map<MetadataSourceColumnTag, String> m_restrictions;

    private BQTable m_table;

    public BQFetchColumnsTask(
        ILogger connLogger,
        BQMetadataUtils bqMetadataUtils,
        BQTable table,
        IFilter[] filters,
        Map<MetadataSourceColumnTag, String> restrictions) {
        m_bqMetadataUtils = bqMetadataUtils;
        m_connLogger = connLogger;
        m_table = table;
        m_filters = filters;
        m_restrictions = restrictions;
    }

    @Override
    public BQMetadataResult call() throws Exception {

        BQMetadataRetryRequest<List<BQColumnMetadata>> request =
            new BQMetadataRetryRequest<List<BQColumnMetadata>>(m_connLogger) {
                @Override
                public List<BQColumnMetadata> execute() throws Exception {

                    try {
                        return m_bqMetadataUtils.getColumns(m_table);
                    } catch (Exception e) {
                        // The 404 check needs the cause to be a GoogleJsonResponseException. Any
                        // other exception, including one with no cause, is rethrown to the retry
                        // wrapper.
                        if (e.getCause() != null
                            && e.getCause() instanceof GoogleJsonResponseException
                            && ((GoogleJsonResponseException) e.getCause()).getStatusCode() == 404) {
                            // The table was not found, return an empty list so processing continues
                            return new ArrayList<>();
                        }
                        throw e;
                    }
                }
            };

        List<BQColumnMetadata> columns = request.executeWithRetry();

        // Index 3 holds the column name filter.
        if (m_filters[3] != null && columns != null
            && columns.size() > 0) {

            // Filtering runs only when a column-name filter is present and at least one column
            // came back. Otherwise the list passes through unchanged, even when it is null.
            List<BQColumnMetadata> columnsPassingFilters = new ArrayList<BQColumnMetadata>();

            for (BQColumnMetadata column : columns) {
                // A column whose name exactly equals the COLUMN_NAME restriction is kept without
                // checking the filter. Any other column is kept only if doesMetadataPassFilter
                // accepts its name against filter index 3.
                if (null != m_restrictions.get(MetadataSourceColumnTag.COLUMN_NAME)
                    && column.getName()
                        .equals(m_restrictions.get(MetadataSourceColumnTag.COLUMN_NAME))) {
                    columnsPassingFilters.add(column);
                } else {
                    if (BQMetadataSource.doesMetadataPassFilter(
                        column.getName(),
                        m_filters[3])) {
                        columnsPassingFilters.add(column);
                    }
                }
            }
            columns = columnsPassingFilters;
        }

        BQMetadataResult result = new BQMetadataResult();
        result.addColumns(columns);
        return result;
    }

}
