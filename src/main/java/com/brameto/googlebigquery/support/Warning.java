package com.brameto.googlebigquery.support;

import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Locale;

/**
 * A warning whose text comes from the message bundle of its component, or a warning with its own text,
 * as a data source reports it.
 */
public class Warning
{
    private final WarningCode m_code;

    private final int m_componentId;

    private final String m_messageKey;

    private final String[] m_messageParams;

    /** The SQLSTATE a data source gave; null for the warning code's. */
    private final String m_sqlState;

    /** The text of the warning; null for the text of the message key. */
    private final String m_message;

    private final int m_nativeErrorCode;

    /**
     * The text comes from the message bundle. The SQLSTATE is left null, so the code's SQLSTATE is
     * used, and the native error code is 0.
     */
    public Warning(WarningCode in_code, int in_componentId, String in_messageKey, String... in_messageParams)
    {
        m_code = in_code;
        m_componentId = in_componentId;
        m_messageKey = in_messageKey;
        m_messageParams = in_messageParams;
        m_sqlState = null;
        m_message = null;
        m_nativeErrorCode = 0;
    }

    /**
     * @param in_code    The kind of warning.
     * @param in_message The text of the warning.
     */
    public Warning(WarningCode in_code, String in_message)
    {
        // The null SQLSTATE makes getSqlState fall back to the SQLSTATE of the code.
        this(in_code, null, in_message, 0);
    }

    /**
     * @param in_sqlState The SQLSTATE of the warning.
     * @param in_message  The text of the warning.
     */
    public Warning(String in_sqlState, String in_message)
    {
        this(WarningCode.GENERAL_WARNING, in_sqlState, in_message, 0);
    }

    /**
     * A warning that a data source reported. JDBC warnings have no place for the row, column and
     * diagnostic state, so they are not kept.
     *
     * @param in_sqlState        The SQLSTATE of the warning.
     * @param in_message         The text of the warning.
     * @param in_nativeErrorCode The native error code.
     * @param in_row             The row the warning is about.
     * @param in_column          The column the warning is about.
     * @param in_diagState       The diagnostic state.
     */
    public Warning(
        String in_sqlState,
        String in_message,
        int in_nativeErrorCode,
        long in_row,
        int in_column,
        DiagState in_diagState)
    {
        // The row, column and diagnostic state are dropped here.
        this(WarningCode.GENERAL_WARNING, in_sqlState, in_message, in_nativeErrorCode);
    }

    private Warning(WarningCode in_code, String in_sqlState, String in_message, int in_nativeErrorCode)
    {
        m_code = in_code;
        m_componentId = 0;
        m_messageKey = null;
        m_messageParams = null;
        m_sqlState = in_sqlState;
        m_message = in_message;
        m_nativeErrorCode = in_nativeErrorCode;
    }

    /**
     * @param in_exception     An error.
     * @param in_messageSource The source of the error's text.
     * @param in_locale        The locale of the text.
     * @return A warning with the error's text, SQLSTATE and native error code.
     */
    public static Warning getWarningFromException(
        ErrorException in_exception,
        IMessageSource in_messageSource,
        Locale in_locale)
    {
        // The text is loaded now, in the given locale. A later change of locale does not change
        // this warning.
        return new Warning(WarningCode.GENERAL_WARNING, in_exception.getSqlState(),
            in_exception.loadMessage(in_locale, in_messageSource),
            in_exception.getNativeErrorCode(in_messageSource, in_locale));
    }

    /**
     * Posts an error as a warning, in the listener's locale.
     *
     * @param in_exception The error.
     * @param in_listener  The listener.
     */
    public static void postErrorExceptionAsWarning(ErrorException in_exception, IWarningListener in_listener)
    {
        in_listener.postWarning(
            getWarningFromException(in_exception, in_listener.getMessageSource(), in_listener.getLocale()));
    }

    public WarningCode getWarningCode()
    {
        return m_code;
    }

    /**
     * @return The SQLSTATE of the warning: the one given, else its code's.
     */
    public String getSqlState()
    {
        // A SQLSTATE given by a data source takes precedence over the code's.
        return null == m_sqlState ? m_code.getSqlState() : m_sqlState;
    }

    /**
     * @return The native error code a data source gave; 0 for the driver's warnings.
     */
    public int getNativeErrorCode()
    {
        return m_nativeErrorCode;
    }

    /**
     * @param in_messageSource The source of the message text.
     * @param in_locale        The locale of the message.
     * @return The text of the warning.
     */
    public String getMessage(IMessageSource in_messageSource, Locale in_locale)
    {
        // A warning's own text takes precedence over its message key.
        if (null != m_message)
        {
            return m_message;
        }
        // Without a message source, the bare message key is returned as the text.
        return null == in_messageSource
            ? m_messageKey
            : in_messageSource.loadMessage(in_locale, m_componentId, m_messageKey, m_messageParams);
    }
}
