package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.TableFieldSchema;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Updatable;
import com.brameto.googlebigquery.googlebigquery.BigQuery;
import com.brameto.googlebigquery.googlebigquery.client.BQDataModelProperties;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;

/**
 * Subclass of ColumnMetadata used to store BigQuery specific information about a column.
 *
 */
public class BQColumnMetadata extends ColumnMetadata {

  private int m_columnPosition;
  private String m_defaultValue;
  private String m_bqType;
  private boolean m_isRepeated;
  private boolean m_isRecord;
  private List<TableFieldSchema> m_nestedTypes;
  private long m_byteLength;
  private String m_rangeElementType;

  /**
   * Creates a new BQColumnMetadata object. Sets the values of the ColumnMetadata provided by the
   * superclass and stores schema related information (type, record type, etc.) for the column.
   *
   * @param logger  Logger object for the connection
   * @param catalog String specifying the catalog the column belongs to
   * @param schema  String specifying the schema the column belongs to
   * @param table   String specifying the table the column belongs to
   * @param field   TableFieldSchema object for the column
   * @param options BQConnectionOptions object for the connection
   * @throws ErrorException If the column length cannot be set
   */
  public BQColumnMetadata(ILogger logger, String catalog, String schema, String table,
                          TableFieldSchema field, BQConnectionOptions options)
      throws ErrorException {
    // The SQL type is fixed here because super must run first. REPEATED and RECORD columns always
    // map to VARCHAR whatever their element type. With picoseconds enabled the whole field is
    // passed, so the converter can also look at its precision.
    super(TypeMetadata.createTypeMetadata((BQCoreUtils.isRepeated(field)
        || BQCoreUtils.isRecord(field)) ? Types.VARCHAR :
        (options.m_enableTimestampPicos ? BQCoreUtils.bigqueryToSqlTypeConverter(field) :
            BQCoreUtils.bigqueryToSqlTypeConverter(field.getType()))));
    m_bqType = null;
    m_isRepeated = false;
    m_isRecord = false;
    m_nestedTypes = null;
    // RANGE columns without an element type, and all other columns, keep an empty string rather
    // than null.
    m_rangeElementType = "";

    // Get TypeMetadata object
    TypeMetadata columnType = getTypeMetadata();
    m_isRepeated = BQCoreUtils.isRepeated(field);
    m_isRecord = BQCoreUtils.isRecord(field);

    // Nested fields are kept only for record or repeated columns; every other column keeps null.
    if (m_isRecord || m_isRepeated) {
      m_nestedTypes = field.getFields();
    }

    String localTypeName = BQCoreUtils.getBqTypeFromDialect(options.m_queryDialect, field);
    columnType.setLocalTypeName(localTypeName);
    columnType.setTypeName(localTypeName);

    m_bqType = field.getType();
    if (m_bqType != null && m_bqType.equals("RANGE") && field.getRangeElementType() != null) {
      m_rangeElementType = field.getRangeElementType().getType();
    }

    // Make sure max precision is not changed when the option is disabled
    if ((null != m_bqType) && m_bqType.equals("TIMESTAMP") && options.m_enableTimestampPicos) {
      // Precision 12 is applied only for exactly 12. The switch further down resets precision for
      // SQL TIME and TIMESTAMP, so this value lasts only when the column maps to another SQL type.
      if ((null != field.getTimestampPrecision()) && Long.valueOf(12L)
          .equals(field.getTimestampPrecision())) {
        columnType.setPrecision(field.getTimestampPrecision().shortValue());
      }
    }

    // If the column has a timestamp type and the entire precision is PICOSECONDS (12),
    // add a _PICOSECONDS suffix to the type name.
    // Only apply to non ARRAY and STRUCT types
    Object timestampPrecisionField = field.get("timestampPrecision");
    boolean isTimestampField =
        (field.getType() != null && field.getType().equalsIgnoreCase("TIMESTAMP"));
    boolean isPrecisionMax = false;
    if (timestampPrecisionField != null) {
      try {
        // The precision is read from the raw schema map, so it may be a number or a string.
        // Anything that does not parse counts as not 12.
        isPrecisionMax = Integer.parseInt(timestampPrecisionField.toString()) == 12;
      } catch (Exception e) {
        isPrecisionMax = false;
      }
    }
    // The suffix applies only when the timestamp is exposed as VARCHAR. Only the type name
    // changes; the local type name keeps the plain dialect name.
    if (isTimestampField && isPrecisionMax && columnType.getType() == Types.VARCHAR &&
        !localTypeName.equals("ARRAY") &&
        !localTypeName.equals("STRUCT")) {
      // For example, a local name of "TIMESTAMP" becomes "TIMESTAMP_PICOSECONDS".
      columnType.setTypeName(
          localTypeName + "_" + "PICOSECONDS");
    }

    // A precision or scale given in the schema wins; otherwise the defaults for the dialect type
    // name are used.
    if (columnType.isExactNumericType()) {
      short precision = null != field.getPrecision() ? field.getPrecision().shortValue()
          : BQCoreUtils.getNumericPrecision(localTypeName);
      short scale = null != field.getScale() ? field.getScale().shortValue() :
          BQCoreUtils.getNumericScale(localTypeName).shortValue();

      columnType.setPrecision(precision);
      columnType.setScale(scale);
    }

    // Set Names
    setCatalogName(catalog);
    setSchemaName(schema);
    setTableName(table);
    String name = field.getName();
    setName(name);
    setLabel(name);

    // The default value expression is stored as text. Without one, getDefaultValue returns null.
    Object defaultValue = field.getDefaultValueExpression();
    if (defaultValue != null) {
      setDefaultValue(defaultValue.toString());
    }
    // Length
    long lengthLong = 0;
    // The SQL type is captured once here and reused below for the precision switch and the byte
    // length.
    short columnTypeSQL = columnType.getType();
    if (columnType.isCharacterOrBinaryType()) {
      if (null != field.getMaxLength()) {
        lengthLong = field.getMaxLength();
      } else if (columnType.isBinaryType()) {
        lengthLong = BigQuery.VARBINARY_LENGTH;
      } else {
        lengthLong = options.m_stringColumnLength;
      }
      // Lengths are clamped to the int range, so 3000000000 becomes 2147483647.
      if (lengthLong > Integer.MAX_VALUE) {
        LogUtilities.logWarning("Column length " + lengthLong +
            " exceeds supported maximum, truncating to " + Integer.MAX_VALUE + ".",
            logger);
        lengthLong = Integer.MAX_VALUE;
      }
      // A rejected length is rethrown as the column initialisation error rather than escaping
      // unchecked.
      try {
        columnType.setLength(lengthLong);
      } catch (IllegalArgumentException e) {
        throw BQDriver.s_BQMessages
            .createGeneralException(BQMessageKey.RESULT_COLUMN_INIT_ERR.name(), e);
      }
    }

    // All columns are searchable
    setSearchable(Searchable.SEARCHABLE);
    setUpdatable(Updatable.WRITE);

    // Convert or normalize to 6 places.
    switch (columnTypeSQL) {
      case Types.TIME:
      case Types.TIMESTAMP:
        columnType.setPrecision(BigQuery.TIMETYPE_FRACTIONAL_PRECISION);
        break;
      default:
        // Do nothing
    }

    setAutoUnique(false);
    // Only STRING columns can be case sensitive, and only when no case-insensitive collation is
    // set. All other types are reported as case insensitive.
    if (field.getType().equals(BQDataModelProperties.DATA_TYPE_STRING)) {
      if (field.getCollation() != null && field.getCollation().equals(BQDataModelProperties.COLLATION_CASE_INSENSITIVE)) {
        setCaseSensitive(false);
      } else {
        setCaseSensitive(true);
      }
    } else {
      setCaseSensitive(false);
    }
    // A missing mode, or any mode other than NULLABLE or REQUIRED, leaves the nullability set by
    // the superclass.
    if (null != field.getMode()) {
      String modeString = field.getMode();
      if (modeString.equals(BQDataModelProperties.TABLEFIELD_NULLABILITY_NULLABLE)) {
        setNullable(Nullable.NULLABLE);
      } else if (modeString.equals(BQDataModelProperties.TABLEFIELD_NULLABILITY_REQUIRED)) {
        setNullable(Nullable.NO_NULLS);
      }
    }

    // This must run after the length is set, because it reads the column length. For example, a
    // length of 100 gives 200 bytes for the doubled types and 100 for other character or binary
    // types.
    m_byteLength = 0;
    // National character types take two bytes per character
    if (-8 == columnTypeSQL || -9 == columnTypeSQL || -10 == columnTypeSQL) {
      m_byteLength = 2 * getColumnLength();
    } else if (columnType.isCharacterOrBinaryType()) {
      m_byteLength = getColumnLength();
    } else {
      m_byteLength = TypeUtilities.getSizeInBytes(columnTypeSQL);
    }
  }

