package com.brameto.googlebigquery.dsi.dataengine.utilities;

/**
 * Whether a column can be written; the ordinal is the ODBC updatability code.
 */
public enum Updatable
{
    /**
     * The codes are the ordinals 0 to 2; reordering the constants changes them.
     */
    READ_ONLY,
    WRITE,
    UNKNOWN;

    /**
     * @param in_value An updatability code.
     * @return The updatability of the code; UNKNOWN for a code that is not one.
     */
    public static Updatable getEnumByValue(int in_value)
    {
        return 0 <= in_value && values().length > in_value ? values()[in_value] : UNKNOWN;
    }
}
