package com.brameto.googlebigquery.googlebigquery.client;

/**
 * Holds Google BigQuery datamodel related properties.
 * </p>
 * This list will need to be updated as Google BigQuery evolves.
 */
public final class BQDataModelProperties {

    /**
     * The und:ci collation constant used to specify case insensitivity.
     *
     */
    public static final String COLLATION_CASE_INSENSITIVE = "und:ci";

    /**
     * Google BigQuery data type constant name for bool.
     * <p> Category : scalar
     * <p> Low-level type : BOOL
     */
    public static final String DATA_TYPE_BOOL = "BOOL";

    /**
     * Google BigQuery data type constant name for boolean.
     * <p> Category : scalar
     * <p> Low-level type : BOOLEAN
     */
    public static final String DATA_TYPE_BOOLEAN = "BOOLEAN";

    /**
     * Google BigQuery data type constant name for bignumeric.
     * <p> Category : scalar
     * <p> Low-level type : BIGNUMERIC
     */
    public static final String DATA_TYPE_BIGNUMERIC = "BIGNUMERIC";

    /**
     * Google BigQuery data type constant name for bytes.
     * <p> Category : scalar
     * <p> Low-level type : BYTES
     */
    public static final String DATA_TYPE_BYTES = "BYTES";

    /**
     * Google BigQuery data type constant name for date.
     * <p> Category : scalar
     * <p> Low-level type : DATE
     */
    public static final String DATA_TYPE_DATE = "DATE";

    /**
     * Google BigQuery data type constant name for datetime.
     * <p> Category : scalar
     * <p> Low-level type : DATETIME
     */
    public static final String DATA_TYPE_DATETIME = "DATETIME";

    /**
     * Google BigQuery data type constant name for decimal.
     * <p> Category : scalar
     * <p> Low-level type : NUMERIC
     */
    public static final String DATA_TYPE_DECIMAL = "DECIMAL";

    /**
     * Google BigQuery data type constant name for double.
     * <p> Category : scalar
     * <p> Low-level type : FLOAT64
     */
    public static final String DATA_TYPE_DOUBLE = "DOUBLE";

    /**
     * Google BigQuery data type constant name for float.
     * <p> Category : scalar
     * <p> Low-level type : FLOAT64
     */
    public static final String DATA_TYPE_FLOAT = "FLOAT";

    /**
     * Google BigQuery data type constant name for float64.
     * <p> Category : scalar
     * <p> Low-level type : FLOAT64
     */
    public static final String DATA_TYPE_FLOAT64 = "FLOAT64";

    /**
     * Google BigQuery data type constant name for geography.
     * <p> Category : scalar
     * <p> Low-level type : GEOGRAPHY
     */
    public static final String DATA_TYPE_GEOGRAPHY = "GEOGRAPHY";

    /**
     * Google BigQuery data type constant name for int64.
     * <p> Category : scalar
     * <p> Low-level type : INT64
     */
    public static final String DATA_TYPE_INT64 = "INT64";

    /**
     * Google BigQuery data type constant name for integer.
     * <p> Category : scalar
     * <p> Low-level type : INTEGER
     */
    public static final String DATA_TYPE_INTEGER = "INTEGER";

    /**
     * Google BigQuery data type constant name for interval.
     * <p> Category : scalar
     * <p> Low-level type : INTERVAL
     */
    public static final String DATA_TYPE_INTERVAL = "INTERVAL";

    /**
     * Google BigQuery data type constant name for json.
     * <p> Category : scalar
     * <p> Low-level type : JSON
     */
    public static final String DATA_TYPE_JSON = "JSON";

    /**
     * Google BigQuery data type constant name for numeric.
     * <p> Category : scalar
     * <p> Low-level type : NUMERIC
     */
    public static final String DATA_TYPE_NUMERIC = "NUMERIC";

    /**
     * Google BigQuery data type constant name for record.
     * <p> Category : complex
     * <p> Low-level type : RECORD
     */
    public static final String DATA_TYPE_RECORD = "RECORD";

    /**
     * Google BigQuery data type constant name for string.
     * <p> Category : scalar
     * <p> Low-level type : STRING
     */
    public static final String DATA_TYPE_STRING = "STRING";

    /**
     * Google BigQuery data type constant name for time.
     * <p> Category : scalar
     * <p> Low-level type : TIME
     */
    public static final String DATA_TYPE_TIME = "TIME";

    /**
     * Google BigQuery data type constant name for timestamp.
     * <p> Category : scalar
     * <p> Low-level type : TIMESTAMP
     */
    public static final String DATA_TYPE_TIMESTAMP = "TIMESTAMP";

    /**
     * Google BigQuery data type constant name for range.
     * <p> Category : scalar
     * <p> Low-level type : RANGE
     */
    public static final String DATA_TYPE_RANGE = "RANGE";

    /**
     * Google BigQuery tableField nullable constant name for NULLABLE.
     */
    public static final String TABLEFIELD_NULLABILITY_NULLABLE = "NULLABLE";

    /**
     * Google BigQuery tableField nullable constant name for REQUIRED.
     */
    public static final String TABLEFIELD_NULLABILITY_REQUIRED = "REQUIRED";

    /**
     * Google BigQuery data type constant name for array.
     * <p> Category : array
     * <p> Low-level type : ARRAY
     */
    public static final String DATA_TYPE_ARRAY = "ARRAY";

    /**
     * Google BigQuery data type constant name for struct.
     * <p> Category : struct
     * <p> Low-level type : STRUCT
     */
    public static final String DATA_TYPE_STRUCT = "STRUCT";

}