  /**
   * Return the BigQuery data type for the column.
   *
   * @return Column BigQuery type
   */
  public String getBQType() {
    return m_bqType;
  }

  /**
   * Set the type of the column as given by the BigQuery SDK.
   *
   * @param bqType Column BigQuery type
   */
  public void setBQType(String bqType) {
    m_bqType = bqType;
  }

  /**
   * Get the number of bytes this column is mapped to.
   *
   * @return Number of bytes the column occupies
   */
  public long getByteLength() {
    return m_byteLength;
  }

  /**
   * Returns the default value (if any) for this column.
   *
   * @return Default value for the column
   */
  public String getDefaultValue() {
    return m_defaultValue;
  }

  /**
   * Returns whether this column is a REPEATED column.
   *
   * @return True if column is repeated, false otherwise
   */
  public boolean isRepeated() {
    return m_isRepeated;
  }

  /**
   * Returns whether this column is a nested record column. This is the case for RECORD or STRUCT
   * columns. These columns can contain nested types and are treated as complex types.
   *
   * @return Whether column is a record column
   */
  public boolean isRecord() {
    return m_isRecord;
  }

  /**
   * Returns the position of this column within its parent relation.
   *
   * @return Index of the column
   */
  public int getPosition() {
    return m_columnPosition;
  }

  /**
   * Set the default value for this column.
   *
   * @param defaultValue Default value of the column
   */
  public void setDefaultValue(String defaultValue) {
    m_defaultValue = defaultValue;
  }

  /**
   * Set the index of this column within the parent relation.
   *
   * @param position Index of this column
   */
  public void setPosition(int position) {
    m_columnPosition = position;
  }

  /**
   * Returns a list of TableFieldSchema objects for each nested column in a complex type (RECORD or
   * STRUCT, or a REPEATED column). For any other column, null is returned.
   *
   * @return List of nested column types
   */
  public List<TableFieldSchema> getNestedTypes() {
    return m_nestedTypes;
  }

  public String getRangeElementType() {
    return m_rangeElementType;
  }
}
