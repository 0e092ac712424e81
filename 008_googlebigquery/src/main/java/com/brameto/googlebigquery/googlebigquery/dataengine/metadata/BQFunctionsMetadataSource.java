package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.Map;

/**
 * The Function metadata source provides functionality for sql function and
 * procedure metadata.
 */
public class BQFunctionsMetadataSource extends BQMetadataSource {

  /**
   * Whether the function metadata source should retrieve a function list or a
   * procedure list.
   */
  private boolean m_isFunction = true;

  /**
   * Creates a FunctionsMetadaSource object.
   * 
   * @param logger
   *          The log
   * @param connection
   *          A connection to BigQuery
   * @param restrictions
   *          The restriction of column values
   * @throws ErrorException
   *           the error exception
   */
  public BQFunctionsMetadataSource(
      ILogger logger,
      BQConnection connection,
      Map<MetadataSourceColumnTag, String> restrictions
      ) throws ErrorException {
    
    super(logger, connection, restrictions);

    LogUtilities.logFunctionEntrance(logger, logger);

    m_filters = new IFilter[5];
    // Catalog and schema are enough here. Unlike the function column source, the procedure name is
    // not required for complete restrictions.
    if (null != m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME)
        && null != m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME)) {
      m_haveAllRestrictions = true;
    }
  }

  /**
   * Creates a FunctionMetadatasource
   * 
   * @param logger
   *          The log
   * @param connection
   *          A connection to BigQuery
   * @param restrictions
   *          The restriction of column values
   * @param isFunction
   *          Specifies whether the metadatasource is a functions list or a
   *          procedures list
   * @throws ErrorException
   *           throws an error if the function list cannot be created
   */
  public BQFunctionsMetadataSource(
      ILogger logger,
      BQConnection connection,
      Map<MetadataSourceColumnTag, String> restrictions,
      boolean isFunction) throws ErrorException {
    // The delegated constructor runs first, so m_isFunction is true until it is overwritten here.
    this(logger, connection, restrictions);
    m_isFunction = isFunction;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource#
   * close()
   */
  @Override
  public void close() {
    LogUtilities.logFunctionEntrance(m_logger);

    closeCursor();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource#
   * closeCursor()
   */
  @Override
  public void closeCursor() {
    LogUtilities.logFunctionEntrance(m_logger);
    m_hasStartedFunctionsFetch = false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.brameto.googlebigquery.dsi.dataengine.interfaces.IMetadataSource#
   * getMetadata
   * (com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag, long, long,
   * com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper)
   */
  @Override
  public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxLength,
      DataWrapper data) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxLength);

    // An error stored by moveToNextRow is thrown on the next read, before the current function is
    // looked up.
    if (null != m_cachedException) {
      throw m_cachedException;
    }

    BQFunction function = m_functions.get(m_functionIdx);

    boolean wasNull = false;
    switch (columnTag) {
      case CATALOG_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(function.getCatalogName(), data,
            offset, maxLength);
        break;

      case SCHEMA_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(function.getSchemaName(), data,
            offset, maxLength);
        break;

      case PROCEDURE_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(function.getFunctionName(), data,
            offset, maxLength);
        break;

      case REMARKS:
        // Remarks are not available; return null for the column.
        data.setNull(Types.VARCHAR);
        break;

      case SPECIFIC_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(function.getFunctionName(), data,
            offset, maxLength);
        break;

      case PROCEDURE_TYPE:
        // This is recomputed on every read from the routine's argument modes or body text,
        // following the rules in BQFunction.getReturnType.
        data.setSmallInt(function.getReturnType());
        break;

      case NUM_INPUT_PARAMS:
      // Parameter and result set counts are not computed, so all three report null.
      case NUM_OUTPUT_PARAMS:
      case NUM_RESULT_SETS:
        data.setNull(Types.INTEGER);
        break;

      default:
        throw BQDriver.s_BQMessages.createGeneralException(
            BQMessageKey.METADATA_FUNCTION_NOT_FOUND_ERR.name(), new String[] {
              columnTag.toString()
            });
    }

    return wasNull;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource#
   * hasMoreRows()
   */
  @Override
  public boolean hasMoreRows() {
    LogUtilities.logFunctionEntrance(m_logger);

    // This is true until a fetch has started. closeCursor resets the flag.
    return !m_hasStartedFunctionsFetch;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource#
   * moveToNextRow()
   */
  @Override
  public boolean moveToNextRow() {
    LogUtilities.logFunctionEntrance(m_logger);

    // The query to retrieve functions or procedures throws the error exception;
    // hence, handle the exception here
    boolean result = false;
    try {
      result = moveToNextFunction(m_isFunction);
    } catch (ErrorException e) {
      m_cachedException = e;
      // Returning true makes the caller read the row, and getMetadata then throws the stored
      // error.
      result = true;
    }
    return result;
  }
}
