package com.brameto.googlebigquery.dsi.exceptions.future;

import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.sql.SQLFeatureNotSupportedException;

/**
 * Thrown when a data source or sink does not support a getter or setter (a JDBC type it cannot give or
 * take at all); it reaches the application as the SQLFeatureNotSupportedException it is.
 */
public class UnsupportedException extends SQLFeatureNotSupportedException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param in_message What is not supported.
     */
    public UnsupportedException(String in_message)
    {
        // This is already an SQLException, so ExceptionConverter.toSQLException passes it through
        // unchanged.
        super(in_message, ExceptionType.FEATURE_NOT_IMPLEMENTED.getSqlState());
    }

    /**
     * @param in_cause The exception that reported the missing support.
     */
    public UnsupportedException(Throwable in_cause)
    {
        // in_cause must not be null. Its message becomes this exception's message, and that
        // message may itself be null.
        super(in_cause.getMessage(), ExceptionType.FEATURE_NOT_IMPLEMENTED.getSqlState(), in_cause);
    }
}
