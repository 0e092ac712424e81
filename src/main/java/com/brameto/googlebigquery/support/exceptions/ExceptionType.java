package com.brameto.googlebigquery.support.exceptions;

/**
 * The kinds of SQLException an error becomes.
 */
public enum ExceptionType
{
    /** A plain SQLException. */
    DEFAULT("HY000"),

    /** SQLFeatureNotSupportedException: the driver cannot do what was asked. */
    FEATURE_NOT_IMPLEMENTED("0A000"),

    /** SQLDataException: a value cannot be converted or is out of range. */
    DATA("22018"),

    /** SQLNonTransientConnectionException: the connection cannot be made or is closed. */
    NON_TRANSIENT_CONNECTION("08003");

    /**
     * A five-character SQLSTATE whose first two characters are its class, e.g. "22" for DATA and
     * "08" for the connection kind.
     */
    private final String m_sqlState;

    ExceptionType(String in_sqlState)
    {
        m_sqlState = in_sqlState;
    }

    /**
     * @return The SQLSTATE of the exceptions of this kind.
     */
    public String getSqlState()
    {
        return m_sqlState;
    }
}
