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
 * This class works as a helper for BQResultSet.java. This class
 * tries to confine following logic :
 *  1. Request for another page if required.
 *  2. Fetching data from IBQResponse class object, using parameters passed by BQResultSet.
 */
public class BQRestDataHandler implements IBQDataHandler {
  private final ILogger m_logger;
  private final IWarningListener m_warningListener;
  private IBQResponse m_bqResults;
  private List<TableCell> m_rowData;
  private final List<ColumnMetadata> m_columnMetadata;
  private final BQBufferManager m_bufferManager;
  /**
   * Index of the current row within the current page. It is -1 before the first row of a page is
   * read.
   */
  private int m_currPageRowNum;

  /**
   * A constructor for class BQRestDataHandler.
   * @param bufferManager the pointer to BufferManager passed by BQResultSet.
   * @param queryResult used to transfer object of RowData.
   * @param columnMetadata List describing meta-data of all columns.
   * @param logger - The logger.
   * @param warningListener - The warning listener.
   */
  public BQRestDataHandler(BQBufferManager bufferManager,
      IBQResponse queryResult, List<ColumnMetadata> columnMetadata, ILogger logger,
      IWarningListener warningListener) {
    LogUtilities.logFunctionEntrance(logger);
    m_bqResults = queryResult;
    m_bufferManager = bufferManager;
    m_currPageRowNum = -1;
    m_logger = logger;
    m_columnMetadata = columnMetadata;
    m_warningListener = warningListener;
  }

  /**
   * Requests information about a row of data.
   *
   * @return .
   * @throws ErrorException when moving to next row.
   */
  public boolean moveToNextRow() throws ErrorException {
    // The page is used up when the last row read was its final one. With 3 rows, that happens
    // after index 2 is read.
    boolean pageFull = null != m_bqResults
        && m_bqResults.getRows().size() == m_currPageRowNum + 1;

    // If m_bqResults is null, this is the first pass meaning it's never been set.
    if (null == m_bqResults || pageFull) {
      // After a new page is fetched, the index restarts at -1 so the pre-increment below reads row
      // 0.
      m_bqResults = m_bufferManager.getNextBuffer();
      m_currPageRowNum = -1;
    }

    // Always returns true once a row has been read.
    m_rowData = ((TableRow) m_bqResults.getRows().get(++m_currPageRowNum)).getF();
    return true;
  }

  /**
   * Retrieve the value of the specified data.
   *
   * @param columnIndex The index of the column to read from.
   * @param bufferSize Cumulative size of previously retrieved data.
   * @param allowedBufferSize Maximum size of data which can be returned.
   * @param dataWrapper The wrapper in which to put the retrieved data.
   * @return True if the column value was NULL.
   * @throws ErrorException Error for invalid cursor state, invalid cursor type, unsupported feature priorToFirst().
   */
  public boolean retrieveData(final int columnIndex, final long bufferSize,
      final long allowedBufferSize, DataWrapper dataWrapper) throws ErrorException {

    // v = value, f = field.
    Object data = m_rowData.get(columnIndex).getV();
    BQColumnMetadata columnMetadata = (BQColumnMetadata) m_columnMetadata.get(columnIndex);
    short sqlType = columnMetadata.getTypeMetadata().getType();

    // Data is either not set or has a NULL value
    if (null == data || Data.isNull(data)) {
      dataWrapper.setNull(sqlType);
      return false;
    }
    String dataStringValue = data.toString();

    // Case for struct types that aren't array data.
    // No need to check for arrays of structs.
    if (columnMetadata.isRecord() && null != columnMetadata.getNestedTypes()
        && !columnMetadata.isRepeated()) {
      StringBuilder strData = new StringBuilder();
      BQRestParser.structToString(columnIndex, columnMetadata, strData, m_rowData);
      return DSITypeUtilities.outputVarCharStringData(strData.toString(), dataWrapper, bufferSize,
          allowedBufferSize);
    }

    // Case for data that is Array data and nothing else. If however, array
    // contains a struct, that case is handled within the retrieveArrayData method.
    if (columnMetadata.isRepeated()) {
      StringBuilder strData = new StringBuilder();
      BQRestParser.arrayToString(columnIndex, columnMetadata, strData, m_rowData);
      return DSITypeUtilities.outputVarCharStringData(strData.toString(), dataWrapper, bufferSize,
          allowedBufferSize);
    }

    final String typeName = columnMetadata.getTypeMetadata().getTypeName();
    return BQRestParser.getDataOldAPI(sqlType, typeName, bufferSize, allowedBufferSize,
        dataWrapper, dataStringValue, m_logger, m_warningListener);
  }
}
