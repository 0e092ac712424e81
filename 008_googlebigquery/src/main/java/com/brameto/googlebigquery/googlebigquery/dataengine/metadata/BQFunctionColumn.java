package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.Argument;
import com.google.api.services.bigquery.model.Routine;
import com.google.api.services.bigquery.model.StandardSqlDataType;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Contains information about a function column in a BigQuery dataset.
 */
public class BQFunctionColumn {

  /**
   * the catalog name for the function
   */
  private final String m_catalogName;

  /**
   * the schema name for the function
   */
  private final String m_schemaName;

  /**
   * the name of the function
   */
  private final String m_functionName;

  /**
   * the routine definition for the function
   */
  private final String m_routineDef;

  /**
   * the return type for the function
   */
  private StandardSqlDataType m_returnType;

  /**
   * the name of the column
   */
  private String m_colName;

  /**
   * the mode of the argument for column
   */
  private String m_argMode;

  /**
   * the position for the column
   */
  private int m_columnPosition;

  /**
   * the datatype for the column
   */
  private int m_dataType = -1;

  /**
   * whether the column is nullable
   */
  private Nullable m_nullable;

  /**
   * whether the column is of character type
   */
  private boolean m_isCharacterType;

  /**
   * whether the column is of binary type
   */
  private boolean m_isBinaryType;

  /**
   * The byte length of the column
   */
  private long m_colByteLength;

  /**
   * The column length of the column
   */
  private long m_colLength;

  /**
   * TypeMetadata for the BQFunctionColumn
   */
  private TypeMetadata m_metadata = null;

  /**
   * Creates a BQFunctionColumn
   * 
   * @param argument
   *          The Argument to be converted to a BQFunctionColumn
   * @param routine
   *          the Routine for this BQFunctionColumn
   * @throws ErrorException
   */
  public BQFunctionColumn(Argument argument, Routine routine) throws ErrorException {
    // Character arguments built this way get a column length of 0 and so a byte length of 0.
    this(argument, routine, 0);
  }

  /**
   * Creates a BQFunctionColumn
   * 
   * @param argument
   *          the argument to be converted to a function column
   * @param routine
   *          the BQ routine for this column
   * @param stringColumnLength
   *          the string column length
   * @throws ErrorException
   */
  public BQFunctionColumn(Argument argument, Routine routine, long stringColumnLength)
      throws ErrorException {

    // m_nullable stays UNKNOWN for every column, since nothing here changes it. A data type of -1
    // marks an argument whose type is unknown.
    m_nullable = Nullable.UNKNOWN;
    m_dataType = -1;

    this.m_catalogName = routine.getRoutineReference().getProjectId();
    this.m_schemaName = routine.getRoutineReference().getDatasetId();
    this.m_functionName = routine.getRoutineReference().getRoutineId();
    this.m_routineDef = routine.getDefinitionBody();
    this.m_returnType = routine.getReturnType();
    this.m_colName = argument.getName();
    this.m_colLength = 0;
    this.m_colByteLength = 0;
    this.m_argMode = argument.getMode();

    // An argument without a data type keeps type -1, both lengths at 0, both type flags false and
    // null metadata.
    StandardSqlDataType cdt = argument.getDataType();
    if (null != cdt) {
      try {
        m_dataType = BQCoreUtils.bigqueryToSqlTypeConverter(cdt.getTypeKind());

        m_isCharacterType = TypeUtilities.isCharacterType(m_dataType);
        m_isBinaryType = TypeUtilities.isBinaryType(m_dataType);

        // Binary arguments always report 65535, while character arguments take the length passed
        // in.
        if (m_isCharacterType) {
          m_colLength = stringColumnLength;
        } else if (m_isBinaryType) {
          m_colLength = 65535L;
        }

        // wide character types take two bytes per character
        if (-8 == m_dataType 
            || -9 == m_dataType 
            || -10 == m_dataType) {
          // For example, a column length of 1000 gives 2000 bytes.
          m_colByteLength = m_colLength * 2L;
        } else if (isCharacterOrBinaryType()) {
          m_colByteLength = m_colLength;
        } else {
          m_colByteLength = TypeUtilities.getSizeInBytes(m_dataType);
        }

      } catch (ErrorException e) {
        throw BQDriver.s_BQMessages
            .createGeneralException(BQMessageKey.METADATA_FUNC_COL_ERR.name(), e);
      }
    }
    try {
      // This is skipped for unknown types, so getTypeMetadata can return null and callers must
      // check.
      if (-1 != m_dataType) {
        m_metadata = TypeMetadata.createTypeMetadata(m_dataType);
      }
    } catch (ErrorException e) {
      throw BQDriver.s_BQMessages
          .createGeneralException(BQMessageKey.METADATA_FUNC_COL_ERR.name(), e);
    }
  }

