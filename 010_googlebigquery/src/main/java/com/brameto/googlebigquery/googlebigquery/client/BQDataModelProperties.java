package com.brameto.googlebigquery.googlebigquery.client;

/**
 * Properties for GettingTableData/Schema. Containing Constants which help to read data from TableFieldSchema
 * such as DataType and Nullable details for a column.
 *
 */
public final class BQDataModelProperties {

  // -----------------ACCEPTABLE DATA TYPES FOR TABLE FIELDS-----------------

  /**
   * Defines the common dataType "BOOL" for TableSchemaField.
   */
  public static final String DATA_TYPE_BOOL = "BOOL";

  /**
   * Defines the common dataType "BOOLEAN" for TableSchemaField.
   */
  public static final String DATA_TYPE_BOOLEAN = "BOOLEAN";

  /**
   * Defines the common dataType "BIGNUMERIC" for TableSchemaField.
   */
  public static final String DATA_TYPE_BIGNUMERIC = "BIGNUMERIC";

  /**
   * Defines the common dataType "BYTES" for TableSchemaField.
   */
  public static final String DATA_TYPE_BYTES = "BYTES";

  /**
   * Defines the common dataType "DATE" for TableSchemaField.
   */
  public static final String DATA_TYPE_DATE = "DATE";

  /**
   * Defines the common dataType "DATETIME" for TableSchemaField.
   */
  public static final String DATA_TYPE_DATETIME = "DATETIME";

  /**
   * Defines the dataType "DECIMAL" for TableSchemaField.
   */
  public static final String DATA_TYPE_DECIMAL = "DECIMAL";

  /**
   * Defines the dataType "DOUBLE" for TableSchemaField.
   */
  public static final String DATA_TYPE_DOUBLE = "DOUBLE";

  /**
   * Defines the dataType "FLOAT" for TableSchemaField.
   */
  public static final String DATA_TYPE_FLOAT = "FLOAT";

  /**
   * Defines the dataType "FLOAT64" for TableSchemaField.
   */
  public static final String DATA_TYPE_FLOAT64 = "FLOAT64";

  /**
   * Defines the dataType "GEOGRAPHY" for TableSchemaField.
   */
  public static final String DATA_TYPE_GEOGRAPHY = "GEOGRAPHY";

  /**
   * Defines the dataType "INT64" for TableSchemaField.
   */
  public static final String DATA_TYPE_INT64 = "INT64";

  /**
   * Defines the dataType "INTEGER" for TableSchemaField.
   */
  public static final String DATA_TYPE_INTEGER = "INTEGER";

  /**
   * Defines the dataType "INTERVAL" for TableSchemaField.
   */
  public static final String DATA_TYPE_INTERVAL = "INTERVAL";

  /**
   * Defines the common dataType "NUMERIC" for TableSchemaField.
   */
  public static final String DATA_TYPE_NUMERIC = "NUMERIC";

  /**
   * Defines the dataType "RECORD" for TableSchemaField.
   */
  public static final String DATA_TYPE_RECORD = "RECORD";

  /**
   * Defines the common dataType "STRING" for TableSchemaField.
   */
  public static final String DATA_TYPE_STRING = "STRING";

  /**
   * Defines the common dataType "TIME" for TableSchemaField.
   */
  public static final String DATA_TYPE_TIME = "TIME";

  /**
   * Defines the dataType "TIMESTAMP" for TableSchemaField.
   */
  public static final String DATA_TYPE_TIMESTAMP = "TIMESTAMP";

  // -----------------NULLABILITY TYPES-----------------

  /**
   * Defines the nullability "NULLABLE" for TableSchemaField.
   */
  public static final String TABLEFIELD_NULLABILITY_NULLABLE = "NULLABLE";

  /**
   * Defines the nullability "REQUIRED" for TableSchemaField.
   */
  public static final String TABLEFIELD_NULLABILITY_REQUIRED = "REQUIRED";

  // -----------------ARRAY AND STRUCT TYPES-----------------

  /**
   * Defines the common dataType "ARRAY" which helps to determine which dataType is ARRAY
   */
  public static final String DATA_TYPE_ARRAY = "ARRAY";

  /**
   * Defines the common dataType "STRUCT" which helps to determine which dataType is STRUCT
   */
  public static final String DATA_TYPE_STRUCT = "STRUCT";

}
