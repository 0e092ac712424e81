/*
 * Stores the warnings posted by a JDBC object in posting order and turns them into a
 * java.sql.SQLWarning chain on request. Every method that touches the list or the locale is
 * synchronized on the listener, so posting, copying, clearing and building the chain never
 * interleave. Messages are resolved only when getSQLWarnings runs, with the locale current at that
 * moment and the driver's default message source.
 */
package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.support.IMessageSource;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.Warning;

import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Collects the warnings of a JDBC object, and gives them as a chain of SQLWarnings.
 */
public class SWarningListener implements IWarningListener
{
    private final List<Warning> m_warnings = new ArrayList<>();

    private Locale m_locale = Locale.getDefault();

    @Override
    public synchronized Locale getLocale()
    {
        return m_locale;
    }

    @Override
    public synchronized void setLocale(Locale in_locale)
    {
        m_locale = in_locale;
    }

    @Override
    public IMessageSource getMessageSource()
    {
        return ProductInfoHandlerContext.getDefaultMsgSource();
    }

    @Override
    public synchronized void postWarning(Warning in_warning)
    {
        m_warnings.add(in_warning);
    }

    @Override
    public synchronized List<Warning> getWarnings()
    {
        // A copy, so callers can iterate it while other threads keep posting.
        return new ArrayList<>(m_warnings);
    }

    public synchronized void clear()
    {
        m_warnings.clear();
    }

    /**
     * @return The warnings as a chain of SQLWarnings; null when there are none.
     */
    public synchronized SQLWarning getSQLWarnings()
    {
        SQLWarning first = null;
        for (Warning warning : m_warnings)
        {
            SQLWarning sqlWarning = new SQLWarning(warning.getMessage(getMessageSource(), m_locale),
                warning.getSqlState(), warning.getNativeErrorCode());
            if (null == first)
            {
                first = sqlWarning;
            }
            else
            {
                // setNextWarning appends to the end of the chain, so the chain keeps posting
                // order; with no warnings the method returns null.
                first.setNextWarning(sqlWarning);
            }
        }
        return first;
    }
}
