package com.brameto.googlebigquery.support.exceptions;

/**
 * The diagnostic states of errors, with their SQLSTATE.
 */
public enum DiagState
{
    DIAG_GENERAL_ERROR("HY000"),
    DIAG_OPER_CANCELED("HY008"),
    DIAG_NUM_VAL_OUT_OF_RANGE("22003"),
    DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION("42000");

    private final String m_sqlState;

    DiagState(String in_sqlState)
    {
        m_sqlState = in_sqlState;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }
}
