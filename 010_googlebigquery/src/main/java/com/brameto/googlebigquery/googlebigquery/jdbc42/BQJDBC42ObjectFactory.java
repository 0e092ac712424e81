/*
 * Supplies the JDBC 4.2 classes that the inherited factory returns whenever it needs a plain,
 * prepared or callable statement, a connection, a connection handle, a pooled connection or
 * database metadata. Each override only forwards its arguments to one constructor, so the base
 * factory decides when and in what order these methods run.
 */
package com.brameto.googlebigquery.googlebigquery.jdbc42;

import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.jdbc.common.SCallableStatement;
import com.brameto.googlebigquery.jdbc.common.SConnection;
import com.brameto.googlebigquery.jdbc.common.SConnectionHandle;
import com.brameto.googlebigquery.jdbc.common.SDatabaseMetaData;
import com.brameto.googlebigquery.jdbc.common.SPooledConnection;
import com.brameto.googlebigquery.jdbc.common.SPreparedStatement;
import com.brameto.googlebigquery.jdbc.common.SStatement;
import com.brameto.googlebigquery.jdbc.jdbc42.JDBC42ObjectFactory;
import com.brameto.googlebigquery.jdbc.jdbc42.S42CallableStatement;
import com.brameto.googlebigquery.jdbc.jdbc42.S42Connection;
import com.brameto.googlebigquery.jdbc.jdbc42.S42ConnectionHandle;
import com.brameto.googlebigquery.jdbc.jdbc42.S42PooledConnection;
import com.brameto.googlebigquery.jdbc.jdbc42.S42PreparedStatement;
import com.brameto.googlebigquery.jdbc.jdbc42.future.S42Statement;
import com.brameto.googlebigquery.support.ILogger;

import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * A concrete class of the object factory for JDBC 4.2.
 */
public class BQJDBC42ObjectFactory extends JDBC42ObjectFactory 
{
    /**
     * The SQL text, the underlying statement and the result set type pass through unchanged, so
     * the cursor type the caller asked for reaches the new statement.
     */
    @Override
    protected SPreparedStatement createPreparedStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException 
    {
        return new S42PreparedStatement(sql, statement, connection, resultSetType);
    }

    @Override
    protected SStatement createStatement(IStatement statement, SConnection connection, int resultSetType) throws SQLException 
    {
        // Unlike the prepared and callable variants, this statement class is imported from the
        // jdbc42.future package.
        return new S42Statement(statement, connection, resultSetType);
    }

    @Override
    protected SCallableStatement createCallableStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException 
    {
        return new S42CallableStatement(sql, statement, connection, resultSetType);
    }

    @Override
    protected SConnection createConnection(IConnection connection, String url) throws SQLException 
    {
        return new S42Connection(connection, url);
    }

    /**
     * The handle is given both the connection and the pooled connection it is tied to.
     */
    @Override
    protected SConnectionHandle createConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException 
    {
        return new S42ConnectionHandle(connection, pooledConnection);
    }

    @Override
    protected SDatabaseMetaData createDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException 
    {
        // This is the only product that comes from this factory's own package rather than the
        // shared jdbc42 package, and it receives the logger passed in.
        return new BQS42DatabaseMetaData(connection, logger);
    }

    /**
     * The declared return type is the javax.sql PooledConnection interface, not an
     * SPooledConnection.
     */
    @Override
    protected PooledConnection createPooledConnection(SConnection connection)  throws SQLException {
      return new S42PooledConnection(connection);
    }
}
