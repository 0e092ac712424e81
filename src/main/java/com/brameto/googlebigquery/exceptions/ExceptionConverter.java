package com.brameto.googlebigquery.exceptions;

import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.jdbc.common.ProductInfoHandlerContext;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IMessageSource;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.util.Locale;

/**
 * Turns the errors of the DSI layer and of the JDBC layer into SQLExceptions, with their text from the
 * message bundles and their SQLSTATE.
 */
public final class ExceptionConverter
{
    private static final ExceptionConverter s_instance = new ExceptionConverter();

    private ExceptionConverter()
    {
    }

    public static ExceptionConverter getInstance()
    {
        return s_instance;
    }

    /**
     * @param in_exception The exception: an SQLException is given back as it is, an ErrorException
     *                     gets its text, SQLSTATE and native error code, and the errors added to it follow
     *                     as the next exceptions; anything else becomes a general error.
     * @param in_listener  Gives the message source and locale; null for the driver's defaults.
     * @param in_logger    Logs the exception.
     * @return The SQLException.
     */
    public SQLException toSQLException(Exception in_exception, IWarningListener in_listener, ILogger in_logger)
    {
        // Logs before converting, so an SQLException passed in is also logged even though it is
        // returned unchanged.
        LogUtilities.logError(in_exception, in_logger);
        return toSQLException(in_exception, in_listener);
    }

    /**
     * @param in_exception The exception, converted as {@link #toSQLException(Exception, IWarningListener, ILogger)}
     *                     does, without logging it.
     * @param in_listener  Gives the message source and locale; null for the driver's defaults.
     * @return The SQLException.
     */
    public SQLException toSQLException(Exception in_exception, IWarningListener in_listener)
    {
        if (in_exception instanceof SQLException)
        {
            // Returned as is, keeping its own SQLSTATE, subclass and chain.
            return (SQLException) in_exception;
        }
        if (in_exception instanceof ErrorException)
        {
            ErrorException error = (ErrorException) in_exception;
            IMessageSource source = getMessageSource(in_listener);
            Locale locale = getLocale(in_listener);
            // The kind of exception is told by the exception type when the error names one.
            String sqlState = error.getSqlState();
            // The SQLSTATE carried is always the error's own; only the subclass can come from the
            // exception type. For example, an error whose type's SQLSTATE starts with "22" becomes
            // an SQLDataException but keeps its own SQLSTATE.
            SQLException exception = create(error.loadMessage(locale, source), sqlState,
                ExceptionType.DEFAULT == error.getExceptionType() ? sqlState : error.getExceptionType().getSqlState(),
                error.getNativeErrorCode(source, locale), error);
            // Suppressed ErrorExceptions are converted recursively and appended in order as next
            // exceptions. Suppressed exceptions of any other kind are dropped.
            for (Throwable suppressed : error.getSuppressed())
            {
                if (suppressed instanceof ErrorException)
                {
                    exception.setNextException(toSQLException((ErrorException) suppressed, in_listener));
                }
            }
            return exception;
        }
        // String.valueOf gives the class name followed by the message. The original exception
        // stays attached as the cause.
        return create(String.valueOf(in_exception), ExceptionType.DEFAULT.getSqlState(), in_exception);
    }

    /**
     * @param in_key      The message of the JDBC layer.
     * @param in_listener Gives the message source and locale; null for the driver's defaults.
     * @param in_type     The kind of exception.
     * @param in_params   The values of the message's placeholders.
     * @return The SQLException.
     */
    public SQLException toSQLException(
        JDBCMessageKey in_key,
        IWarningListener in_listener,
        ExceptionType in_type,
        Object... in_params)
    {
        IMessageSource source = getMessageSource(in_listener);
        // Without a message source, the key name is the whole message and in_params are not shown.
        String message = null == source
            ? in_key.name()
            : source.loadMessage(getLocale(in_listener), JDBCMessageKey.COMPONENT_ID, in_key.name(), in_params);
        return create(message, in_type.getSqlState(), null);
    }

    /**
     * @param in_exception  The failed conversion.
     * @param in_targetType The type the value was converted to.
     * @param in_listener   Gives the message source and locale; null for the driver's defaults.
     * @return The SQLDataException.
     */
    public SQLException createConversionException(
        ConversionFailed in_exception,
        String in_targetType,
        IWarningListener in_listener)
    {
        SQLException exception = toSQLException(JDBCMessageKey.CONVERSION_FAILED, in_listener, ExceptionType.DATA,
            in_exception.getValue(), in_targetType);
        // This works because create attaches no cause when given null; initCause throws
        // IllegalStateException on an exception that already has one.
        exception.initCause(in_exception);
        return exception;
    }

    /**
     * Makes the SQLException subclass that the SQLSTATE's class calls for.
     */
    private static SQLException create(String in_message, String in_sqlState, Throwable in_cause)
    {
        // Uses one SQLSTATE both as the value and to choose the subclass, with vendor code 0.
        return create(in_message, in_sqlState, in_sqlState, 0, in_cause);
    }

    /**
     * Makes the SQLException subclass that the class of the second SQLSTATE calls for.
     */
    private static SQLException create(
        String in_message,
        String in_sqlState,
        String in_kindSqlState,
        int in_vendorCode,
        Throwable in_cause)
    {
        SQLException exception;
        // Only the two-character SQLSTATE class chooses the subclass, so in_kindSqlState must have
        // at least two characters. For example, "22003" gives SQLDataException, while a class with
        // no case, such as "HY", gives a plain SQLException.
        switch (in_kindSqlState.substring(0, 2))
        {
            case "0A":
                exception = new SQLFeatureNotSupportedException(in_message, in_sqlState, in_vendorCode);
                break;
            case "08":
                exception = new SQLNonTransientConnectionException(in_message, in_sqlState, in_vendorCode);
                break;
            case "22":
                exception = new SQLDataException(in_message, in_sqlState, in_vendorCode);
                break;
            case "42":
                exception = new SQLSyntaxErrorException(in_message, in_sqlState, in_vendorCode);
                break;
            default:
                exception = new SQLException(in_message, in_sqlState, in_vendorCode);
                break;
        }
        // A null cause is left unset, so a caller may still call initCause once.
        if (null != in_cause)
        {
            exception.initCause(in_cause);
        }
        return exception;
    }

    private static IMessageSource getMessageSource(IWarningListener in_listener)
    {
        return null == in_listener ? ProductInfoHandlerContext.getDefaultMsgSource() : in_listener.getMessageSource();
    }

    private static Locale getLocale(IWarningListener in_listener)
    {
        // Without a listener, messages use the JVM's default locale.
        return null == in_listener ? Locale.getDefault() : in_listener.getLocale();
    }
}
