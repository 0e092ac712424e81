package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.dsi.core.impl.DSIDriver;
import com.brameto.googlebigquery.dsi.core.impl.DSIEnvironment;
import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.security.ICredentials;

import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Creates the JDBC objects over the DSI objects of a driver; a driver subclasses it to give its own.
 */
public abstract class JDBCObjectFactory
{
    /**
     * Connects through the driver and gives the JDBC connection.
     *
     * @param in_driver   The DSI driver.
     * @param in_url      The URL the connection was asked for with.
     * @param in_settings The connection settings.
     * @return The connection.
     */
    public SConnection connect(DSIDriver in_driver, String in_url, ConnSettingRequestMap in_settings)
        throws SQLException
    {
        in_driver.getMessageSource().registerMessages(
            "com.brameto.googlebigquery.exceptions.messages", JDBCMessageKey.COMPONENT_ID, "JDBC");
        try
        {
            ICredentials credentials = getCredentials();
            IConnection connection = null == credentials
                ? in_driver.createEnvironment().createConnection()
                : ((DSIEnvironment) in_driver.createEnvironment()).createConnection(credentials);
            // The connection's warning listener is registered first: connect posts warnings too.
            SConnection result = createConnection(connection, in_url);
            result.setObjectFactory(this);
            connection.connect(in_settings);
            return result;
        }
        catch (Exception e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, null, in_driver.getDriverLog());
        }
    }

    /**
     * @param in_connection A connection this factory made.
     * @return A pooled connection over it.
     */
    /**
     * @return The credentials the connections sign in with where the data source asks for integrated
     *         security; null for a data source that takes none.
     */
    protected ICredentials getCredentials()
    {
        return null;
    }

    public PooledConnection getPooledConnection(SConnection in_connection) throws SQLException
    {
        return createPooledConnection(in_connection);
    }

    protected abstract SPreparedStatement createPreparedStatement(
        String in_sql, IStatement in_statement, SConnection in_connection, int in_resultSetType) throws SQLException;

    protected abstract SStatement createStatement(IStatement in_statement, SConnection in_connection, int in_resultSetType)
        throws SQLException;

    protected abstract SCallableStatement createCallableStatement(
        String in_sql, IStatement in_statement, SConnection in_connection, int in_resultSetType) throws SQLException;

    protected abstract SConnection createConnection(IConnection in_connection, String in_url) throws SQLException;

    protected abstract SConnectionHandle createConnectionHandle(SConnection in_connection, SPooledConnection in_pooledConnection)
        throws SQLException;

    protected abstract SDatabaseMetaData createDatabaseMetaData(SConnection in_connection, ILogger in_logger)
        throws SQLException;

    protected abstract PooledConnection createPooledConnection(SConnection in_connection) throws SQLException;
}
