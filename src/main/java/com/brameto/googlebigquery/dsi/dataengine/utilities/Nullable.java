package com.brameto.googlebigquery.dsi.dataengine.utilities;

/**
 * Whether a column accepts NULL; the ordinal is the JDBC nullability code.
 */
public enum Nullable
{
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
}
