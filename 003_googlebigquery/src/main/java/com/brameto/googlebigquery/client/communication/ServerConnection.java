package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.client.core.SCConnection;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ServerConnection is in responsible for handling the connections to a specified host. A way to
 * send and receive messages.
 */
public class ServerConnection
{
    private static final String PACKAGE = ServerConnection.class.getPackage().toString();
    private static final String CLASS = "ServerConnection";
    private final Thread m_dispatcherThread;
    private final Dispatcher m_dispatcher;
    // Needed to get the socket address.
    private final InetSocketAddress m_serverAddr;
    // The parent connection.
    private final SCConnection m_parentConnection;

    /**
     * One generator per connection, shared with the dispatcher. Request ids are unique within this
     * connection only.
     */
    private final RequestIdGenerator m_requestIdGen;

    private final ILogger m_logger;

    /**
     * the lowest protocol version is used for connection set-up.
     */
    private ProtocolTools m_tools = null;

    private final IWarningListener m_warningListener;

    /**
     * Initialize the connection.
     *
     * @param serverAddr
     *            The address to determine who to communicate with on the server.
     * @param warningListener
     *            The context to pass onto the dispatcher.
     * @param logger
     *            The logger callbacks.
     * @param parentConnection
     *            The parent connection.
     * @param sslInfo
     *            The supplied certificate information.
     * @throws ErrorException
     *             on fault.
     */
    public ServerConnection(
        final InetSocketAddress serverAddr,
        final IWarningListener warningListener,
        final ILogger logger,
        final SCConnection parentConnection,
        final SSLInfo sslInfo)
        throws ErrorException
    {
        m_warningListener = warningListener;
        m_logger = logger;
        m_parentConnection = parentConnection;
        m_requestIdGen = new RequestIdGenerator();
        m_serverAddr = serverAddr;
        // Create the protocol tools instance with the lowest version of the protocol,
        // which is used for connection set-up.
        m_tools = new ProtocolTools(
            ProtocolTools.getLowestVersion().toString(),
            m_parentConnection.getConnectionLog());
        // The dispatcher receives the same tools instance and id generator as this class.
        // setProtocolVersion replaces the tools in both places to keep them in step.
        m_dispatcher = new Dispatcher(
            serverAddr,
            m_warningListener,
            m_logger,
            m_parentConnection.getLoginTimeout(),
            sslInfo,
            m_requestIdGen,
            m_tools);
        // logger and parentConnection are dereferenced during construction, so neither may be
        // null.
        m_logger.logDebug(PACKAGE, CLASS, "ServerConnection", "Creating connection to " + serverAddr);
        try
        {
            // Daemon, so an unclosed connection does not keep the JVM running.
            m_dispatcherThread = new Thread(m_dispatcher);
            m_dispatcherThread.setDaemon(true);
            m_dispatcherThread.start();
            // Block on waitfor start. Raises an exception on failure.
            m_dispatcher.waitForStart();
        }
        catch (ErrorException e)
        {
            // Only ErrorException triggers closing the selector. Other exceptions propagate
            // without this cleanup.
            m_dispatcher.closeSelector();
            throw e;
        }
    }

