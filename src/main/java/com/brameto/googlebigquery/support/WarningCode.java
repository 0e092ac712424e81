/*
 * Lists the warning kinds, each tied to a fixed SQLSTATE that a Warning reports when no data
 * source supplied its own.
 */
package com.brameto.googlebigquery.support;

/**
 * The kinds of warnings, with their SQLSTATE.
 */
public enum WarningCode
{
    GENERAL_WARNING("01000"),
    FRACTIONAL_TRUNCATION("01S07"),
    OPTIONAL_VALUE_CHANGED("01S02");

    private final String m_sqlState;

    WarningCode(String in_sqlState)
    {
        m_sqlState = in_sqlState;
    }

    /**
     * Warning.getSqlState falls back to this value when its own SQLSTATE is null.
     */
    public String getSqlState()
    {
        return m_sqlState;
    }
}
