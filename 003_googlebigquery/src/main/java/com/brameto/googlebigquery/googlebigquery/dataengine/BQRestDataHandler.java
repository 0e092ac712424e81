/*
 * Reads BigQuery results fetched over REST one row at a time. moveToNextRow moves a cursor through
 * the current page and asks the buffer manager for the next page once the cursor reaches the
 * page's last row. retrieveData then reads one cell of that row. Non-repeated record cells are
 * rendered as text by structToString, repeated cells by arrayToString, and other non-null cells go
 * to getDataOldAPI; null cells are marked null on the wrapper. moveToNextRow must run before
 * retrieveData, because only it sets m_rowData.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.util.Data;
import com.google.api.services.bigquery.model.TableCell;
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

/*
 * BQRestDataHandler manages how to retrieve data of BigQuery
 * result set using rest api.
 */
public class BQRestDataHandler implements IBQDataHandler {

    /**
     * Current page of rows; when it is null, the next moveToNextRow fetches a page from the buffer
     * manager.
     */
    private IBQResponse m_bqResults;
    private final BQBufferManager m_bufferManager;
    private List<TableCell> m_rowData;
    /**
     * Index of the current row within m_bqResults; -1 means before the first row of the page.
     */
    private int m_currPageRowNum;
    private final ILogger m_logger;
    private final List<ColumnMetadata> m_columnMetadata;

    private final IWarningListener m_warningListener;

    public BQRestDataHandler(BQBufferManager bufferManager,
                             IBQResponse bqResult, List<ColumnMetadata> columnMetadata,
                             ILogger logger,  IWarningListener warningListener) {
        LogUtilities.logFunctionEntrance(logger);
        m_bqResults = bqResult;
        this.m_bufferManager = bufferManager;
        m_currPageRowNum = -1;
        this.m_logger = logger;
        this.m_columnMetadata = columnMetadata;
        this.m_warningListener = warningListener;
    }

    public boolean moveToNextRow() throws ErrorException {
        // if current buffer contains next row of data,
        // then no need to get a new buffer
        if (null == m_bqResults || m_bqResults.getRows().size() == (m_currPageRowNum + 1)) {
            m_bqResults = m_bufferManager.getNextBuffer();
            m_currPageRowNum = -1;
        }

        // The pre-increment advances before reading, so after a reset the first row read is index
        // 0; this method returns true whenever it does not throw.
        m_rowData = m_bqResults.getRows().get(++m_currPageRowNum).getF();
        return true;
    }

    public boolean retrieveData(int column, long offset, long length,
                                DataWrapper data) throws ErrorException {
        // get value of specified column
        Object val = m_rowData.get(column).getV();
        // The same column index selects both the cell and its metadata, so both lists must share
        // column order.
        BQColumnMetadata metadata = (BQColumnMetadata) m_columnMetadata.get(column);
        // extract SQLType and type name
        short type = metadata.getTypeMetadata().getType();
        String typeName = metadata.getTypeMetadata().getTypeName();
        // RANGE columns get their element type appended, e.g. an element type of DATE yields
        // "RANGE_DATE", which the parser uses to choose a range conversion.
        if(metadata.getTypeMetadata().getTypeName().equals("RANGE")){
            typeName = (metadata.getTypeMetadata().getTypeName()) + '_' + metadata.getRangeElementType();
        }

        // if data is not null, then continue to retrieve it
        if (null != val && !Data.isNull(val)) {
            String strVal = val.toString();

            // not repeated record, and has nested types
            if (metadata.isRecord() && null != metadata.getNestedTypes()
                    && !metadata.isRepeated()) {

                StringBuilder pathToParentMap = new StringBuilder();

                // retrieve all nested nodes data as string
                BQRestParser.structToString(column, metadata, pathToParentMap, m_rowData);

                return DSITypeUtilities.outputVarCharStringData(pathToParentMap.toString(), data, offset, length);
            } else if (metadata.isRepeated()) { // repeated type

                StringBuilder sb = new StringBuilder();

                BQRestParser.arrayToString(column, metadata, sb, m_rowData);

                return DSITypeUtilities.outputVarCharStringData(sb.toString(), data, offset, length);

            } else { // not repeated type, has no nested types
                return BQRestParser.getDataOldAPI(type, typeName, offset, length, data, strVal, m_logger,
                        m_warningListener);
            }
        } else {
            // value is null
            data.setNull(type);
        }

        // Null cells reach this line and report false after being marked null.
        return false;
    }

}
