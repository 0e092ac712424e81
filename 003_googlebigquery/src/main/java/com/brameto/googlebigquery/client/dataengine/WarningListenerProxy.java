package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.support.IMessageSource;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.Warning;

import java.util.List;
import java.util.Locale;

/**
 * Concrete implementation of an {@link IWarningListener} that forwards all calls to the set warning listener.
 */
public final class WarningListenerProxy implements IWarningListener
{
    /** The underlying warning listener to forward calls to. */
    private IWarningListener m_warningListener = null;

    //------------------------------------------------------------------
    // IWarningListener.
    //------------------------------------------------------------------

    public void setWarningListener(final IWarningListener listener)
    {
        // Null is accepted and unsets the target; every forwarded call then throws until a
        // listener is set again.
        m_warningListener = listener;
    }

    @Override
    public Locale getLocale()
    {
        // Each forwarder checks first, so an unset target fails with a descriptive
        // RuntimeException rather than a NullPointerException.
        checkHasWarningListener();
        return m_warningListener.getLocale();
    }

    @Override
    public IMessageSource getMessageSource()
    {
        checkHasWarningListener();
        return m_warningListener.getMessageSource();
    }

    @Override
    public void postWarning(final Warning warning)
    {
        checkHasWarningListener();
        m_warningListener.postWarning(warning);
    }

    @Override
    public List<Warning> getWarnings()
    {
        checkHasWarningListener();
        // Returns the target's list as given; no copy is made here.
        return m_warningListener.getWarnings();
    }

    @Override
    public void setLocale(final Locale locale)
    {
        checkHasWarningListener();
        m_warningListener.setLocale(locale);
    }

    //------------------------------------------------------------------
    // Private helpers.
    //------------------------------------------------------------------

    /**
     * Helper to ensure that there is a warning listener set.
     * 
     * @throws RuntimeException Thrown when there is no warning listener set.
     */
    private void checkHasWarningListener()
    {
        if (m_warningListener == null)
        {
            // Unchecked, so callers of these interface methods need not declare it.
            throw new RuntimeException("No warning listener set!");
        }
    }
}
