package com.brameto.googlebigquery.dsi.utilities;

/**
 * The keys of the DSI layer's messages (messages.properties beside this class's package parent).
 */
public enum DSIMessageKey
{
    /**
     * Each constant's name() is the key looked up in the message bundle, so renaming a constant
     * changes which message it loads.
     */
    NOT_IMPLEMENTED,
    INCORRECT_TYPE,
    NUMERIC_OVERFLOW,
    COLUMN_NOT_FOUND,
    INVALID_SQL_TYPE,
    INVALID_PROPKEY,
    INVALID_PROPMAP,
    INVALID_PROP_LIMITKEY,
    BAD_ATTR_VAL,
    OPTIONAL_VAL_CHANGED,
    PROP_VALTYPE_MISMATCH,
    PROP_NUMERIC_OVERFLOW,
    KERBEROS_ERROR,
    CONVERSION_FAILED;

    /** The component id of the DSI layer's messages; the data source clients name it by its number. */
    public static final int COMPONENT_ID = 2;
}
