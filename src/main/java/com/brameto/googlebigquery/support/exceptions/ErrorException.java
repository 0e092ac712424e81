package com.brameto.googlebigquery.support.exceptions;

import com.brameto.googlebigquery.jdbc.common.ProductInfoHandlerContext;
import com.brameto.googlebigquery.support.IMessageSource;

import java.util.Locale;

/**
 * An error whose text comes from the message bundle of its component, found by its message key.
 */
public class ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final DiagState m_diagState;

    private final int m_componentId;

    private final String m_messageKey;

    private final String[] m_messageParams;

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
        super(in_messageKey, in_cause);
        m_diagState = in_diagState;
        m_componentId = in_componentId;
        m_messageKey = in_messageKey;
        m_messageParams = in_messageParams;
    }

    public DiagState getDiagState()
    {
        return m_diagState;
    }

    public String[] getMessageParams()
    {
        return m_messageParams;
    }

    public boolean hasMessageParams()
    {
        return null != m_messageParams && 0 < m_messageParams.length;
    }

    /**
     * @param in_locale        The locale of the message.
     * @param in_messageSource The source of the message text; without one the key is returned.
     * @return The text of the error, loaded from its component's message bundle.
     */
    public String loadMessage(Locale in_locale, IMessageSource in_messageSource)
    {
        return null == in_messageSource
            ? m_messageKey
            : in_messageSource.loadMessage(in_locale, m_componentId, m_messageKey, (Object[]) m_messageParams);
    }

    /**
     * @return The text of the error from the driver's default message source.
     */
    @Override
    public String getMessage()
    {
        return loadMessage(Locale.getDefault(), ProductInfoHandlerContext.getDefaultMsgSource());
    }
}