    /**
     * Clean up the connection.
     *
     * @throws Throwable
     *             on error.
     */
    @Override
    protected void finalize()
        throws Throwable
    {
        try
        {
            // close can run twice, once explicitly and once at finalization, so Dispatcher.stop is
            // called again in that case.
            close();
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Cancels all requests over this connection.
     *
     * @param requester
     *            Object that initiated this cancel, and is to be associated with the cancel.
     */
    public void cancel(
        final Object requester)
    {
        m_dispatcher.cancel(requester);
    }

    /**
     * Cancels a single request over this connection.
     *
     * @param requester
     *            The object that initiated this cancel, and is to be associated with the cancel.
     * @param requestId
     *            The request ID to cancel.
     */
    public void cancel(
        final Object requester,
        final long requestId)
    {
        m_dispatcher.cancel(requester, requestId);
    }


    /**
     * Close this connection.
     */
    public void close()
    {
        LogUtilities.logTrace("closing the Server Connection", m_logger);
        m_dispatcher.stop();
    }

    /**
     * Gets the connection this object is using.
     *
     * @return the parent connection.
     */
    public SCConnection getParentConnection()
    {
        return m_parentConnection;
    }

    /**
     * Get the protocol tools.
     *
     * @return {@link ProtocolTools} the protocol tools.
     */
    public ProtocolTools getProtocolTools()
    {
        return m_tools;
    }


    /**
     * Check if this connection is open or not.
     *
     * @return true, if it is open; false, otherwise.
     */
    public boolean isOpen()
    {
        // The connection counts as open exactly as long as the dispatcher has not stopped.
        return !m_dispatcher.isStopped();
    }

    /**
     * Used to figure out which host this connection is pointing to.
     *
     * @return the hostname.
     */
    public String getHost()
    {
        // InetSocketAddress.getHostName may do a reverse lookup when the address was built from an
        // IP.
        return m_serverAddr.getHostName();
    }


    /**
     * Used to figure out which port this connection is pointing to.
     *
     * @return the port.
     */
    public int getPort()
    {
        return m_serverAddr.getPort();
    }

    /**
     * Send request and receive responses on that connection.
     *
     * @param requester
     *            object that initiated this request, and is to be associated with the Request.
     * @param requestType
     *            type of request
     * @param requestBody
     *            request body
     * @param timeout
     *            the Timeout value.
     * @return an object through which to access responses related to this query.
     * @throws ErrorException
     *             if sending the request, in whole or in part, fails.
     */
    public ResponseQueue sendRequest(
        final Object requester,
        final Razor.OpCode requestType,
        final ResizableByteBuffer requestBody,
        final long timeout,
        final boolean isTable)
        throws ErrorException
    {
        throwIfClosed();

        // Each request draws a fresh id before it is queued.
        return m_dispatcher.queueRequest(
            requester,
            m_requestIdGen.getNextRequestId(),
            requestType,
            requestBody,
            timeout,
            isTable);
    }


    /**
     * Send request and receive responses on that connection.
     *
     * @param respListener
     *            The response listener to respond to the request.
     * @param requester
     *            object that initiated this request, and is to be associated with the Request.
     * @param requestType
     *            type of request
     * @param requestBody
     *            request body
     * @param timeout
     *            the Timeout value.
     * @return an object through which to access responses related to this query.
     * @throws ErrorException
     *             if sending the request, in whole or in part, fails.
     */
    public ResponseQueue sendRequest(
        final IResponseListener respListener,
        final Object requester,
        final Razor.OpCode requestType,
        final ResizableByteBuffer requestBody,
        final long timeout,
        final boolean isTable)
        throws ErrorException
    {
        throwIfClosed();
        return m_dispatcher.queueRequest(
            respListener,
            requester,
            m_requestIdGen.getNextRequestId(),
            requestType,
            requestBody,
            timeout,
            isTable);
    }

    public void setLoginSettings(
        final byte[] user,
        final byte[] pwd,
        final byte[] clientAppName,
        final byte[] clientOS,
        final byte[] driverName)
    {
        // The dispatcher takes the last three values in a different order.
        m_dispatcher.setLoginInfo(user, pwd, clientOS, driverName, clientAppName);
    }

    /**
     * Set the protocol version used by the various tools in the communication layers
     * @param version version in dotted notation.
     */
    public void setProtocolVersion(
        final String version)
    {
        // Replaces the lowest-version tools used during set-up. Objects already obtained from
        // getProtocolTools keep the old version.
        m_tools = new ProtocolTools(version, m_parentConnection.getConnectionLog());
        m_dispatcher.setProtocolTools(m_tools);
    }

    private void throwIfClosed()
        throws ErrorException
    {
        if (!isOpen())
        {
            // Both sendRequest overloads log under the method name "sendRequest".
            m_logger.logError(PACKAGE, CLASS, "sendRequest", "Attempt to send request after close.");
            throw SCDriver.s_SCExceptionBuilder
                .createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name());
        }
    }

    /**
     * Ids start at 1 and go up by one per request; the first three requests get 1, 2 and 3.
     * AtomicLong keeps this correct across threads. After Long.MAX_VALUE, getAndIncrement wraps to
     * Long.MIN_VALUE.
     */
    static class RequestIdGenerator
    {
        private static final long ID_LIMIT = 0;
        private final AtomicLong m_nextRequestId = new AtomicLong(1);

        /**
         * Private, so only ServerConnection creates instances.
         */
        private RequestIdGenerator()
        {}

        public long getNextRequestId()
        {
            m_nextRequestId.compareAndSet(0, 0);
            // There's no attempt to prevent creating the same ID twice.
            return m_nextRequestId.getAndIncrement();
        }
    }
}
