package com.brameto.googlebigquery.jdbc.jdbc42;

import com.brameto.googlebigquery.jdbc.common.SConnection;
import com.brameto.googlebigquery.jdbc.common.SPooledConnection;

/**
 * The JDBC 4.2 pooled connection: JDBC 4.2 adds nothing to {@link javax.sql.PooledConnection}.
 */
public class S42PooledConnection extends SPooledConnection
{
    /**
     * @param in_connection The physical connection; the pooled connection owns it from now on.
     */
    public S42PooledConnection(SConnection in_connection)
    {
        // JDBC42ObjectFactory creates it; all behaviour comes from SPooledConnection.
        super(in_connection);
    }
}
