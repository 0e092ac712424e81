package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.dataengine.WarningListenerProxy;
import com.brameto.googlebigquery.client.dataengine.sources.IColumnDiagnostics;
import com.brameto.googlebigquery.support.IMessageSource;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.Warning;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;
import java.util.Locale;

/**
 * The rows of one ROWS reply, loaded when the source is created and kept for random access, for a result
 * set that the client sorts before handing it out (SCSortedMetadataResultSet). The sort reads the rows before
 * the application registers a warning listener with the result set, so the source starts out ignoring
 * warnings: those of value conversions and of cells are dropped until {@link #setIgnoreWarnings}(false).
 * The rows stay readable after {@link #close()}, as a {@link CompoundResultSetDataSource} closes its children
 * while it goes on reading through their column sources.
 */
public class CachingResultsetDataSource extends ResultSetDataSource
{
    /**
     * The listener of the column sources: forwards to the result set's proxy unless ignoring warnings.
     */
    private final IgnorableWarningListener m_warningListener;

    /**
     * Constructor: loads the rows of the reply.
     *
     * @param in_statement       The statement the result set belongs to.
     * @param in_warningListener The proxy of the result set's warning listener.
     * @param in_columns         The columns of the result set.
     * @param in_rowsMessage     The ROWS reply.
     * @param in_rowOffset       The number of rows of the result set before those of the reply.
     * @throws ErrorException If the reply cannot be read.
     */
    public CachingResultsetDataSource(
        SCStatement in_statement,
        WarningListenerProxy in_warningListener,
        List<SCColumn> in_columns,
        Message in_rowsMessage,
        long in_rowOffset)
        throws ErrorException
    {
        // This delegates to the private constructor so that one listener object is both handed to
        // the superclass and kept in the field. A constructor cannot store a local before its
        // super call.
        this(in_statement, new IgnorableWarningListener(in_warningListener), in_columns, in_rowsMessage,
            in_rowOffset);
    }

    private CachingResultsetDataSource(
        SCStatement in_statement,
        IgnorableWarningListener in_warningListener,
        List<SCColumn> in_columns,
        Message in_rowsMessage,
        long in_rowOffset)
        throws ErrorException
    {
        super(in_statement, in_warningListener, in_columns);
        m_warningListener = in_warningListener;
        // Rows are loaded after the field is set and while warnings are still ignored, since the
        // flag starts true. Conversion warnings raised by the load are dropped.
        loadChunk(in_rowsMessage, in_rowOffset);
    }

    /**
     * Sets whether the warnings of value conversions and of cells are dropped.
     *
     * @param in_ignoreWarnings True to drop them, false to post them.
     */
    public void setIgnoreWarnings(boolean in_ignoreWarnings)
    {
        // This takes effect for column sources and diagnostics handed out earlier too, since they
        // read the flag when they post.
        m_warningListener.m_ignoreWarnings = in_ignoreWarnings;
    }

    /**
     * Keeps the rows: the column sources handed out still read them.
     */
    @Override
    public void close()
    {
    }

    @Override
    protected IColumnDiagnostics getDiagnostics(int in_column)
    {
        // The wrapper reads the flag each time it dispatches, not when it is created. Diagnostics
        // taken during the sort are posted once warnings are turned back on.
        final IColumnDiagnostics cellDiagnostics = super.getDiagnostics(in_column);
        return new IColumnDiagnostics()
        {
            @Override
            public void dispatchDiagnostics(int in_row, IWarningListener in_listener) throws ErrorException
            {
                if (!m_warningListener.m_ignoreWarnings)
                {
                    cellDiagnostics.dispatchDiagnostics(in_row, in_listener);
                }
            }
        };
    }

    /**
     * Forwards to a listener, dropping the warnings while told to ignore them.
     */
    private static final class IgnorableWarningListener implements IWarningListener
    {
        /**
         * The listener forwarded to.
         */
        private final IWarningListener m_listener;

        /**
         * Whether warnings are dropped.
         */
        private boolean m_ignoreWarnings = true;

        IgnorableWarningListener(IWarningListener in_listener)
        {
            m_listener = in_listener;
        }

        @Override
        public Locale getLocale()
        {
            return m_listener.getLocale();
        }

        @Override
        public void setLocale(Locale in_locale)
        {
            m_listener.setLocale(in_locale);
        }

        @Override
        public IMessageSource getMessageSource()
        {
            return m_listener.getMessageSource();
        }

        @Override
        public void postWarning(Warning in_warning)
        {
            // Only posting is filtered; locale, message source and the warning list always go to
            // the wrapped listener.
            if (!m_ignoreWarnings)
            {
                m_listener.postWarning(in_warning);
            }
        }

        @Override
        public List<Warning> getWarnings()
        {
            // The list is the wrapped listener's, so warnings dropped while ignoring never appear
            // in it.
            return m_listener.getWarnings();
        }
    }
}
