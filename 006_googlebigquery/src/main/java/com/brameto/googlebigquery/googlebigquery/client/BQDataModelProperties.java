/*
 * Collects the BigQuery GoogleSQL scalar and complex type names, a case-insensitive collation
 * value and column mode strings as static constants, so type and mode strings read from table
 * metadata can be compared against one shared set of names. The class is final and declares only
 * these constants.
 */
package com.brameto.googlebigquery.googlebigquery.client;

public final class BQDataModelProperties
{

    /**
     *  Type of GoogleSQL data types
     */
    public static final String DATA_TYPE_BOOL = "BOOL";
    /**
     * Aliases get separate constants, such as BOOL and BOOLEAN, INT64 and INTEGER, and FLOAT64 and
     * FLOAT, since either spelling can appear in a type string.
     */
    public static final String DATA_TYPE_BOOLEAN = "BOOLEAN";
    public static final String DATA_TYPE_BIGNUMERIC = "BIGNUMERIC";
    public static final String DATA_TYPE_BYTES = "BYTES";
    public static final String DATA_TYPE_DATE = "DATE";
    public static final String DATA_TYPE_DATETIME = "DATETIME";
    public static final String DATA_TYPE_DECIMAL = "DECIMAL";
    public static final String DATA_TYPE_DOUBLE = "DOUBLE";
    public static final String DATA_TYPE_FLOAT = "FLOAT";
    public static final String DATA_TYPE_FLOAT64 = "FLOAT64";
    public static final String DATA_TYPE_GEOGRAPHY = "GEOGRAPHY";
    public static final String DATA_TYPE_INT64 = "INT64";
    public static final String DATA_TYPE_INTEGER = "INTEGER";
    public static final String DATA_TYPE_INTERVAL = "INTERVAL";
    public static final String DATA_TYPE_JSON = "JSON";
    public static final String DATA_TYPE_NUMERIC = "NUMERIC";
    public static final String DATA_TYPE_RECORD = "RECORD";
    public static final String DATA_TYPE_STRING = "STRING";
    public static final String DATA_TYPE_TIME = "TIME";
    public static final String DATA_TYPE_TIMESTAMP = "TIMESTAMP";
    public static final String DATA_TYPE_RANGE = "RANGE";
    public static final String DATA_TYPE_PICOSECONDS = "PICOSECONDS";

    /**
     * Type of GoogleSQL complex structures
     */
    public static final String DATA_TYPE_ARRAY = "ARRAY";
    /**
     * RECORD above and STRUCT both name a nested field type, while ARRAY marks a repeated element
     * type.
     */
    public static final String DATA_TYPE_STRUCT = "STRUCT";
    /**
     * Table metadata constants:
     * - Case-insensitive collation value.
     */
    public static final String COLLATION_CASE_INSENSITIVE = "und:ci";

    /**
     * Table field constants:
     * - Field mode/nullability stored as a string
     *    REPEATED = array, NULLABLE = nullable;otherwise, not nullable.
     */
    public static final String TABLEFIELD_NULLABILITY_NULLABLE = "NULLABLE";
    /**
     * A REPEATED mode matches neither of these two constants.
     */
    public static final String TABLEFIELD_NULLABILITY_REQUIRED = "REQUIRED";
}
