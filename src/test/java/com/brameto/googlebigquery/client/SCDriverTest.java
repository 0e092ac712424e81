/*
 * Connects through DriverManager to ports where nothing listens and checks the SQLException text:
 * the URL's host and port reach the client's connect, a URL without a port uses 1543, and another
 * subprotocol is declined with null.
 */
package com.brameto.googlebigquery.client;

import org.junit.Test;

import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The SC client's start: DriverManager finds its driver by the URL, and the connection runs into the
 * client's own connect.
 */
public class SCDriverTest
{
    /**
     * Returns the failed connect's message. fail throws an AssertionError, not an SQLException, so
     * a successful connect ends the test rather than reaching the final return.
     */
    private static String connectFailing(String in_url) throws Exception
    {
        try
        {
            DriverManager.getConnection(in_url, "user", "secret").close();
            fail("connected to " + in_url);
        }
        catch (SQLException e)
        {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void connectsToTheServersOfTheURL() throws Exception
    {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connect must fail.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        String message = connectFailing("jdbc:simba://127.0.0.1:" + port + ";LoginTimeout=5");
        assertTrue(message, message.contains("[JDBCClient] Unable to connect to the server") && message.contains("127.0.0.1:" + port));
        message = connectFailing("jdbc:simba://127.0.0.1;LoginTimeout=5");
        assertTrue(message, message.contains("127.0.0.1:1543"));
        assertNull(new Driver().connect("jdbc:other://127.0.0.1:" + port, null));
    }
}
