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
 * Receive the user defined function returned from BQFetchFunctionTask and fetch the metadata of its columns.
 */

public class BQFetchFunctionColumnsTask implements Callable<BQMetadataResult> {

    private final ILogger m_connLogger;

    //Metadata filters used to identify exact searches for a table.
    private final Map<MetadataSourceColumnTag, String> m_restrictions;
    //Utils object for communication with Google.
    private final BQMetadataUtils m_bqMetadataUtils;
    //The BQFunction which we are getting columns for.
    private final BQFunction m_function;
    //Metadata filters used to filter metadata search.
    protected IFilter[] m_filters;

    /**
     * Constructs an object to fetch metadata for function/procedures
     *
     * @param connLogger
     * @param bqMetadataUtils
     * @param function
     *        The BQFunction which we need to fetch the columns for.
     * @param isFunction
     *        When true indicates we fetch Function. Otherwise indicates we fetch Stored Procedure.
     * @param filters
     * @param restrictions
     */
    public BQFetchFunctionColumnsTask(final ILogger connLogger, final BQMetadataUtils bqMetadataUtils,
        final BQFunction function, final boolean isFunction, final IFilter[] filters,
        final Map<MetadataSourceColumnTag, String> restrictions){
        m_bqMetadataUtils = bqMetadataUtils;
        m_connLogger = connLogger;
        m_filters = filters;
        m_function = function;
        m_restrictions = restrictions;
    }

    /**
     * This is a leaf task. It fetches the columns of one function or procedure and queues nothing
     * further.
     */
    @Override
    public BQMetadataResult call() throws Exception{
            //Fetch the columns of the function/procedure.
            List<BQFunctionColumn> columns = new BQMetadataRetryRequest<List<BQFunctionColumn>>(m_connLogger) {

                @Override
                public List<BQFunctionColumn> execute() throws Exception {
                    return m_bqMetadataUtils.getFunctionColumns(m_function);
                }
            }.executeWithRetry();

            // Slot 3 is the same column-name filter used for table columns, so one column pattern
            // applies to both. A null filter or an empty list keeps the columns as fetched.
            if (null != m_filters[3] && columns.size() > 0) {
                List<BQFunctionColumn> filteredColumns = new ArrayList<>();
                for (BQFunctionColumn column : columns) {
                    // An exact COLUMN_NAME restriction match bypasses the pattern filter.
                    if (null != m_restrictions.get(MetadataSourceColumnTag.COLUMN_NAME)
                        && column.getName().equals(m_restrictions.get(MetadataSourceColumnTag.COLUMN_NAME))) {
                        filteredColumns.add(column);
                    } else if (BQMetadataSource.doesMetadataPassFilter(column.getName(), m_filters[3])) {
                        filteredColumns.add(column);
                    }
                }
                columns = filteredColumns;
            }
            BQMetadataResult fetchedMetadata = new BQMetadataResult();
            // These go into the function-column list and stay apart from table columns when
            // results are merged.
            fetchedMetadata.addFunctionColumns(columns);
            return fetchedMetadata;
    }

}
