/*
 * Gives the JDBC 4.2 callable statement, which forwards the SQL, DSI statement, connection and
 * result set type to SCallableStatement and adds no behavior of its own.
 */
package com.brameto.googlebigquery.jdbc.jdbc42;

import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.jdbc.common.SCallableStatement;
import com.brameto.googlebigquery.jdbc.common.SConnection;

import java.sql.SQLException;

/**
 * The JDBC 4.2 callable statement.
 */
public class S42CallableStatement extends SCallableStatement
{
    public S42CallableStatement(String in_sql, IStatement in_statement, SConnection in_connection, int in_resultSetType)
        throws SQLException
    {
        super(in_sql, in_statement, in_connection, in_resultSetType);
    }
}
