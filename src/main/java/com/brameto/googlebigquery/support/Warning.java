package com.brameto.googlebigquery.support;

import java.util.Locale;

/**
 * A warning whose text comes from the message bundle of its component.
 */
public class Warning
{
    private final WarningCode m_code;

    private final int m_componentId;

    private final String m_messageKey;

    private final String[] m_messageParams;

    public Warning(WarningCode in_code, int in_componentId, String in_messageKey, String... in_messageParams)
    {
        m_code = in_code;
        m_componentId = in_componentId;
        m_messageKey = in_messageKey;
        m_messageParams = in_messageParams;
    }

    public WarningCode getWarningCode()
    {
        return m_code;
    }

    /**
     * @param in_messageSource The source of the message text.
     * @param in_locale        The locale of the message.
     * @return The text of the warning.
     */
    public String getMessage(IMessageSource in_messageSource, Locale in_locale)
    {
        return null == in_messageSource
            ? m_messageKey
            : in_messageSource.loadMessage(in_locale, m_componentId, m_messageKey, (Object[]) m_messageParams);
    }
}
