package com.brameto.googlebigquery.support.exceptions;

import com.brameto.googlebigquery.jdbc.common.ProductInfoHandlerContext;
import com.brameto.googlebigquery.support.IMessageSource;

import java.util.Locale;

/**
 * An error whose text comes from the message bundle of its component, found by its message key, or an
 * error that a data source reported with its own text, SQLSTATE and native error code.
 */
public class ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final DiagState m_diagState;

    private final int m_componentId;

    private final String m_messageKey;

    private final String[] m_messageParams;

    private final ExceptionType m_exceptionType;

    /** The SQLSTATE a data source gave; null for the diagnostic state's. */
    private final String m_sqlState;

    /** The text a data source gave; null for the text of the message key. */
    private final String m_message;

    private final int m_nativeErrorCode;

    private final int m_rowNumber;

    private final int m_columnNumber;

    public ErrorException(DiagState in_diagState, int in_componentId, String in_messageKey)
    {
        this(in_diagState, in_componentId, in_messageKey, null, null);
    }

    public ErrorException(
        DiagState in_diagState,
        int in_componentId,
        String in_messageKey,
        String[] in_messageParams,
        Throwable in_cause)
    {
        this(in_diagState, in_componentId, in_messageKey, in_messageParams, in_cause, ExceptionType.DEFAULT);
    }

    /**
     * @param in_exceptionType The kind of SQLException the error becomes.
     */
    public ErrorException(
        DiagState in_diagState,
        int in_componentId,
        String in_messageKey,
        String[] in_messageParams,
        Throwable in_cause,
        ExceptionType in_exceptionType)
    {
        // The key is only the raw message of Throwable; getMessage is overridden to load the text.
        super(in_messageKey, in_cause);
        m_diagState = in_diagState;
        m_componentId = in_componentId;
        m_messageKey = in_messageKey;
        m_messageParams = in_messageParams;
        m_exceptionType = in_exceptionType;
        // A key-based error carries no SQLSTATE or text of its own, native code 0, and no row or
        // column.
        m_sqlState = null;
        m_message = null;
        m_nativeErrorCode = 0;
        m_rowNumber = -1;
        m_columnNumber = -1;
    }

    /**
     * An error that a data source reported.
     *
     * @param in_diagState       Its diagnostic state.
     * @param in_sqlState        Its SQLSTATE.
     * @param in_message         Its text.
     * @param in_nativeErrorCode Its native error code.
     * @param in_rowNumber       The row it is about; -1 for none.
     * @param in_columnNumber    The column it is about; -1 for none.
     */
    public ErrorException(
        DiagState in_diagState,
        String in_sqlState,
        String in_message,
        int in_nativeErrorCode,
        int in_rowNumber,
        int in_columnNumber)
    {
        // No cause is kept for an error a data source reported.
        super(in_message);
        m_diagState = in_diagState;
        // With no component and no key, the text can come only from the data source's message.
        m_componentId = 0;
        m_messageKey = null;
        m_messageParams = null;
        m_exceptionType = ExceptionType.DEFAULT;
        m_sqlState = in_sqlState;
        m_message = in_message;
        m_nativeErrorCode = in_nativeErrorCode;
        m_rowNumber = in_rowNumber;
        m_columnNumber = in_columnNumber;
    }

    public DiagState getDiagState()
    {
        return m_diagState;
    }

    /**
     * @return The SQLSTATE of the error: the one the data source gave, else its diagnostic state's.
     */
    public String getSqlState()
    {
        // A data source's SQLSTATE wins even when it differs from the diagnostic state's own.
        return null == m_sqlState ? m_diagState.getSqlState() : m_sqlState;
    }

    /**
     * @return The kind of SQLException the error becomes.
     */
    public ExceptionType getExceptionType()
    {
        return m_exceptionType;
    }

    /**
     * @param in_messageSource The source of the driver's messages.
     * @param in_locale        The locale of the messages.
     * @return The native error code the data source gave; the driver's messages carry none, 0.
     */
    public int getNativeErrorCode(IMessageSource in_messageSource, Locale in_locale)
    {
        // The arguments do not affect the result; only the code the data source gave is returned.
        return m_nativeErrorCode;
    }

    /**
     * @return The row the error is about; -1 for none.
     */
    public int getRowNumber()
    {
        return m_rowNumber;
    }

    /**
     * @return The column the error is about; -1 for none.
     */
    public int getColumnNumber()
    {
        return m_columnNumber;
    }

    /**
     * Adds an error that happened along with this one; it follows this one as the next SQLException.
     *
     * @param in_exception The other error.
     */
    public void addSuppressedCustom(ErrorException in_exception)
    {
        // Kept in the Throwable's suppressed list, in the order added.
        addSuppressed(in_exception);
    }

    public String[] getMessageParams()
    {
        return m_messageParams;
    }

    public boolean hasMessageParams()
    {
        // An empty array counts as having no parameters.
        return null != m_messageParams && 0 < m_messageParams.length;
    }

    /**
     * @param in_locale        The locale of the message.
     * @param in_messageSource The source of the message text; without one the key is returned.
     * @return The text of the error: the data source's, or the one loaded from its component's bundle.
     */
    public String loadMessage(Locale in_locale, IMessageSource in_messageSource)
    {
        // The data source's text wins over any bundle, whatever the locale.
        if (null != m_message)
        {
            return m_message;
        }
        return null == in_messageSource
            ? m_messageKey
            : in_messageSource.loadMessage(in_locale, m_componentId, m_messageKey, m_messageParams);
    }

    /**
     * @return The text of the error from the driver's default message source.
     */
    @Override
    public String getMessage()
    {
        // The text is looked up again on every call, in the JVM's default locale.
        return loadMessage(Locale.getDefault(), ProductInfoHandlerContext.getDefaultMsgSource());
    }
}
