/*
 * Wraps a DSI connection as a JDBC Connection, turning each JDBC call into checks on local state
 * followed by a delegated DSI call whose ErrorException is converted to SQLException. Statements
 * are created through the JDBCObjectFactory around a new DSI statement and recorded in
 * m_statements, so that close can close them before disconnecting. Transaction state is the
 * m_autoCommit flag: turning it off begins a DSI transaction, and commit or rollback end the
 * current one and begin the next right away. Result set options, isolation and holdability each
 * accept a single value, and most other optional JDBC features are refused. After close, almost
 * every method throws through checkIfOpen.
 */
package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.dsi.core.impl.DSIConnection;
import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection over a DSI connection: forward-only, read-only result sets; a transaction is begun
 * when auto-commit is turned off and after each commit or rollback.
 */
public abstract class SConnection implements Connection
{
    /**
     * Target of every delegated call; it is disconnected and closed by close().
     */
    private final IConnection m_connection;

    /**
     * Held only so that getURL can return it.
     */
    private final String m_url;

    /**
     * Registered with the DSI connection in the constructor and passed to ExceptionConverter on
     * every error; getWarnings and clearWarnings read and clear it.
     */
    private final SWarningListener m_warningListener = new SWarningListener();

    /**
     * Every statement this connection has created and not yet seen removed; guarded by its own
     * monitor rather than the connection's, and close also uses that monitor to guard m_isClosed.
     */
    private final List<SStatement> m_statements = new ArrayList<>();

    /**
     * Held only in this object: the client-info setters and getters read and write it, and no
     * other member here passes it on.
     */
    private final Properties m_clientInfo = new Properties();

    /**
     * Null until setObjectFactory is called; createStatement, prepareStatement, prepareCall and
     * getMetaData dereference it, so it must be set before any of them.
     */
    private JDBCObjectFactory m_objectFactory;

    private boolean m_isClosed;

    /**
     * Starts true with no DSI transaction begun, so the first setAutoCommit(false) is what begins
     * one.
     */
    private boolean m_autoCommit = true;

    /**
     * Only stored and returned here; no other member of this class reads it.
     */
    private boolean m_readOnly;

    protected SConnection(IConnection in_connection, String in_url) throws SQLException
    {
        m_connection = in_connection;
        m_url = in_url;
        // Registering here means warnings raised by the DSI connection are collected from
        // construction onward.
        m_connection.registerWarningListener(m_warningListener);
    }

    public IConnection getDSIConnection()
    {
        return m_connection;
    }

    public String getURL()
    {
        return m_url;
    }

    public SWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    public ILogger getConnectionLog()
    {
        return m_connection.getConnectionLog();
    }

    public JDBCObjectFactory getObjectFactory()
    {
        return m_objectFactory;
    }

    /**
     * Package-private, so only code in this package can install the factory after construction.
     */
    void setObjectFactory(JDBCObjectFactory in_objectFactory)
    {
        m_objectFactory = in_objectFactory;
    }

