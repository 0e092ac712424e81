package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.TableFieldSchema;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Updatable;
import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;

/**
 * The BQColumnMetadata contains metadata about a column in a result set.
 */
public class BQColumnMetadata extends ColumnMetadata {

  /**
   * whether the column is repeated
   */
  private boolean m_isRepeated = false;

  /**
   * whether the column is a record
   */
  private boolean m_isRecord = false;

  /**
   * all types nested within this column
   */
  private List<TableFieldSchema> nestedTypes = null;

  /**
   * the byte length for this column
   */
  private long m_byteLength;

  /**
   * the position of this column in table
   */
  private int m_columnPosition;

  /***
   * The constructor for BQColumnMetadata
   * 
   * @param catalogName
   *          the catalog name for the column
   * @param schemaName
   *          the schemaName for the column
   * @param tableName
   *          the table that this column belongs to
   * @param tableCol
   *          the column object for the table
   * @param connectionOptions
   *          the connection options
   * 
   * @throws ErrorException
   *           throws an error if the column metadata can't be created
   */
  public BQColumnMetadata(
      String catalogName,
      String schemaName, 
      String tableName, 
      TableFieldSchema tableCol, 
      BQConnectionOptions connectionOptions
      ) throws ErrorException {
    
    // Repeated and record columns get type code 12 whatever their BigQuery type. Every other
    // column takes the code converted from its BigQuery type name. The type chosen here decides
    // every numeric, character and binary branch below.
    super(TypeMetadata
        .createTypeMetadata(BQCoreUtils.isRepeated(tableCol) || BQCoreUtils.isRecord(tableCol) ? 12
            : BQCoreUtils.bigqueryToSqlTypeConverter(tableCol.getType())));

    TypeMetadata typeMetadata = getTypeMetadata();

    m_isRepeated = BQCoreUtils.isRepeated(tableCol);
    m_isRecord = BQCoreUtils.isRecord(tableCol);
    
    // records and repeated columns carry nested fields
    if(m_isRecord || m_isRepeated) {
      // This stays null for plain columns, so callers of getNestedTypes must check isRecord or
      // isRepeated first.
      nestedTypes = tableCol.getFields();
    }
    
    String colTypeName = BQCoreUtils.getBqTypeFromDialect(connectionOptions.m_queryDialect, tableCol);

    typeMetadata.setLocalTypeName(colTypeName);
    typeMetadata.setTypeName(colTypeName);

    // Every exact numeric column reports precision 38 and scale 9, independent of the declared
    // BigQuery type.
    if (typeMetadata.isExactNumericType()) {
      typeMetadata.setPrecision((short) 38);
      typeMetadata.setScale((short) 9);
    }

    this.setCatalogName(catalogName);
    this.setSchemaName(schemaName);
    this.setTableName(tableName);
    String colName = tableCol.getName();
    this.setName(colName);
    this.setLabel(colName);

    short type = typeMetadata.getType();

    // This must run before the byte length is computed at the end, since that reads
    // getColumnLength. Character columns take the configured string length and binary columns a
    // fixed 65535. A length the base class rejects ends construction with a result column error.
    if (typeMetadata.isCharacterOrBinaryType()) {
      long columnLength = 0;

      if (typeMetadata.isCharacterType()) {
        columnLength = connectionOptions.m_stringColumnLength;
      } else if (typeMetadata.isBinaryType()) {
        columnLength = 65535L;
      }

      try {
        this.setColumnLength(columnLength);
      } catch (NumericOverflowException e) {
        throw BQDriver.s_BQMessages
            .createGeneralException(BQMessageKey.RESULT_COLUMN_INIT_ERR.name(), e);
      }
    }

    // Time and timestamp columns report six fractional digits. This overrides whatever precision
    // the type metadata was created with.
    switch (type) {
      case Types.TIMESTAMP:
      case Types.TIME:
        typeMetadata.setPrecision((short) 6);
        break;
    }

    this.setAutoUnique(false);
    this.setCaseSensitive(false);

    // Only an exact "NULLABLE" or "REQUIRED" changes nullability. A null mode or any other mode,
    // such as "REPEATED", keeps the base class default.
    if(null != tableCol.getMode()) {
      String mode = tableCol.getMode();
      if(mode.equals("NULLABLE")) {
        this.setNullable(Nullable.NULLABLE);
      } else if(mode.equals("REQUIRED")){
        this.setNullable(Nullable.NO_NULLS);
      }
     }

    this.setSearchable(Searchable.SEARCHABLE);
    this.setUpdatable(Updatable.WRITE);  

    // wide character types take two bytes per character
    if (-8 == type 
        || -9 == type 
        || -10 == type) {
      // For example, a column length of 16384 gives a byte length of 32768.
      m_byteLength = this.getColumnLength() * 2L;
    } else if (typeMetadata.isCharacterOrBinaryType()) {
      m_byteLength = this.getColumnLength();
    } else {
      // Fixed-size types take their byte size from the type code alone.
      m_byteLength = TypeUtilities.getSizeInBytes(type);
    }
  }

  /**
   * returns the byte length for the column
   */
  public long getByteLength() {
    return m_byteLength;
  }

  /**
   * returns whether the column is a record
   * 
   * @return
   */
  public boolean isRecord() {
    return m_isRecord;
  }

  /**
   * returns whether the column is repeated
   * 
   * @return
   */
  public boolean isRepeated() {
    return m_isRepeated;
  }

  /**
   * returns position of the column
   * 
   * @return
   */
  public int getPosition() {
    // This is zero until setPosition is called, because the constructor does not set it.
    return m_columnPosition;
  }

  /**
   * sets position of column
   * 
   * @param position
   */
  public void setPosition(int position) {
    this.m_columnPosition = position;
  }

  /**
   * returns the nested types inside the column
   * 
   * @return
   */
  public List<TableFieldSchema> getNestedTypes() {
    return nestedTypes;
  }

}
