package com.brameto.googlebigquery.jdbc.jdbc41.future;

import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.jdbc.common.SConnection;
import com.brameto.googlebigquery.jdbc.common.SStatement;
import com.brameto.googlebigquery.utilities.JDBCVersion;

/**
 * The JDBC 4.1 statement, the base of the JDBC 4.2 one.
 */
public class S41Statement extends SStatement
{
    /**
     * @param in_statement     The DSI statement.
     * @param in_connection    The connection of the statement.
     * @param in_resultSetType The type of its result sets.
     * @param in_jdbcVersion   The JDBC version the statement serves.
     */
    public S41Statement(IStatement in_statement, SConnection in_connection, int in_resultSetType, JDBCVersion in_jdbcVersion)
    {
        // Everything comes from SStatement; the DSI statement, connection and result set type are
        // passed on unchanged.
        super(in_statement, in_connection, in_resultSetType);
    }
}
