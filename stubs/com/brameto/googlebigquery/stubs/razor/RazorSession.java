package com.brameto.googlebigquery.stubs.razor;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A logged-in client of the Razor stand-in: the tokens and keys it got at LOGIN, its H2 connection (for its
 * transactions) and its statements by handle. The primary connection and its clones all serve it.
 */
final class RazorSession
{
    /** The size of the worker and client tokens. */
    static final int TOKEN_SIZE = 16;

    private final byte[] m_workerToken;
    private final byte[] m_clientToken;
    private final byte[] m_encryptKey;
    private final byte[] m_signKey;
    private final String m_version;
    private final RazorStandIn m_standIn;
    private final Connection m_database;
    private final Map<Long, RazorStatement> m_statements = new ConcurrentHashMap<>();
    private final Map<Long, Statement> m_running = new ConcurrentHashMap<>();
    private byte[] m_cloneKey;
    private int m_connections = 1;
    private volatile boolean m_isInTransaction;

    /**
     * @param in_standIn  The stand-in, for the random keys.
     * @param in_version  The Razor version agreed on.
     * @param in_database The session's H2 connection.
     */
    RazorSession(RazorStandIn in_standIn, String in_version, Connection in_database)
    {
        m_workerToken = in_standIn.randomBytes(TOKEN_SIZE);
        m_clientToken = in_standIn.randomBytes(TOKEN_SIZE);
        m_encryptKey = in_standIn.randomBytes(16);
        m_signKey = in_standIn.randomBytes(32);
        m_cloneKey = in_standIn.randomBytes(TOKEN_SIZE);
        m_version = in_version;
        m_standIn = in_standIn;
        m_database = in_database;
    }

    byte[] getWorkerToken()
    {
        return m_workerToken;
    }

    byte[] getClientToken()
    {
        return m_clientToken;
    }

    byte[] getEncryptKey()
    {
        return m_encryptKey;
    }

    byte[] getSignKey()
    {
        return m_signKey;
    }

    synchronized byte[] getCloneKey()
    {
        return m_cloneKey;
    }

    String getVersion()
    {
        return m_version;
    }

    /**
     * @return The session's H2 connection, which runs its transactions.
     */
    Connection getDatabase()
    {
        return m_database;
    }

    /**
     * @return A new H2 connection, for a statement that runs outside a transaction.
     */
    Connection connectDatabase() throws SQLException
    {
        return m_standIn.connectDatabase();
    }

    /**
     * @return True from the beginning of a transaction to its commit or rollback: the statements then all run in
     *         the session's H2 connection, otherwise each in its own, so that they may run at the same time.
     */
    boolean isInTransaction()
    {
        return m_isInTransaction;
    }

    void setInTransaction(boolean in_isInTransaction)
    {
        m_isInTransaction = in_isInTransaction;
    }

    /**
     * Takes the clone key a CLONE request gives, which may be used once, and replaces it.
     *
     * @return True if the key was the session's.
     */
    synchronized boolean useCloneKey(byte[] in_key, byte[] in_next)
    {
        if (!java.security.MessageDigest.isEqual(in_key, m_cloneKey))
        {
            return false;
        }
        m_cloneKey = in_next;
        ++m_connections;
        return true;
    }

    /**
     * @return True if the last connection of the session closed.
     */
    synchronized boolean closeConnection()
    {
        return 0 == --m_connections;
    }

    /**
     * @return The statement of the handle, made on first use.
     */
    RazorStatement getStatement(long in_handle)
    {
        return m_statements.computeIfAbsent(in_handle, handle -> new RazorStatement(this));
    }

    /**
     * Closes the statement of the handle, as FREE asks.
     */
    void freeStatement(long in_handle) throws SQLException
    {
        RazorStatement statement = m_statements.remove(in_handle);
        if (null != statement)
        {
            statement.close();
        }
    }

    /**
     * Runs H2 statements as the work of a request, which CANCEL may then stop.
     */
    void setRunning(long in_requestId, Statement in_statement)
    {
        if (null == in_statement)
        {
            m_running.remove(in_requestId);
        }
        else
        {
            m_running.put(in_requestId, in_statement);
        }
    }

    /**
     * Stops the H2 statement a request runs, if it runs one.
     */
    void cancel(long in_requestId)
    {
        Statement statement = m_running.get(in_requestId);
        if (null != statement)
        {
            try
            {
                statement.cancel();
            }
            catch (SQLException e)
            {
                // It ended meanwhile.
            }
        }
    }

    /**
     * Closes the statements and the H2 connection, rolling back an open transaction.
     */
    void close()
    {
        try
        {
            for (RazorStatement statement : m_statements.values())
            {
                statement.close();
            }
            m_statements.clear();
            m_database.close();
        }
        catch (SQLException e)
        {
            // The database may be gone already, with the stand-in.
        }
    }
}
