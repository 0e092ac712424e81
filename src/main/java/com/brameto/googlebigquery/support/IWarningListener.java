package com.brameto.googlebigquery.support;

import java.util.List;
import java.util.Locale;

/**
 * Receives the warnings posted while an operation runs.
 */
public interface IWarningListener
{
    Locale getLocale();

    void setLocale(Locale in_locale);

    IMessageSource getMessageSource();

    /**
     * Posted warnings are read back through getWarnings.
     */
    void postWarning(Warning in_warning);

    List<Warning> getWarnings();
}
