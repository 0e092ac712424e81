package com.brameto.googlebigquery.support.exceptions;

/**
 * The diagnostic states of errors, with their SQLSTATE.
 */
public enum DiagState
{
    DIAG_GENERAL_ERROR("HY000"),
    DIAG_OPER_CANCELED("HY008"),
    DIAG_NUM_VAL_OUT_OF_RANGE("22003"),
    DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION("42000"),
    DIAG_INVALID_ATTR_VALUE("HY024"),
    DIAG_INVALID_ATTR_OPT_IDENT("HY092");

    private final String m_sqlState;

    DiagState(String in_sqlState)
    {
        m_sqlState = in_sqlState;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }

    /**
     * @param in_value The ordinal of a diagnostic state, as the data sources send it.
     * @return The diagnostic state; DIAG_GENERAL_ERROR for a value that is not one.
     */
    public static DiagState getDiagState(int in_value)
    {
        // The number is taken as a declaration index, so reordering or inserting constants changes
        // its meaning; negative or too large numbers fall back to the general error.
        return 0 <= in_value && values().length > in_value ? values()[in_value] : DIAG_GENERAL_ERROR;
    }

    /**
     * @param in_sqlState An SQLSTATE.
     * @return The diagnostic state with the SQLSTATE; DIAG_GENERAL_ERROR when none has it.
     */
    public static DiagState getDiagStateFromString(String in_sqlState)
    {
        for (DiagState state : values())
        {
            // A null SQLSTATE matches nothing and gives the general error; the first constant
            // declared with the SQLSTATE wins.
            if (state.m_sqlState.equals(in_sqlState))
            {
                return state;
            }
        }
        return DIAG_GENERAL_ERROR;
    }
}
