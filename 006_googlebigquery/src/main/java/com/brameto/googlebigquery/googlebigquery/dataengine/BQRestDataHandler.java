/*
 * Serves row values for a result that is paged through REST response objects. moveToNextRow moves
 * a cursor over the current page's rows and pulls the next page from the buffer manager once the
 * page is used up, and retrieveData reads one cell of that row. BQRestParser turns struct and
 * array columns into text from the whole row's cells. Scalar cells go to
 * BQRestParser.getDataOldAPI as strings, together with the column's JDBC type and type name.
 * moveToNextRow must run before retrieveData, because the row's cells are loaded only there.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.util.Data;
import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableRow;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * This is the Data Handler for the REST Job API. It is responsible for
 * fetching and loading the row data of the resultset object. It processes the
 * data and returns the appropriate data wrapper object.
 *
 */
public class BQRestDataHandler implements IBQDataHandler {

    /**
     * Holds the current page, starting as the response passed in; if it is null, the first move
     * fetches a page.
     */
    private IBQResponse m_bqResults;
    private final BQBufferManager m_bufferManager;
    /**
     * Holds the cells of the current row, set by moveToNextRow.
     */
    private List<TableCell> m_rowData;
    /**
     * Index of the current row within m_bqResults; -1 means no row of this page has been read yet.
     */
    private int m_currPageRowNum;
    private final ILogger m_logger;
    private final List<ColumnMetadata> m_columnMetadata;
    private final IWarningListener m_warningListener;

    /**
     * Rest Job instance of Data Handler object.
     *
     * @param bufManager
     * @param queryResults
     * @param columnMetadata
     * @param logger
     * @param warningListener
     */
    public BQRestDataHandler(BQBufferManager bufManager, IBQResponse queryResults,
                             List<ColumnMetadata> columnMetadata, ILogger logger, IWarningListener warningListener) {
        LogUtilities.logFunctionEntrance(logger);
        m_bqResults = queryResults;
        m_bufferManager = bufManager;
        m_currPageRowNum = -1;
        m_logger = logger;
        m_columnMetadata = columnMetadata;
        m_warningListener = warningListener;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException {
        // A page is used up when the cursor is on its last row; for example, with 3 rows, index 2
        // gives 3 == 2 + 1, and the next buffer is fetched.
        boolean samePage = null != m_bqResults && m_bqResults.getRows().size() == (m_currPageRowNum + 1);
        if (null == m_bqResults || samePage) {
            m_bqResults = m_bufferManager.getNextBuffer();
            m_currPageRowNum = -1;
        }
        // The pre-increment moves the cursor from -1 to 0 on a fresh page.
        TableRow wrapper = m_bqResults.getRows().get(++m_currPageRowNum);
        m_rowData = wrapper.getF();
        return true;
    }

    @Override
    public boolean retrieveData(int columnIndex, long offset, long maxLength, DataWrapper dataWrapper)
            throws ErrorException {
        // Retrieve the row data from the TableCell object.
        Object colValue = m_rowData.get(columnIndex).getV();
        BQColumnMetadata columnMetadata = (BQColumnMetadata) m_columnMetadata.get(columnIndex);
        short type = columnMetadata.getTypeMetadata().getType();
        String bqType = columnMetadata.getTypeMetadata().getTypeName();
        if (columnMetadata.getTypeMetadata().getTypeName().equals("RANGE"))
            bqType = columnMetadata.getTypeMetadata().getTypeName() + "_" + columnMetadata.getRangeElementType();
        // Precision 12 marks the column as PICOSECONDS on the shared metadata object, so the
        // change persists for later calls and for anything else reading that metadata.
        if (columnMetadata.getTypeMetadata().getPrecision() == 12)
            columnMetadata.setBQType("PICOSECONDS");
        if (null != colValue && !Data.isNull(colValue)) {
            String valueAsString = colValue.toString();
            // Non-repeated structs with nested types become struct text. Repeated columns,
            // repeated structs included, go to arrayToString.
            if (columnMetadata.isRecord() && null != columnMetadata.getNestedTypes()
                    && !columnMetadata.isRepeated()) {
                StringBuilder sb = new StringBuilder();
                BQRestParser.structToString(columnIndex, columnMetadata, sb, m_rowData);
                return DSITypeUtilities.outputVarCharStringData(sb.toString(), dataWrapper,
                        offset, maxLength);
            } else if (columnMetadata.isRepeated()) {
                StringBuilder sb = new StringBuilder();
                BQRestParser.arrayToString(columnIndex, columnMetadata, sb, m_rowData);
                return DSITypeUtilities.outputVarCharStringData(sb.toString(), dataWrapper,
                        offset, maxLength);
            } else
                return BQRestParser.getDataOldAPI(type, bqType, offset, maxLength, dataWrapper,
                        valueAsString, m_logger, m_warningListener);
        } else {
            // A null cell sets a typed null and reports false.
            dataWrapper.setNull(type);
        }
        return false;
    }
}