  /**
   * Determine whether an column is of binary type or character type.
   * 
   * @return true if the column is of binary type or character type, false
   *         otherwise
   */
  public boolean isCharacterOrBinaryType() {
    return m_isCharacterType || m_isBinaryType;
  }

  /**
   * get the position for the column
   * 
   * @return the position of the column
   */
  public int getColumnPosition() {
    // The position is 0 until setColumnPosition is called.
    return m_columnPosition;
  }

  /**
   * Returns the catalog name for the BQFunctionColumn.
   * 
   * @return the catalog name for the BQFunctionColumn.
   */
  public String getCatalogName() {
    return m_catalogName;
  }

  /**
   * Returns the schemaName for the BQFunctionColumn.
   * 
   * @return the schemaName for the BQFunctionColumn.
   */
  public String getSchemaName() {
    return m_schemaName;
  }

  /**
   * Returns the functionName for the BQFunctionColumn.
   * 
   * @return the functionName for the BQFunctionColumn.
   */
  public String getFunctionName() {
    return m_functionName;
  }

  /**
   * Returns the routine def for the BQFunctionColumn.
   * 
   * @return the routine def for the BQFunctionColumn.
   */
  public String getRoutineDef() {
    return m_routineDef;
  }

  /**
   * Returns the name for the BQFunctionColumn.
   * 
   * @return the name for the BQFunctionColumn.
   */
  public String getName() {
    return m_colName;
  }

  /**
   * Returns the colType for the BQFunctionColumn.
   * 
   * @return the colType for the BQFunctionColumn.
   */
  public short getColType() {
    // "inout" must be tested before "out" and "in", because it contains both. Matching ignores
    // case: "INOUT" gives 2, "OUT" gives 3, "IN" gives 1, and null or any other mode gives 0.
    if (null == m_argMode) {
      return 0;
    } else if (m_argMode.toLowerCase().contains("inout")) {
      return 2;
    } else if (m_argMode.toLowerCase().contains("out")) {
      return 3;
    } else if (m_argMode.toLowerCase().contains("in")) {
      return 1;
    }
    return 0;
  }

  /**
   * Returns the data type of the BQFunctionColumn.
   * 
   * @return the data type of the BQFunctionColumn.
   */
  public int getDataType() {
    return m_dataType;
  }

  /**
   * Returns the type Name of the data column.
   * 
   * @return the type Name of the data column.
   */
  public String getTypeName() {
    // Unknown types have no name, and callers output a null for them.
    if (-1 == m_dataType) {
      return null;
    }

    String typeName = TypeUtilities.sqlTypeToString((short) m_dataType);
    // A name with the prefix, say "SQL_X", becomes "X". Names without the prefix are returned
    // unchanged.
    if(typeName.startsWith("SQL_")) {
      // strip the "SQL_" prefix
      typeName = typeName.substring(4);
    }
    return typeName;
  }

  /**
   * Returns whether the data of the column is nullable.
   * 
   * @return whether the data of the column is nullable.
   */
  public Nullable getNullable() {
    return m_nullable;
  }

  /**
   * Returns the byte length of the column.
   * 
   * @return The byte length of the column.
   */
  public long getByteLength() {
    return m_colByteLength;
  }

  /**
   * Returns the column length of the column.
   * 
   * @return The column length of the column.
   */
  public long getColumnLength() {
    return m_colLength;
  }

  /**
   * @return m_metadata
   */
  public TypeMetadata getTypeMetadata() {
    return m_metadata;
  }

  /***
   * Sets the column position of a column
   * 
   * @param columnPosition
   *          the position of the column
   */
  public void setColumnPosition(int columnPosition) {
    m_columnPosition = columnPosition;
  }

}
