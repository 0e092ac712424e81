/*
 * Overrides the protected create methods of JDBCObjectFactory to build the JDBC 4.2 classes of
 * statements, connections, connection handles, database metadata and pooled connections. Each
 * override passes its arguments unchanged to the constructor of the matching 4.2 class and returns
 * the new object typed as the common base class, so code that holds the factory works with these
 * objects without knowing the JDBC version.
 */
package com.brameto.googlebigquery.jdbc.jdbc42;

import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.jdbc.common.JDBCObjectFactory;
import com.brameto.googlebigquery.jdbc.common.SCallableStatement;
import com.brameto.googlebigquery.jdbc.common.SConnection;
import com.brameto.googlebigquery.jdbc.common.SConnectionHandle;
import com.brameto.googlebigquery.jdbc.common.SDatabaseMetaData;
import com.brameto.googlebigquery.jdbc.common.SPooledConnection;
import com.brameto.googlebigquery.jdbc.common.SPreparedStatement;
import com.brameto.googlebigquery.jdbc.common.SStatement;
import com.brameto.googlebigquery.jdbc.jdbc42.future.S42Statement;
import com.brameto.googlebigquery.support.ILogger;

import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Creates the JDBC 4.2 objects.
 */
public class JDBC42ObjectFactory extends JDBCObjectFactory
{
    @Override
    protected SPreparedStatement createPreparedStatement(
        String in_sql, IStatement in_statement, SConnection in_connection, int in_resultSetType) throws SQLException
    {
        return new S42PreparedStatement(in_sql, in_statement, in_connection, in_resultSetType);
    }

    @Override
    protected SStatement createStatement(IStatement in_statement, SConnection in_connection, int in_resultSetType)
        throws SQLException
    {
        // The plain statement class comes from the future subpackage, unlike the prepared and
        // callable statement classes of this package.
        return new S42Statement(in_statement, in_connection, in_resultSetType);
    }

    @Override
    protected SCallableStatement createCallableStatement(
        String in_sql, IStatement in_statement, SConnection in_connection, int in_resultSetType) throws SQLException
    {
        return new S42CallableStatement(in_sql, in_statement, in_connection, in_resultSetType);
    }

    @Override
    protected SConnection createConnection(IConnection in_connection, String in_url) throws SQLException
    {
        return new S42Connection(in_connection, in_url);
    }

    @Override
    protected SConnectionHandle createConnectionHandle(SConnection in_connection, SPooledConnection in_pooledConnection)
        throws SQLException
    {
        // The handle is built over the physical connection and is given the pooled connection it
        // belongs to.
        return new S42ConnectionHandle(in_connection, in_pooledConnection);
    }

    @Override
    protected SDatabaseMetaData createDatabaseMetaData(SConnection in_connection, ILogger in_logger) throws SQLException
    {
        // The metadata gets the logger along with its connection.
        return new S42DatabaseMetaData(in_connection, in_logger);
    }

    @Override
    protected PooledConnection createPooledConnection(SConnection in_connection) throws SQLException
    {
        // The result is typed as javax.sql.PooledConnection, so callers see only the standard
        // interface.
        return new S42PooledConnection(in_connection);
    }
}
