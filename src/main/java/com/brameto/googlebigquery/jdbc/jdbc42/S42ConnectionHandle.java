package com.brameto.googlebigquery.jdbc.jdbc42;

import com.brameto.googlebigquery.jdbc.common.SConnection;
import com.brameto.googlebigquery.jdbc.common.SConnectionHandle;
import com.brameto.googlebigquery.jdbc.common.SPooledConnection;

/**
 * The JDBC 4.2 logical connection of a pooled connection: JDBC 4.2 adds nothing to {@link java.sql.Connection}.
 */
public class S42ConnectionHandle extends SConnectionHandle
{
    /**
     * @param in_connection       The physical connection.
     * @param in_pooledConnection The pooled connection that gives this handle.
     */
    public S42ConnectionHandle(SConnection in_connection, SPooledConnection in_pooledConnection)
    {
        // JDBC42ObjectFactory creates the handle; everything it does comes from SConnectionHandle.
        super(in_connection, in_pooledConnection);
    }
}
