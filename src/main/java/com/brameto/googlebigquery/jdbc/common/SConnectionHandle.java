package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.ShardingKey;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A logical connection given by an {@link SPooledConnection}: every method is done by the physical
 * {@link SConnection} once the handle is known to be open.
 * <p>
 * Closing the handle leaves the physical connection open: it closes the statements made through the handle and
 * tells the pooled connection, which tells its listeners that the connection can be used again. An SQLException
 * of SQLSTATE class 08 raised through the handle is reported to the pooled connection's listeners as a fatal
 * error. The statements (and the metadata) made through the handle are the physical connection's own, so their
 * {@code getConnection()} gives the physical connection.
 */
public abstract class SConnectionHandle implements Connection
{
    /** A call of the physical connection that gives a value. */
    @FunctionalInterface
    private interface Call<T>
    {
        /**
         * Call and Action let value-giving and void methods share the open check and the error
         * report.
         */
        T call(SConnection in_connection) throws SQLException;
    }

    /** A call of the physical connection that gives nothing. */
    @FunctionalInterface
    private interface Action
    {
        void run(SConnection in_connection) throws SQLException;
    }

    /**
     * Shared with the pooled connection. This handle never closes it, and only abort ends it.
     */
    private final SConnection m_connection;

    private final SPooledConnection m_pooledConnection;

    /** The statements made through this handle that may still be open. */
    private final List<Statement> m_statements = new ArrayList<>();

    /**
     * Atomic so that, of close, invalidate and abort, only the first to flip it closes the
     * statements and tells the pooled connection.
     */
    private final AtomicBoolean m_isClosed = new AtomicBoolean();

    /**
     * @param in_connection       The physical connection.
     * @param in_pooledConnection The pooled connection that gives this handle.
     */
    protected SConnectionHandle(SConnection in_connection, SPooledConnection in_pooledConnection)
    {
        m_connection = in_connection;
        m_pooledConnection = in_pooledConnection;
    }

    /**
     * @throws SQLException If the handle is closed.
     */
    protected void checkIfOpen() throws SQLException
    {
        if (m_isClosed.get())
        {
            throw newClosedException();
        }
    }

