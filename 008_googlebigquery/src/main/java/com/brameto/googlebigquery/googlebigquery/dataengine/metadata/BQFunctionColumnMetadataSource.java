/*
 * Serves the rows of a function-columns or procedure-columns listing, one BQFunctionColumn per
 * row, which it reads from the inherited m_functionColumns list at m_functionColumnIdx.
 * moveToNextRow hands the work to the inherited moveToNextFunctionColumn and passes the flag that
 * picks between functions and procedures. getMetadata then maps each requested column tag to a
 * value of the current column. The caller must therefore call moveToNextRow before reading values.
 * A fetch failure is stored and rethrown on the next read rather than thrown from the move.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.Map;

/**
 * The FunctionColumns metadata source provides functionality for sql function
 * columns metadata and procedure columns metadata.
 */
public class BQFunctionColumnMetadataSource extends BQMetadataSource {

  /**
   * Whether the function columns metadata source should retrieve a function
   * columns list or a procedure columns list.
   */
  private boolean m_isFunctionColumn = true;

  /**
   * Creates a FunctionColumnMetadaSource object.
   * 
   * @param logger
   *          The log
   * @param connection
   *          A connection to BigQuery
   * @param restrictions
   *          The restriction of column values
   * 
   * @throws ErrorException
   *           the error exception
   */
  public BQFunctionColumnMetadataSource(
      ILogger logger,
      BQConnection connection,
      Map<MetadataSourceColumnTag, String> restrictions
      ) throws ErrorException {
    super(logger, connection, restrictions);

    LogUtilities.logFunctionEntrance(logger, logger);

    // Allocates a five-slot filter array; this constructor puts no filters into it.
    m_filters = new IFilter[5];
    // Only when catalog, schema and procedure name are all restricted is m_haveAllRestrictions
    // set; if any one is missing, the flag is left unchanged.
    if (null != m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME)
        && null != m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME)
        && null != m_restrictions.get(MetadataSourceColumnTag.PROCEDURE_NAME)) {
      m_haveAllRestrictions = true;
    }
  }

  /**
   * Creates a FunctionColumnMetadaSource object.
   * 
   * @param logger
   *          The log
   * @param connection
   *          A connection to BigQuery
   * @param restrictions
   *          The restriction of column values
   * @param isFunctionColumn
   *          function columns(true) or procedure column (false)
   * 
   * @throws ErrorException
   *           the error exception
   */
  public BQFunctionColumnMetadataSource(
      ILogger logger,
      BQConnection connection,
      Map<MetadataSourceColumnTag, String> restrictions,
      boolean isFunctionColumn) throws ErrorException {
    // Chaining first runs the restriction check; the field is then set from the caller, replacing
    // the default of true (function columns).
    this(logger, connection, restrictions);
    m_isFunctionColumn = isFunctionColumn;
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

    // Closing only resets the fetch flag through closeCursor; nothing else is released here.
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

    // Clearing this flag makes hasMoreRows report true again.
    m_hasStartedFunctionColumnsFetch = false;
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
  public boolean getMetadata(MetadataSourceColumnTag columnTag, long columnLength, long offset,
      DataWrapper data) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger, columnTag, columnLength, offset);

    // A fetch error caught in moveToNextRow is rethrown on the first value read, so the caller
    // sees it on the row that moveToNextRow reported.
    if (null != m_cachedException) {
      throw m_cachedException;
    }

    BQFunctionColumn column = m_functionColumns.get(m_functionColumnIdx);

    // Only the string-output branches assign wasNull; branches that call setNull still return
    // false.
    boolean wasNull = false;
    switch (columnTag) {
      case CATALOG_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(column.getCatalogName(), data,
            columnLength, offset);
        break;

      case SCHEMA_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(column.getSchemaName(), data,
            columnLength, offset);
        break;

      case PROCEDURE_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(column.getFunctionName(), data,
            columnLength, offset);
        break;

      case COLUMN_NAME:
        if (null != column.getName()) {
          wasNull = DSITypeUtilities.outputVarCharStringData(column.getName(), data, columnLength,
              offset);
        } else {
          // An argument without a name is reported as a SQL NULL string.
          data.setNull(Types.VARCHAR);
        }
        break;

      // For a procedure, an argument with mode "OUT" reports 4; "INOUT" stays 2, "IN" stays 1, and
      // a null mode reports 0.
      case PROCEDURE_COLUMN_TYPE:
        // getColType numbers an OUT argument as a function's (functionColumnOut, 3); a procedure's is 4.
        data.setSmallInt(!m_isFunctionColumn && 3 == column.getColType()
            ? java.sql.DatabaseMetaData.procedureColumnOut : column.getColType());
        break;

      case DATA_TYPE:
        int dataType = column.getDataType();
        // -1 is the value BQFunctionColumn keeps when the argument carries no data type, so it is
        // reported as null.
        if (-1 != dataType) {
          data.setSmallInt(dataType);
        } else {
          data.setNull(Types.SMALLINT);
        }
        break;

      case DATA_TYPE_NAME:
        if (null != column.getTypeName()) {
          wasNull = DSITypeUtilities.outputVarCharStringData(column.getTypeName(), data,
              columnLength, offset);
        } else {
          data.setNull(Types.VARCHAR);
        }
        break;

      case COLUMN_SIZE:
        // Type metadata is created only when the data type is known, so column size is null
        // otherwise.
        if (null != column.getTypeMetadata()) {
          data.setInteger((int) TypeUtilities.getColumnSize(column.getTypeMetadata(),
              column.getColumnLength()));
        } else {
          data.setNull(Types.INTEGER);
        }
        break;

      case BUFFER_LENGTH:
        // The byte length is twice the column length for the three wide character codes, the
        // column length for other character or binary types, and the fixed type size otherwise; it
        // is 0 when the argument has no data type.
        data.setInteger(column.getByteLength());
        break;

      case NULLABLE:
        // BQFunctionColumn only ever sets UNKNOWN, so this reports that constant's ordinal for
        // every row.
        data.setSmallInt(column.getNullable().ordinal());
        break;

      case IS_NULLABLE:
        wasNull = DSITypeUtilities.outputVarCharStringData(column.getNullable().isNullable()
            .toUpperCase(), data, columnLength, offset);
        break;

      case CHAR_OCTET_LENGTH:
        Long charOctetLength = null;
        // Only character and binary columns get an octet length; for example, a binary argument
        // gives 65535, while numeric columns pass null to setInteger.
        if (column.isCharacterOrBinaryType()) {
          charOctetLength = new Long(column.getByteLength());
        }
        data.setInteger(charOctetLength);
        break;

      case ORDINAL_POSITION:
        data.setInteger(column.getColumnPosition());
        break;

      case COLUMN_DEF:
      case REMARKS:
        // Default values and remarks are not available; return null.
        data.setNull(Types.VARCHAR);
        break;

      case SPECIFIC_NAME:
        wasNull = DSITypeUtilities.outputVarCharStringData(column.getFunctionName(), data,
            columnLength, offset);
        break;

      case DECIMAL_DIGITS:
        Long decimalDigits = null;
        TypeMetadata typeMetadata = column.getTypeMetadata();

        if (null != typeMetadata) {
          // Decimal digits come from the precision for interval, TIME and TIMESTAMP, from the
          // scale for exact numerics, and are 0 for integers; all other types, and an unknown
          // type, give null.
          if (typeMetadata.isIntervalType()
              || Types.TIME == typeMetadata.getType()
              || Types.TIMESTAMP == typeMetadata.getType()) {
            decimalDigits = new Long(typeMetadata.getPrecision());
          } else if (typeMetadata.isExactNumericType()) {
            decimalDigits = new Long(typeMetadata.getScale());
          } else if (typeMetadata.isIntegerType()) {
            decimalDigits = 0L;
          }
        }

        data.setInteger(decimalDigits);
        break;

      case NUM_PREC_RADIX:
        typeMetadata = column.getTypeMetadata();
        Long numRadix = null;

        if (null != typeMetadata) {
          // The radix is 10 for integer and exact numeric types and 2 for approximate ones; other
          // types give null.
          if (typeMetadata.isIntegerType() || typeMetadata.isExactNumericType()) {
            numRadix = 10L;
          } else if (typeMetadata.isApproximateNumericType()) {
            numRadix = 2L;
          }
        }

        data.setInteger(numRadix);
        break;

      case IS_RESULT_SET:
        data.setNull(Types.BOOLEAN);
        break;

      case SQL_DATA_TYPE:
      case SQL_DATETIME_SUB:
        data.setNull(Types.INTEGER);
        break;

      default:
        // Any tag without a branch above raises an error that names the tag.
        throw BQDriver.s_BQMessages.createGeneralException(
            BQMessageKey.METADATA_FUNCTION_COL_NOT_FOUND_ERR.name(), new String[] {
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

    // Reports more rows only until the inherited fetch flag is set; it does not count how many
    // columns remain.
    return !m_hasStartedFunctionColumnsFetch;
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

    // The query to retrieve procedure columns or function columns
    // throws the error exception; hence, handle the exception here
    boolean result = false;
    try {
      // FunctionColumns
      result = moveToNextFunctionColumn(m_isFunctionColumn);
    } catch (ErrorException e) {
      // Storing the error and returning true leads the caller on to getMetadata, which rethrows
      // it, so the failure does not look like an empty listing.
      m_cachedException = e;
      result = true;
    }
    return result;
  }
}
