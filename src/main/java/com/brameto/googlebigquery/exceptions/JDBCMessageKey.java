package com.brameto.googlebigquery.exceptions;

/**
 * The keys of the JDBC layer's messages (messages.properties in this package).
 */
public enum JDBCMessageKey
{
    /**
     * Each constant's name() is its key in the bundle, so renaming a constant breaks the lookup of
     * its message.
     */
    DRIVER_NOT_CAPABLE,
    CONNECTION_CLOSED,
    STATEMENT_CLOSED,
    RESULTSET_CLOSED,
    INVALID_URL,
    INVALID_ARGUMENT,
    INVALID_COLUMN_INDEX,
    INVALID_COLUMN_NAME,
    INVALID_PARAMETER_INDEX,
    PARAMETER_NOT_SET,
    CONVERSION_FAILED,
    NO_RESULTSET,
    RESULTSET_RETURNED,
    BATCH_RESULTSET_RETURNED,
    NO_CURRENT_ROW;

    /** The component id of the JDBC layer's messages. */
    public static final int COMPONENT_ID = 10;
}
