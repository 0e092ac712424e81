package com.brameto.googlebigquery.jdbc.jdbc42;

import com.brameto.googlebigquery.jdbc.common.SConnection;
import com.brameto.googlebigquery.jdbc.common.SDatabaseMetaData;
import com.brameto.googlebigquery.support.ILogger;

import java.sql.SQLException;

/**
 * The JDBC 4.2 database metadata.
 */
public class S42DatabaseMetaData extends SDatabaseMetaData
{
    /**
     * @param in_connection The connection the metadata is of.
     * @param in_logger     The logger.
     */
    protected S42DatabaseMetaData(SConnection in_connection, ILogger in_logger) throws SQLException
    {
        // Protected, so only this package, where JDBC42ObjectFactory creates it, and subclasses
        // can construct it.
        super(in_connection, in_logger);
    }

    /**
     * @return 0: the largest LOB is not known.
     */
    @Override
    public long getMaxLogicalLobSize() throws SQLException
    {
        return 0;
    }

    @Override
    public boolean supportsRefCursors() throws SQLException
    {
        // JDBC 4.2 REF CURSOR results are reported as not supported.
        return false;
    }
}