    /**
     * @throws SQLException If the connection is closed.
     */
    public void checkIfOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw newException(JDBCMessageKey.CONNECTION_CLOSED, ExceptionType.NON_TRANSIENT_CONNECTION);
        }
    }

    /**
     * Every error built here is tied to m_warningListener; in_params fill the message of in_key.
     */
    SQLException newException(JDBCMessageKey in_key, ExceptionType in_type, Object... in_params)
    {
        return ExceptionConverter.getInstance().toSQLException(in_key, m_warningListener, in_type, in_params);
    }

    SQLException toSQLException(Exception in_exception)
    {
        return ExceptionConverter.getInstance().toSQLException(in_exception, m_warningListener, getConnectionLog());
    }

    /**
     * Package-private for statements to deregister; removing a statement that is not in the list
     * does nothing.
     */
    void removeStatement(SStatement in_statement)
    {
        synchronized (m_statements)
        {
            m_statements.remove(in_statement);
        }
    }

    /**
     * Returns its argument with its concrete type, so the factory call and the tracking can sit in
     * one return expression.
     */
    private <T extends SStatement> T addStatement(T in_statement)
    {
        synchronized (m_statements)
        {
            m_statements.add(in_statement);
        }
        return in_statement;
    }

    /**
     * For example, (TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY, CLOSE_CURSORS_AT_COMMIT) fails on
     * the type, and (TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT) fails on
     * holdability.
     */
    private void checkResultSetOptions(int in_type, int in_concurrency, int in_holdability) throws SQLException
    {
        if (ResultSet.TYPE_FORWARD_ONLY != in_type || ResultSet.CONCUR_READ_ONLY != in_concurrency
            || ResultSet.CLOSE_CURSORS_AT_COMMIT != in_holdability)
        {
            throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        // The shorter forms only fill in defaults, so all three factory paths meet in the
        // synchronized overload with three options.
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public Statement createStatement(int in_type, int in_concurrency) throws SQLException
    {
        return createStatement(in_type, in_concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public synchronized Statement createStatement(int in_type, int in_concurrency, int in_holdability)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), in_type, in_concurrency, in_holdability);
        // The open check comes before the option check, so a closed connection reports
        // CONNECTION_CLOSED even for bad options.
        checkIfOpen();
        checkResultSetOptions(in_type, in_concurrency, in_holdability);
        try
        {
            // The DSI statement is made first and wrapped by the factory; the wrapper is then
            // recorded so close() can close it.
            return addStatement(m_objectFactory.createStatement(m_connection.createStatement(), this, in_type));
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql) throws SQLException
    {
        return prepareStatement(in_sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql, int in_type, int in_concurrency) throws SQLException
    {
        return prepareStatement(in_sql, in_type, in_concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public synchronized PreparedStatement prepareStatement(String in_sql, int in_type, int in_concurrency, int in_holdability)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), in_sql, in_type, in_concurrency, in_holdability);
        checkIfOpen();
        checkResultSetOptions(in_type, in_concurrency, in_holdability);
        try
        {
            return addStatement(
                m_objectFactory.createPreparedStatement(in_sql, m_connection.createStatement(), this, in_type));
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
    }

    /**
     * The driver returns no generated keys: only NO_GENERATED_KEYS is accepted.
     */
    @Override
    public PreparedStatement prepareStatement(String in_sql, int in_autoGeneratedKeys) throws SQLException
    {
        // NO_GENERATED_KEYS falls through to the plain prepareStatement; RETURN_GENERATED_KEYS is
        // refused.
        if (Statement.NO_GENERATED_KEYS != in_autoGeneratedKeys)
        {
            throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
        return prepareStatement(in_sql);
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql, int[] in_columnIndexes) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public PreparedStatement prepareStatement(String in_sql, String[] in_columnNames) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public CallableStatement prepareCall(String in_sql) throws SQLException
    {
        return prepareCall(in_sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public CallableStatement prepareCall(String in_sql, int in_type, int in_concurrency) throws SQLException
    {
        return prepareCall(in_sql, in_type, in_concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public synchronized CallableStatement prepareCall(String in_sql, int in_type, int in_concurrency, int in_holdability)
        throws SQLException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), in_sql, in_type, in_concurrency, in_holdability);
        checkIfOpen();
        checkResultSetOptions(in_type, in_concurrency, in_holdability);
        try
        {
            return addStatement(
                m_objectFactory.createCallableStatement(in_sql, m_connection.createStatement(), this, in_type));
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
    }

    @Override
    public String nativeSQL(String in_sql) throws SQLException
    {
        checkIfOpen();
        try
        {
            // Requires m_connection to be a DSIConnection, since toNativeSQL is taken from that
            // class.
            return ((DSIConnection) m_connection).toNativeSQL(in_sql);
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, getConnectionLog());
        }
    }

    /**
     * Turning auto-commit off begins a transaction; turning it on commits the open one.
     */
    @Override
    public synchronized void setAutoCommit(boolean in_autoCommit) throws SQLException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), in_autoCommit);
        checkIfOpen();
        // Returning early means a repeated setAutoCommit(false) does not begin a second
        // transaction, and a repeated true does not commit.
        if (in_autoCommit == m_autoCommit)
        {
            return;
        }
        try
        {
            if (in_autoCommit)
            {
                // Switching to auto-commit commits the open transaction, as JDBC requires for this
                // change.
                m_connection.commit();
            }
            else
            {
                m_connection.beginTransaction();
            }
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
        // Updated only after the DSI call succeeds, so a failed switch leaves the old mode in
        // force.
        m_autoCommit = in_autoCommit;
    }

    @Override
    public synchronized boolean getAutoCommit() throws SQLException
    {
        checkIfOpen();
        return m_autoCommit;
    }

    /**
     * Commits the transaction and begins the next one.
     */
    @Override
    public synchronized void commit() throws SQLException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        endTransaction(true);
    }

    /**
     * Rolls the transaction back and begins the next one.
     */
    @Override
    public synchronized void rollback() throws SQLException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        endTransaction(false);
    }

    private void endTransaction(boolean in_commit) throws SQLException
    {
        checkIfOpen();
        // In auto-commit mode no transaction is open, so the error names the operation and the
        // setting that blocks it.
        if (m_autoCommit)
        {
            throw newException(JDBCMessageKey.INVALID_ARGUMENT, ExceptionType.DEFAULT,
                in_commit ? "commit" : "rollback", "autoCommit=true");
        }
        try
        {
            if (in_commit)
            {
                m_connection.commit();
            }
            else
            {
                m_connection.rollback();
            }
            // Begins the next transaction right away so the connection stays in manual mode; if
            // commit or rollback throws, this step is skipped.
            m_connection.beginTransaction();
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
    }

    @Override
    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        List<SStatement> statements;
        synchronized (m_statements)
        {
            // Checking and setting the flag under the lock makes a second or concurrent close
            // return without doing anything.
            if (m_isClosed)
            {
                return;
            }
            m_isClosed = true;
            // Iterating a copy means a statement that calls removeStatement while closing cannot
            // change the list being walked.
            statements = new ArrayList<>(m_statements);
        }
        for (SStatement statement : statements)
        {
            statement.close();
        }
        try
        {
            m_connection.disconnect();
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
        finally
        {
            // Runs even when disconnect fails; m_isClosed is already true, so a later close does
            // not retry.
            m_connection.close();
        }
    }

    @Override
    public boolean isClosed()
    {
        return m_isClosed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkIfOpen();
        // Asks the factory for a new metadata object on each call.
        return m_objectFactory.createDatabaseMetaData(this, getConnectionLog());
    }

    @Override
    public void setReadOnly(boolean in_readOnly) throws SQLException
    {
        checkIfOpen();
        m_readOnly = in_readOnly;
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        checkIfOpen();
        return m_readOnly;
    }

    /**
     * The catalog is the project the connection was made for; asking for another one is ignored.
     */
    @Override
    public void setCatalog(String in_catalog) throws SQLException
    {
        // in_catalog is never read, so the current catalog cannot change.
        checkIfOpen();
    }

    @Override
    public String getCatalog() throws SQLException
    {
        checkIfOpen();
        try
        {
            Variant catalog = m_connection.getProperty(DSIConnection.DSI_CONN_CURRENT_CATALOG);
            // A property with no value gives null rather than an exception.
            return null == catalog ? null : catalog.getString();
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
    }

    /**
     * Transactions run in snapshot isolation, which JDBC names SERIALIZABLE; it is the only level.
     */
    @Override
    public void setTransactionIsolation(int in_level) throws SQLException
    {
        checkIfOpen();
        // For example, TRANSACTION_READ_COMMITTED is refused, while TRANSACTION_SERIALIZABLE is
        // accepted and changes nothing.
        if (TRANSACTION_SERIALIZABLE != in_level)
        {
            throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        checkIfOpen();
        return TRANSACTION_SERIALIZABLE;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkIfOpen();
        return m_warningListener.getSQLWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkIfOpen();
        m_warningListener.clear();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        checkIfOpen();
        // Returns the shared immutable empty map, so a caller that tries to add to it gets
        // UnsupportedOperationException.
        return Collections.emptyMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> in_map) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public void setHoldability(int in_holdability) throws SQLException
    {
        checkIfOpen();
        if (ResultSet.CLOSE_CURSORS_AT_COMMIT != in_holdability)
        {
            throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkIfOpen();
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public Savepoint setSavepoint(String in_name) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public void rollback(Savepoint in_savepoint) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public void releaseSavepoint(Savepoint in_savepoint) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public Clob createClob() throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public Blob createBlob() throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public Array createArrayOf(String in_typeName, Object[] in_elements) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public Struct createStruct(String in_typeName, Object[] in_attributes) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public boolean isValid(int in_timeout) throws SQLException
    {
        if (0 > in_timeout)
        {
            // Only negative timeouts are refused; any other value, including zero, is otherwise
            // unused.
            throw newException(JDBCMessageKey.INVALID_ARGUMENT, ExceptionType.DEFAULT, in_timeout, "timeout");
        }
        // No round trip to the server takes place; the result is only the local closed flag.
        return !m_isClosed;
    }

    @Override
    public void setClientInfo(String in_name, String in_value) throws SQLClientInfoException
    {
        // A null value removes the name, since Properties, as a Hashtable, cannot hold null
        // values; unlike the getters, neither setter checks whether the connection is open.
        if (null == in_value)
        {
            m_clientInfo.remove(in_name);
        }
        else
        {
            m_clientInfo.setProperty(in_name, in_value);
        }
    }

    @Override
    public void setClientInfo(Properties in_properties) throws SQLClientInfoException
    {
        // Replaces all client info rather than merging with it.
        m_clientInfo.clear();
        m_clientInfo.putAll(in_properties);
    }

    @Override
    public String getClientInfo(String in_name) throws SQLException
    {
        checkIfOpen();
        return m_clientInfo.getProperty(in_name);
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        checkIfOpen();
        // Returns a copy so that changes the caller makes do not reach m_clientInfo.
        Properties copy = new Properties();
        copy.putAll(m_clientInfo);
        return copy;
    }

    /**
     * The schema is given by the statements themselves; asking for one is ignored.
     */
    @Override
    public void setSchema(String in_schema) throws SQLException
    {
        checkIfOpen();
    }

    @Override
    public String getSchema() throws SQLException
    {
        checkIfOpen();
        return null;
    }

    @Override
    public void abort(Executor in_executor) throws SQLException
    {
        if (null == in_executor)
        {
            throw newException(JDBCMessageKey.INVALID_ARGUMENT, ExceptionType.DEFAULT, "null", "executor");
        }
        // close runs on the executor's thread, so its SQLException cannot reach the caller and is
        // logged instead.
        in_executor.execute(() ->
        {
            try
            {
                close();
            }
            catch (SQLException e)
            {
                LogUtilities.logError(e, getConnectionLog());
            }
        });
    }

    @Override
    public void setNetworkTimeout(Executor in_executor, int in_milliseconds) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        checkIfOpen();
        // 0 is the JDBC value for no timeout.
        return 0;
    }

    @Override
    public <T> T unwrap(Class<T> in_iface) throws SQLException
    {
        if (in_iface.isInstance(this))
        {
            // For example, unwrap(Connection.class) returns this object, while a class that this
            // object is not an instance of gives INVALID_ARGUMENT.
            return in_iface.cast(this);
        }
        throw newException(JDBCMessageKey.INVALID_ARGUMENT, ExceptionType.DEFAULT, in_iface.getName(), "unwrap");
    }

    @Override
    public boolean isWrapperFor(Class<?> in_iface)
    {
        return in_iface.isInstance(this);
    }
}
