/*
 * String constants for BigQuery type names and for column nullability modes, all public static
 * final in a class that has no members beyond them. Callers can compare schema or routine type
 * strings against them instead of spelling the literals inline.
 */
package com.brameto.googlebigquery.googlebigquery.client;

/**
 * BigQuery data type and nullability names.
 */

public final class BQDataModelProperties {

    //BigQuery DATA TYPES
    public static final String DATA_TYPE_BOOL = "BOOL";
    /**
     * BOOL and BOOLEAN, INT64 and INTEGER, FLOAT64 and FLOAT, and STRUCT and RECORD are each a
     * pair of names for one type. In each pair, the first is the GoogleSQL name and the second is
     * the name table schemas use. A check that wants every spelling must test both constants.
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
    public static final String DATA_TYPE_RECORD = "RECORD"; //struct
    public static final String DATA_TYPE_STRING = "STRING";
    public static final String DATA_TYPE_TIME = "TIME";
    public static final String DATA_TYPE_TIMESTAMP = "TIMESTAMP";

    //BigQuery NULLABILITY FIELDS
    public static final String TABLEFIELD_NULLABILITY_NULLABLE = "NULLABLE";
    /**
     * NULLABLE and REQUIRED are values of a table field's mode, not of its type.
     */
    public static final String TABLEFIELD_NULLABILITY_REQUIRED = "REQUIRED";
    public static final String DATA_TYPE_ARRAY = "ARRAY"; //repeated column
    public static final String DATA_TYPE_STRUCT = "STRUCT";
}
