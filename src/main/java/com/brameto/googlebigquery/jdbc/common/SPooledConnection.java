package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection: it owns a physical {@link SConnection} and gives the application logical connections
 * ({@link SConnectionHandle}s) over it, one open at a time.
 * <p>
 * The listeners are told when the open handle is closed ({@code connectionClosed}) and when an SQLException of
 * SQLSTATE class 08 (a connection exception) is raised through a handle ({@code connectionErrorOccurred}): after
 * that the physical connection is not to be used again. No event is sent once the pooled connection is closed.
 * <p>
 * The driver pools no statements: the prepared statements are those of the physical connection, and no
 * statement event is sent.
 */
public abstract class SPooledConnection implements PooledConnection
{
    private final SConnection m_connection;

    /**
     * Copy-on-write, so the event loops run outside the lock while listeners are added or removed,
     * even by a listener during an event.
     */
    private final List<ConnectionEventListener> m_connectionListeners = new CopyOnWriteArrayList<>();

    /** The handle given last, while it is open; null otherwise. */
    private SConnectionHandle m_handle;

    /**
     * Volatile because handleError reads it without taking the lock.
     */
    private volatile boolean m_isClosed;

    /**
     * @param in_connection The physical connection; this object owns it from now on.
     */
    protected SPooledConnection(SConnection in_connection)
    {
        m_connection = in_connection;
    }

    /**
     * Gives a new logical connection over the physical one. A handle given before and still open is closed
     * first, without a {@code connectionClosed} event (the pooled connection is being handed out, not given back).
     *
     * @return The handle.
     * @throws SQLException If this pooled connection or its physical connection is closed.
     */
    @Override
    public synchronized Connection getConnection() throws SQLException
    {
        LogUtilities.logFunctionEntrance(getLogger());
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.CONNECTION_CLOSED,
                m_connection.getWarningListener(), ExceptionType.NON_TRANSIENT_CONNECTION);
        }
        m_connection.checkIfOpen();
        if (null != m_handle)
        {
            // The field is cleared before invalidate so that, if the old handle reports its
            // closing through handleClosed, it is no longer the open handle and no
            // connectionClosed event goes out.
            SConnectionHandle previous = m_handle;
            m_handle = null;
            previous.invalidate();
        }
        m_handle = m_connection.getObjectFactory().createConnectionHandle(m_connection, this);
        return m_handle;
    }

    /**
     * Closes the physical connection; the open handle, if any, is closed with it, without event.
     */
    @Override
    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(getLogger());
        SConnectionHandle handle;
        synchronized (this)
        {
            if (m_isClosed)
            {
                // A second close does nothing.
                return;
            }
            // The flag is set and the handle taken under the lock, before anything is closed, so a
            // handleClosed or handleError raised while closing sends no event.
            m_isClosed = true;
            handle = m_handle;
            m_handle = null;
        }
        if (null != handle)
        {
            handle.invalidate();
        }
        m_connection.close();
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener in_listener)
    {
        // A null listener is ignored, so the loops never call one.
        if (null != in_listener)
        {
            m_connectionListeners.add(in_listener);
        }
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener in_listener)
    {
        m_connectionListeners.remove(in_listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener in_listener)
    {
    }

    @Override
    public void removeStatementEventListener(StatementEventListener in_listener)
    {
    }

    /**
     * Called by a handle when the application closes it: tells the listeners that the pooled connection can be
     * used again.
     *
     * @param in_handle The closed handle.
     */
    void handleClosed(SConnectionHandle in_handle)
    {
        synchronized (this)
        {
            if (m_handle != in_handle || m_isClosed)
            {
                // A handle closed by getConnection() or close() already; it is no longer the open one.
                return;
            }
            m_handle = null;
        }
        // Listeners are called after the lock is released, so one that hands this pooled
        // connection out again, or waits on a thread that does, does not block on it.
        ConnectionEvent event = new ConnectionEvent(this);
        for (ConnectionEventListener listener : m_connectionListeners)
        {
            // A failing listener is only logged, so the others are still told and the caller of
            // the handle does not fail.
            try
            {
                listener.connectionClosed(event);
            }
            catch (RuntimeException e)
            {
                LogUtilities.logError(e, getLogger());
            }
        }
    }

    /**
     * Called by a handle when an SQLException is raised through it: an exception of SQLSTATE class 08 is a fatal
     * error of the physical connection, which the listeners are told of.
     *
     * @param in_exception The exception raised.
     */
    void handleError(SQLException in_exception)
    {
        String state = in_exception.getSQLState();
        // A null SQLSTATE counts as not fatal.
        if (m_isClosed || null == state || !state.startsWith("08"))
        {
            return;
        }
        ConnectionEvent event = new ConnectionEvent(this, in_exception);
        for (ConnectionEventListener listener : m_connectionListeners)
        {
            try
            {
                listener.connectionErrorOccurred(event);
            }
            catch (RuntimeException e)
            {
                LogUtilities.logError(e, getLogger());
            }
        }
    }



    private ILogger getLogger()
    {
        return m_connection.getConnectionLog();
    }
}
