package com.brameto.googlebigquery.dsi.dataengine.utilities;

/**
 * Whether a column accepts NULL; the ordinal is the JDBC nullability code.
 */
public enum Nullable
{
    /**
     * The codes are the ordinals 0, 1 and 2, so reordering or inserting constants changes them.
     */
    NO_NULLS("NO"),
    NULLABLE("YES"),
    UNKNOWN("");

    private final String m_isNullable;

    Nullable(String in_isNullable)
    {
        m_isNullable = in_isNullable;
    }

    /**
     * @return The IS_NULLABLE text: "YES", "NO", or empty when unknown.
     */
    public String isNullable()
    {
        return m_isNullable;
    }

    /**
     * @return The JDBC and ODBC nullability code.
     */
    public int getIntValue()
    {
        return ordinal();
    }

    /**
     * @param in_value A nullability code.
     * @return The nullability of the code; UNKNOWN for a code that is not one.
     */
    public static Nullable getEnumByValue(int in_value)
    {
        // Out of range codes, such as -1 or 3, give UNKNOWN rather than throwing.
        return 0 <= in_value && values().length > in_value ? values()[in_value] : UNKNOWN;
    }
}
