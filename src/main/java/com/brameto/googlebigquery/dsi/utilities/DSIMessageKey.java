package com.brameto.googlebigquery.dsi.utilities;

/**
 * The keys of the DSI layer's messages (messages.properties beside this class's package parent).
 */
public enum DSIMessageKey
{
    NOT_IMPLEMENTED,
    INCORRECT_TYPE,
    NUMERIC_OVERFLOW,
    COLUMN_NOT_FOUND,
    INVALID_SQL_TYPE;

    /** The component id of the DSI layer's messages. */
    public static final int COMPONENT_ID = 1;
}
