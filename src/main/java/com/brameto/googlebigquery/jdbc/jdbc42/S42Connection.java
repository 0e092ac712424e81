/*
 * Gives the JDBC 4.2 connection, which forwards the DSI connection and URL to SConnection and adds
 * nothing else.
 */
package com.brameto.googlebigquery.jdbc.jdbc42;

import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.jdbc.common.SConnection;

import java.sql.SQLException;

/**
 * The JDBC 4.2 connection.
 */
public class S42Connection extends SConnection
{
    public S42Connection(IConnection in_connection, String in_url) throws SQLException
    {
        super(in_connection, in_url);
    }
}
