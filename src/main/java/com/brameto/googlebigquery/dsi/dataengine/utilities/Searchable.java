package com.brameto.googlebigquery.dsi.dataengine.utilities;

/**
 * How a type can be used in a WHERE clause; the ordinal is the JDBC searchability code.
 */
public enum Searchable
{
    PREDICATE_NONE,
    PREDICATE_CHAR,
    PREDICATE_BASIC,
    SEARCHABLE;

    /**
     * @param in_value A searchability code.
     * @return The searchability of the code; null for a code that is not one.
     */
    public static Searchable getEnumByValue(int in_value)
    {
        // Unlike Nullable and Updatable, an out of range code gives null, so callers must check.
        return 0 <= in_value && values().length > in_value ? values()[in_value] : null;
    }
}
