package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunction;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunctionColumn;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataUtils;
import com.brameto.googlebigquery.support.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Fetches columns of the functions defined in the dataset.
 *
 */
public class BQFetchFunctionColumnsTask implements Callable<BQMetadataResult> {

    private final BQMetadataUtils m_bqMetadataUtils;

    private final ILogger m_connLogger;

    protected IFilter[] m_filters;

    private final BQFunction m_function;

    private final Map<MetadataSourceColumnTag, String> m_restrictions;

    /**
     * Creates a function column worker which fetches the columns of the given function.
     *
     * @param connLogger Connection logger.
     * @param bqMetadataUtils Object responsible for fetching the columns from bigquery.
     * @param function the function whose columns we want to get.
     * @param filters filter type - metadata type - filter value
     * @param restrictions restriction type - metadata type - param value
     */
    public BQFetchFunctionColumnsTask(
        ILogger connLogger,
        BQMetadataUtils bqMetadataUtils,
        BQFunction function,
        boolean findProcedureColumns,
        IFilter[] filters,
        Map<MetadataSourceColumnTag, String> restrictions) {
        m_bqMetadataUtils = bqMetadataUtils;
        m_connLogger = connLogger;
        m_filters = filters;
        m_function = function;
        m_restrictions = restrictions;
    }

    @Override
    public BQMetadataResult call() throws Exception {
        BQMetadataRetryRequest<List<BQFunctionColumn>> request =
            new BQMetadataRetryRequest<List<BQFunctionColumn>>(m_connLogger) {
                @Override
                public List<BQFunctionColumn> execute() throws Exception {
                    // Unlike table columns, a 404 gets no special handling here. Every exception
                    // goes to executeWithRetry.
                    return m_bqMetadataUtils.getFunctionColumns(m_function);
                }
            };

        List<BQFunctionColumn> columns = request.executeWithRetry();

        // Index 3 holds the column name filter.
        if (m_filters[3] != null && columns != null
            && columns.size() > 0) {

            List<BQFunctionColumn> columnsPassingFilters = new ArrayList<BQFunctionColumn>();

            for (BQFunctionColumn column : columns) {
                // A column whose name exactly equals the COLUMN_NAME restriction is kept even if
                // the filter would reject it. Otherwise the filter alone decides.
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

        // If the request returned null, null is passed on to addFunctionColumns.
        BQMetadataResult result = new BQMetadataResult();
        result.addFunctionColumns(columns);
        return result;
    }
}