    /**
     * Built with the physical connection's warning listener, since the handle has none of its own.
     */
    private SQLException newClosedException()
    {
        return ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.CONNECTION_CLOSED, m_connection.getWarningListener(), ExceptionType.NON_TRANSIENT_CONNECTION);
    }

    /**
     * Tells the pooled connection of an exception raised through this handle, and gives it back to be thrown.
     */
    private SQLException reportError(SQLException in_exception)
    {
        // Every SQLException is passed on, whatever its SQLSTATE.
        m_pooledConnection.handleError(in_exception);
        return in_exception;
    }

    private <T> T call(Call<T> in_call) throws SQLException
    {
        // The open check is outside the try, so a closed handle's own CONNECTION_CLOSED error is
        // thrown without being reported to the pooled connection. Only errors from the physical
        // connection are reported.
        checkIfOpen();
        try
        {
            return in_call.call(m_connection);
        }
        catch (SQLException e)
        {
            throw reportError(e);
        }
    }

    private void run(Action in_action) throws SQLException
    {
        checkIfOpen();
        try
        {
            in_action.run(m_connection);
        }
        catch (SQLException e)
        {
            throw reportError(e);
        }
    }

    /**
     * Keeps a statement made through this handle, to be closed with it; the closed ones are let go.
     */
    private <T extends Statement> T track(T in_statement)
    {
        // Closed statements are dropped on each add so the list stays small on a long-lived
        // handle. For example, after 100 statements made and closed one by one, it holds only the
        // newest.
        synchronized (m_statements)
        {
            for (Iterator<Statement> it = m_statements.iterator(); it.hasNext();)
            {
                if (isClosed(it.next()))
                {
                    it.remove();
                }
            }
            m_statements.add(in_statement);
        }
        return in_statement;
    }

    private static boolean isClosed(Statement in_statement)
    {
        try
        {
            return in_statement.isClosed();
        }
        catch (SQLException e)
        {
            // A statement whose state cannot be read is kept, to be closed with the handle.
            return false;
        }
    }

    /**
     * Closes the statements made through this handle.
     *
     * @return The first exception raised, or null.
     */
    private SQLException closeStatements()
    {
        List<Statement> statements;
        synchronized (m_statements)
        {
            // Copied and cleared under the lock, then closed outside it. No statement's close runs
            // while the lock is held, and a second pass finds nothing to close.
            statements = new ArrayList<>(m_statements);
            m_statements.clear();
        }
        SQLException first = null;
        // Every statement is closed even when earlier ones fail. Each failure is logged, and only
        // the first is returned.
        for (Statement statement : statements)
        {
            try
            {
                statement.close();
            }
            catch (SQLException e)
            {
                LogUtilities.logError(e, m_connection.getConnectionLog());
                if (null == first)
                {
                    first = e;
                }
            }
        }
        return first;
    }

    /**
     * Closes this handle without telling the pooled connection: used by the pooled connection when it gives a new
     * handle or is closed.
     */
    void invalidate()
    {
        if (m_isClosed.compareAndSet(false, true))
        {
            // The statement error is dropped here, and the pooled connection is not told, since it
            // is the one calling.
            closeStatements();
        }
    }

    /**
     * Closes the handle and the statements made through it; the physical connection stays open and the pooled
     * connection's listeners are told it is free again. Closing a closed handle does nothing.
     */
    @Override
    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        if (!m_isClosed.compareAndSet(false, true))
        {
            return;
        }
        SQLException error = closeStatements();
        // The pooled connection is told before any statement error is thrown, so a failing
        // statement close still frees the connection. That error is then also passed through
        // reportError.
        m_pooledConnection.handleClosed(this);
        if (null != error)
        {
            throw reportError(error);
        }
    }

    @Override
    public boolean isClosed()
    {
        return m_isClosed.get();
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        // track runs only when the call succeeds, so a failed creation leaves nothing tracked.
        return track(call(c -> c.createStatement()));
    }

    @Override
    public Statement createStatement(int in_type, int in_concurrency) throws SQLException
    {
        return track(call(c -> c.createStatement(in_type, in_concurrency)));
    }

    @Override
    public Statement createStatement(int in_type, int in_concurrency, int in_holdability) throws SQLException
    {
        return track(call(c -> c.createStatement(in_type, in_concurrency, in_holdability)));
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql) throws SQLException
    {
        return track(call(c -> c.prepareStatement(in_sql)));
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql, int in_type, int in_concurrency) throws SQLException
    {
        return track(call(c -> c.prepareStatement(in_sql, in_type, in_concurrency)));
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql, int in_type, int in_concurrency, int in_holdability)
        throws SQLException
    {
        return track(call(c -> c.prepareStatement(in_sql, in_type, in_concurrency, in_holdability)));
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql, int in_autoGeneratedKeys) throws SQLException
    {
        return track(call(c -> c.prepareStatement(in_sql, in_autoGeneratedKeys)));
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql, int[] in_columnIndexes) throws SQLException
    {
        return track(call(c -> c.prepareStatement(in_sql, in_columnIndexes)));
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql, String[] in_columnNames) throws SQLException
    {
        return track(call(c -> c.prepareStatement(in_sql, in_columnNames)));
    }

    @Override
    public CallableStatement prepareCall(String in_sql) throws SQLException
    {
        return track(call(c -> c.prepareCall(in_sql)));
    }

    @Override
    public CallableStatement prepareCall(String in_sql, int in_type, int in_concurrency) throws SQLException
    {
        return track(call(c -> c.prepareCall(in_sql, in_type, in_concurrency)));
    }

    @Override
    public CallableStatement prepareCall(String in_sql, int in_type, int in_concurrency, int in_holdability)
        throws SQLException
    {
        return track(call(c -> c.prepareCall(in_sql, in_type, in_concurrency, in_holdability)));
    }

    @Override
    public String nativeSQL(String in_sql) throws SQLException
    {
        return call(c -> c.nativeSQL(in_sql));
    }

    @Override
    public void setAutoCommit(boolean in_autoCommit) throws SQLException
    {
        run(c -> c.setAutoCommit(in_autoCommit));
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        return call(c -> c.getAutoCommit());
    }

    @Override
    public void commit() throws SQLException
    {
        run(c -> c.commit());
    }

    @Override
    public void rollback() throws SQLException
    {
        run(c -> c.rollback());
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        return call(c -> c.getMetaData());
    }

    @Override
    public void setReadOnly(boolean in_readOnly) throws SQLException
    {
        run(c -> c.setReadOnly(in_readOnly));
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        return call(c -> c.isReadOnly());
    }

    @Override
    public void setCatalog(String in_catalog) throws SQLException
    {
        run(c -> c.setCatalog(in_catalog));
    }

    @Override
    public String getCatalog() throws SQLException
    {
        return call(c -> c.getCatalog());
    }

    @Override
    public void setTransactionIsolation(int in_level) throws SQLException
    {
        run(c -> c.setTransactionIsolation(in_level));
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        return call(c -> c.getTransactionIsolation());
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return call(c -> c.getWarnings());
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        run(c -> c.clearWarnings());
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return call(c -> c.getTypeMap());
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> in_map) throws SQLException
    {
        run(c -> c.setTypeMap(in_map));
    }

    @Override
    public void setHoldability(int in_holdability) throws SQLException
    {
        run(c -> c.setHoldability(in_holdability));
    }

    @Override
    public int getHoldability() throws SQLException
    {
        return call(c -> c.getHoldability());
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        return call(c -> c.setSavepoint());
    }

    @Override
    public Savepoint setSavepoint(String in_name) throws SQLException
    {
        return call(c -> c.setSavepoint(in_name));
    }

    @Override
    public void rollback(Savepoint in_savepoint) throws SQLException
    {
        run(c -> c.rollback(in_savepoint));
    }

    @Override
    public void releaseSavepoint(Savepoint in_savepoint) throws SQLException
    {
        run(c -> c.releaseSavepoint(in_savepoint));
    }

    @Override
    public Clob createClob() throws SQLException
    {
        return call(c -> c.createClob());
    }

    @Override
    public Blob createBlob() throws SQLException
    {
        return call(c -> c.createBlob());
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        return call(c -> c.createNClob());
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        return call(c -> c.createSQLXML());
    }

    @Override
    public Array createArrayOf(String in_typeName, Object[] in_elements) throws SQLException
    {
        return call(c -> c.createArrayOf(in_typeName, in_elements));
    }

    @Override
    public Struct createStruct(String in_typeName, Object[] in_attributes) throws SQLException
    {
        return call(c -> c.createStruct(in_typeName, in_attributes));
    }

    /**
     * As the JDBC specification asks, a closed handle is not valid rather than an error.
     */
    @Override
    public boolean isValid(int in_timeout) throws SQLException
    {
        if (m_isClosed.get())
        {
            // A negative timeout is refused on a closed handle too, as the physical connection
            // refuses it. An open handle leaves the whole check to the physical connection.
            if (0 > in_timeout)
            {
                throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_ARGUMENT,
                    m_connection.getWarningListener(), ExceptionType.DEFAULT, in_timeout, "timeout");
            }
            return false;
        }
        try
        {
            return m_connection.isValid(in_timeout);
        }
        catch (SQLException e)
        {
            throw reportError(e);
        }
    }

    @Override
    public void setClientInfo(String in_name, String in_value) throws SQLClientInfoException
    {
        // This method declares only SQLClientInfoException, so neither call nor checkIfOpen can be
        // used. The closed error is turned into one instead, with the name marked REASON_UNKNOWN.
        if (m_isClosed.get())
        {
            Map<String, ClientInfoStatus> failed = new HashMap<>();
            failed.put(in_name, ClientInfoStatus.REASON_UNKNOWN);
            throw newClientInfoException(failed);
        }
        m_connection.setClientInfo(in_name, in_value);
    }

    @Override
    public void setClientInfo(Properties in_properties) throws SQLClientInfoException
    {
        if (m_isClosed.get())
        {
            Map<String, ClientInfoStatus> failed = new HashMap<>();
            // A null Properties gives an empty failure map instead of an error.
            if (null != in_properties)
            {
                for (String name : in_properties.stringPropertyNames())
                {
                    failed.put(name, ClientInfoStatus.REASON_UNKNOWN);
                }
            }
            throw newClientInfoException(failed);
        }
        m_connection.setClientInfo(in_properties);
    }

    private SQLClientInfoException newClientInfoException(Map<String, ClientInfoStatus> in_failed)
    {
        SQLException closed = newClosedException();
        // The message and SQLSTATE are taken from the closed error, which is also kept as the
        // cause, so the state matches the other closed errors.
        return new SQLClientInfoException(closed.getMessage(), closed.getSQLState(), in_failed, closed);
    }

    @Override
    public String getClientInfo(String in_name) throws SQLException
    {
        return call(c -> c.getClientInfo(in_name));
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        return call(c -> c.getClientInfo());
    }

    @Override
    public void setSchema(String in_schema) throws SQLException
    {
        run(c -> c.setSchema(in_schema));
    }

    @Override
    public String getSchema() throws SQLException
    {
        return call(c -> c.getSchema());
    }

    /**
     * Marks the handle closed and aborts the physical connection, as the JDBC specification asks (the physical
     * connection to the database is closed); the pooled connection's listeners are told of it as a fatal error,
     * since the pooled connection can no longer be used. Aborting a closed handle does nothing.
     */
    @Override
    public void abort(Executor in_executor) throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog(), in_executor);
        // A null executor is refused before the flag is set, so the handle stays open after that
        // error.
        if (null == in_executor)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_ARGUMENT,
                m_connection.getWarningListener(), ExceptionType.DEFAULT, "null", "executor");
        }
        if (!m_isClosed.compareAndSet(false, true))
        {
            return;
        }
        synchronized (m_statements)
        {
            // The physical connection closes them.
            m_statements.clear();
        }
        try
        {
            m_connection.abort(in_executor);
        }
        finally
        {
            // In finally so the listeners are told even when the physical abort throws. The error
            // they get is the NON_TRANSIENT_CONNECTION closed error.
            m_pooledConnection.handleError(newClosedException());
        }
    }

    @Override
    public void setNetworkTimeout(Executor in_executor, int in_milliseconds) throws SQLException
    {
        run(c -> c.setNetworkTimeout(in_executor, in_milliseconds));
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        return call(c -> c.getNetworkTimeout());
    }

    @Override
    public void beginRequest() throws SQLException
    {
        run(c -> c.beginRequest());
    }

    @Override
    public void endRequest() throws SQLException
    {
        run(c -> c.endRequest());
    }

    @Override
    public boolean setShardingKeyIfValid(ShardingKey in_shardingKey, ShardingKey in_superShardingKey, int in_timeout)
        throws SQLException
    {
        return call(c -> c.setShardingKeyIfValid(in_shardingKey, in_superShardingKey, in_timeout));
    }

    @Override
    public boolean setShardingKeyIfValid(ShardingKey in_shardingKey, int in_timeout) throws SQLException
    {
        return call(c -> c.setShardingKeyIfValid(in_shardingKey, in_timeout));
    }

    @Override
    public void setShardingKey(ShardingKey in_shardingKey, ShardingKey in_superShardingKey) throws SQLException
    {
        run(c -> c.setShardingKey(in_shardingKey, in_superShardingKey));
    }

    @Override
    public void setShardingKey(ShardingKey in_shardingKey) throws SQLException
    {
        run(c -> c.setShardingKey(in_shardingKey));
    }

    /**
     * Gives this handle if it is of the interface, otherwise what the physical connection gives.
     */
    @Override
    public <T> T unwrap(Class<T> in_iface) throws SQLException
    {
        // The handle is tried first, so unwrap(Connection.class) gives the handle, and closing the
        // result leaves the physical connection open. Other types, such as SConnection itself,
        // come from the physical connection.
        if (null != in_iface && in_iface.isInstance(this))
        {
            return in_iface.cast(this);
        }
        return call(c -> c.unwrap(in_iface));
    }

    @Override
    public boolean isWrapperFor(Class<?> in_iface) throws SQLException
    {
        if (null != in_iface && in_iface.isInstance(this))
        {
            return true;
        }
        return call(c -> c.isWrapperFor(in_iface));
    }
}
