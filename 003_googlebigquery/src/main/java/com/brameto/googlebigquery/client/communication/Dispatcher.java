package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogLevel;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class for handling IO for communicating with a razor server.
 */
public class Dispatcher
implements Runnable, ICloneObserver, IRequestStateListener
{
    /**
     * The package string of this class, cached for logging.
     */
    private static final String PACKAGE = Dispatcher.class.getPackage().toString();

    /**
     * The class name of this class, cached for logging.
     */
    private static final String CLASS = "Dispatcher";

    @SuppressWarnings("unused")
    private static final long CLONE_TIMEOUT = 0;

    @SuppressWarnings("unused")
    private static final long MAX_SELECT_TIMEOUT = 0;

    /**
     * The timeout that triggers a heartbeat (aka TEST message) to ensure the connection to
     * the server is still alive.
     */
    private static final long TEST_MESSAGE_TIMEOUT = 60 * 1000;

    /**
     * The size of the worker token in bytes.
     */
    private static final int TOKEN_SIZE = 16;

    /**
     * The ssl options to use for this channel.
     */
    private final SSLInfo m_sslOptions;

    /**
     * The timeout used for login requests
     */
    private final long m_loginTimeout;

    /**
     * The lock for auth tokens, clone key. client token.
     */
    private final Object m_lock = new Object();

    /**
     * The guard to protect m_isSelecting and m_stopped.
     */
    private final Object m_selectLock = new Object();

    /**
     * Indicates whether a thread is in the select system call.
     */
    private boolean m_isSelecting = false;

    /**
     * The flag if the Dispatcher is stopped or not.
     */
    private boolean m_stopped = false;

    /**
     * All of the in-flight Request objects priortized in heap wherein the next request to
     * be cancelled in a UDP message is first.
     */
    private final PriorityQueue<Request> m_cancelHeap = new PriorityQueue<>(
        10,
        new Comparator<Request>()
        {
            @Override
            public int compare(Request lhs, Request rhs)
            {
                final long mine = lhs.getCancelDeadline();
                final long theirs = rhs.getCancelDeadline();

                if (mine == theirs)
                {
                    return 0;
                }
                else if (0 == mine || 0 == theirs)
                {
                    // A deadline of 0 indicates no timeout so these (to be cancelled)
                    // come after everything else.
                    return (0 == mine) ? 1 : -1;
                }
                else if (mine < theirs)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        });

    /**
     * The index into the m_cancelHeap for a given request id.  It's needed to find the
     * Request handle a late arriving message.
     */
    private final Map<Long, Request> m_cancelMap = new HashMap<>();

    /**
     * The generator that produces a new ID when a request in created.
     */
    private final ServerConnection.RequestIdGenerator m_reqIdGenerator;

    /**
     * The queue of messages to be passed from the calling thread to the thread executing
     * run().
     */
    private final ConcurrentLinkedQueue<DispatcherMessage> m_messageQueue =
        new ConcurrentLinkedQueue<>();

    /**
     * The warning listener to notify about warnings.
     */
    private final IWarningListener m_listener;

    /**
     * The map of requester to List<Request> of Request which have not yet been attached
     * to a RazorChannel.
     */
    private final Map<Object, List<Request>> m_queuedRequesterMap = new HashMap<>();

    /**
     * The queue of requester in FIFO order which have not yet been assigned a
     * RazorChannel.
     */
    private final Queue<Object> m_requesterQueue = new ArrayDeque<>();

    /**
     * The socket of a clone connection that is still connecting.  Null when not creating
     * a clone.
     */
    private SocketChannel m_cloningChannel = null;

    /**
     * The selector used for this statemachine.
     */
    private final Selector m_selector;

    /**
     * The datagram socket that only transmits cancellation requests.
     */
    private final DatagramSocket m_outOfBandSocket;

    /**
     * The service to which this connection is made.
     */
    private final InetSocketAddress m_serverAddress;

    /**
     * The current state of the dispatcher.
     */
    private DispatcherState m_state = DispatcherState.STARTING;

    /**
     * Set of channels that are either idle, or waiting for a request to come in
     * before being assigned work.
     */
    private final Queue<RazorChannel> m_unusedChannels = new ArrayDeque<>();

    /**
     * Map of used channel.  Note that if a channel is in m_used, it is definately not in
     * m_unusedChannels.  A RazorChannel gets added to one or the other, never both nor
     * neither.
     */
    private final Map<Object, RazorChannel>  m_usedChannelMap =
        new HashMap<Object, RazorChannel>();

    /**
     * The Dispatcher-specific logger.
     */
    private final ILogger m_logger;

    /**
     * The key used to encrypt out of band messages.
     */
    private byte[] m_encryptKey;

    /**
     * The key used to sign out of band messages.
     */
    private byte[] m_signKey;

    /**
     * The Key to be used by another RazorChannel to clone this connection when needed.
     */
    private byte[] m_cloneKey = null;

    /**
     * The token that identifies the "worker" handling all requests on a connection.
     */
    private byte[] m_workerToken = new byte[TOKEN_SIZE];

    /**
     * The token that identifies the client handling all requests on a connection.
     */
    private byte[] m_clientToken = null;

    /**
     * The tools used to construct messages that can be sent/received by the server.
     * This MUST be non-null for communication to succeed.
     */
    private final AtomicReference<ProtocolTools> m_tools;

    /** Bitmasks for each of the 4 possible socket selection operations. */
    private static final int[] SELECTION_OP_BITMASKS = new int[]{
        SelectionKey.OP_ACCEPT,
        SelectionKey.OP_CONNECT,
        SelectionKey.OP_READ,
        SelectionKey.OP_WRITE};

    /** String equivalents of {@link #SELECTION_OP_BITMASKS} for logging purposes. */
    private static final String[] SELECTION_OP_STRINGS = new String[]{
        "OP_ACCEPT",
        "OP_CONNECT",
        "OP_READ",
        "OP_WRITE"};

    /**
     * Instantiate dispatcher object for IO with a razor server.
     *
     * @param serviceAddress  The address to use for connections.
     * @param listener  The warning conditions to get notification about.
     * @param logger The logger to use.
     * @param loginTimeout  The number of seconds to allow communication to block/timeout.
     * @param sslOptions  The SSL options to use.
     * @param reqIdGenerator  The source of request IDs.
     * @param tools  The tools used to construct messages.
     * @throws ErrorException if initial connection fails.
     */
    public Dispatcher(
        InetSocketAddress serviceAddress,
        IWarningListener listener,
        ILogger logger,
        long loginTimeout,
        SSLInfo sslOptions,
        ServerConnection.RequestIdGenerator reqIdGenerator,
        ProtocolTools tools)
        throws ErrorException
    {
        m_serverAddress = serviceAddress;
        m_listener = listener;
        m_logger = logger;
        m_loginTimeout = loginTimeout;
        m_sslOptions = sslOptions;
        m_reqIdGenerator = reqIdGenerator;
        m_tools = new AtomicReference<>(tools);

        try
        {
            //The Selector class is an abstract class, so it cannot be instantiated by
            //simply calling new Selector(). To obtain a Selector object, we must use
            //Selector.open().
            m_selector = Selector.open();

            // We initiate with channels rather than sockets so that we can use the
            // Selector for non-blocking behavior rather than polling.
            SocketChannel channel = null;
            try
            {
                channel = SocketChannel.open();

                channel.configureBlocking(true);
                channel.socket().connect(
                    m_serverAddress,
                    (int)Math.min(Integer.MAX_VALUE, 1000*m_loginTimeout));
                channel.configureBlocking(false);

                // Razor uses small payloads and latency matters
                channel.socket().setTcpNoDelay(true);
                channel.socket().setKeepAlive(true);

                // The UDP channel (for messages sent out of band -- reply is not expected
                // on this channel).  Notably the connect sets the address/port so sends
                // need to only indicate the buffer.
                m_outOfBandSocket = new DatagramSocket();
                m_outOfBandSocket.connect(m_serverAddress);

                SelectionKey key = channel.register(
                    m_selector,
                    // The channel is already connected, so wait for read and write.
                    SelectionKey.OP_READ | SelectionKey.OP_WRITE);

                RazorChannel newChannel =
                    new RazorChannel(
                    this,
                    this,
                    m_reqIdGenerator,
                    m_sslOptions,
                    m_loginTimeout,
                    m_listener,
                    m_logger,
                    m_tools.get(),
                    new WorkerToken());

                newChannel.setConnectedChannel(channel);

                // Make sure the key and channel refer to one another...
                key.attach(newChannel);

                markChannelUsed(this, newChannel);
            }
            catch (Exception e)
            {
                if (null != channel)
                {
                    channel.close();
                }
                throw e;
            }
        }
        catch (Exception e)
        {
            doCleanup();
            m_logger.logError(
                PACKAGE, CLASS, "Dispatcher", "Failed connection to " + m_serverAddress);
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.COMMUNICATION_ERROR.name(),
                e);
        }

        DispatcherManager.add(this);
    }

    /**
     *  Set the object to be used to identify which requests are associated with the given
     *  channel.
     * 
     * @param requester  the requester for the given channel
     * @param channel   The channel that is to be utilized.
     */
    private void markChannelUsed(Object requester, RazorChannel channel)
    {
        channel.changeRequester(requester);
        m_usedChannelMap.put(requester, channel);
        LogUtilities.logTrace(
            String.format("Marking channel %d as USED", channel.getUniqueID()),
            m_logger);
    }

    /**
     * Make the given channel available for other requests.
     * 
     * @param channel   The channel that is idle.
     */
    private void markChannelUnused(RazorChannel channel)
    {
        if (null == m_usedChannelMap.remove(channel.getRequester()))
        {
            throw new RuntimeException("Used channel map didn't contain channel "
                + channel.getUniqueID());
        }
        // This channel should not be in the other set, either
        assert !m_unusedChannels.contains(channel);
        m_unusedChannels.add(channel);
        LogUtilities.logTrace(
            String.format("Marking channel %d as UNUSED", channel.getUniqueID()),
            m_logger);
    }

    /**
     * Cancel all requests (from the given requester).
     * @param requester the requester to stop all connections to.
     */
    public void cancel(Object requester)
    {
        m_logger.logFunctionEntrance(PACKAGE, CLASS, "cancel(Object)");
        if (DispatcherState.RUNNING == getState())
        {
            // Post a message for the run() thread to cancel this request.  It'll pick up
            // the changed interest set.
            m_messageQueue.add(new CancelAllMessage(requester));
            m_selector.wakeup();
        }
    }

    /**
     * Cancel a specific request from the given requester.
     *
     * @param requester The requester to whom the request belongs.
     * @param requestId The id to cancel.
     */
    public void cancel(Object requester, long requestId)
    {
        m_logger.logFunctionEntrance(PACKAGE, CLASS, "cancel(Object, long)");
        if (DispatcherState.RUNNING == getState())
        {
            // Post a message for the run() thread to cancel this request.  It'll pick up
            // the changed interest set.
            m_messageQueue.add(new CancelOneMessage(requester, requestId));
            m_selector.wakeup();
        }
    }

    @Override
    public void handleSatisfiedRequest(Object requester, long requestId)
    {
        m_logger.logFunctionEntrance(PACKAGE, CLASS, "handleSatisfiedRequest");
        if (DispatcherState.RUNNING == getState())
        {
            // Post a message for the run() thread to update the request state.  It'll
            // pick up the changed interest set.
            m_messageQueue.add(new RequestStateMessage(requester, requestId, true));
            m_selector.wakeup();
        }
    }

    @Override
    public void handleUnsatisfiedRequest(Object requester, long requestId)
    {
        m_logger.logFunctionEntrance(PACKAGE, CLASS, "handleUnsatisfiedRequest");
        if (DispatcherState.RUNNING == getState())
        {
            // Post a message for the run() thread to update the request state.  It'll
            // pick up the changed interest set.
            m_messageQueue.add(new RequestStateMessage(requester, requestId, false));
            m_selector.wakeup();
        }
    }

    /**
     * Indicate there are no listeners of a request.
     * 
     * @param request the request that has no more listeners
     */
    @Override
    public void handleStoppedRequest(Request request)
    {
        m_logger.logFunctionEntrance(PACKAGE, CLASS, "handleStoppedRequest");
        if (DispatcherState.RUNNING == getState())
        {
            // Post a message for the run() thread to stop this request.
            m_messageQueue.add(new StopMessage(request));
            m_selector.wakeup();
        }
    }

    /**
     * @return {@code true} if the dispatcher is not running.
     */
    public boolean isStopped()
    {
        return DispatcherState.RUNNING != getState();
    }

    /**
     * Queue a request to be sent to the server.
     *
     * @param requester The object issuing the request.
     * @param requestId The id of the request.
     * @param opCode The type of the request.
     * @param body The request payload, may be null.
     * @param cancelDeadline Time after which a cancellation may be sent (zero disables).
     * @param waitForResponse Whether a response to the request is expected.
     * @return The queue on which the responses arrive.
     * @throws ErrorException if the dispatcher is not running.
     */
    public ResponseQueue queueRequest(
        Object requester,
        long requestId,
        Razor.OpCode opCode,
        ResizableByteBuffer body,
        long cancelDeadline,
        boolean waitForResponse)
        throws ErrorException
    {
        return doQueueRequest(
            null,
            requester,
            requestId,
            opCode,
            body,
            cancelDeadline,
            waitForResponse);
    }

    /**
     * Queue a request to be sent to the server, notifying the given listener.
     *
     * @param listener The listener to notify of responses.
     * @param requester The object issuing the request.
     * @param requestId The id of the request.
     * @param opCode The type of the request.
     * @param body The request payload, may be null.
     * @param cancelDeadline Time after which a cancellation may be sent (zero disables).
     * @param waitForResponse Whether a response to the request is expected.
     * @return The queue of the request.
     * @throws ErrorException if the dispatcher is not running.
     */
    public ResponseQueue queueRequest(
        IResponseListener listener,
        Object requester,
        long requestId,
        Razor.OpCode opCode,
        ResizableByteBuffer body,
        long cancelDeadline,
        boolean waitForResponse)
        throws ErrorException
    {
        return doQueueRequest(
            listener,
            requester,
            requestId,
            opCode,
            body,
            cancelDeadline,
            waitForResponse);
    }

    @Override
    public void run()
    {
        boolean done = false;
        setState(DispatcherState.RUNNING);

        try
        {
            while (!done && DispatcherState.RUNNING == getState())
            {
                // Now is a good enough time to improve the cancellation performance.
                processCancels();

                long loopStartNs = System.nanoTime();
                long selectTimeout = getMinSelectTimeout();

                // Block waiting for a socket to connect, or data to arrive or leave
                // We set a reasonable timeout because there are races between checking
                // for an empty queue and blocking in the select would result in starved
                // messages if there wasn't guaranteed to be traffic on every channel.
                int selectCount;

                if (LogUtilities.shouldLogLevel(LogLevel.TRACE, m_logger))
                {
                    m_logger.logTrace(
                        PACKAGE,
                        CLASS,
                        "run",
                        String.format(
                            "Selecting on %s for %d millis.",
                            interestSetToString(m_selector.keys()),
                            selectTimeout));
                }

                // Check the stopped flag and update the isSelecting flag atomically.
                synchronized (m_selectLock)
                {
                    if (m_stopped || Thread.currentThread().isInterrupted())
                    {
                        if (m_stopped)
                        {
                            LogUtilities.logInfo("Dispatcher was stopped.", m_logger);
                        }
                        else
                        {
                            LogUtilities.logInfo("Thread was interrupted.", m_logger);
                        }

                        setState(DispatcherState.STOPPING);
                        break;
                    }

                    m_isSelecting = true;
                }

                try
                {
                    selectCount = m_selector.select(selectTimeout);
                }
                finally
                {
                    synchronized (m_selectLock)
                    {
                        m_isSelecting = false;
                    }
                }

                // Initialize an iterator with the selection key set
                Iterator<SelectionKey> it = m_selector.selectedKeys().iterator();
                if (LogUtilities.shouldLogLevel(LogLevel.TRACE, m_logger))
                {
                    m_logger.logTrace(
                        PACKAGE,
                        CLASS,
                        "run",
                        String.format(
                            "Selected %s.",
                            selectedKeysToString(m_selector.selectedKeys())));
                }

                // Watching when ready
                while (it.hasNext())
                {
                    SelectionKey key = it.next();
                    it.remove();

                    RazorChannel ch = (RazorChannel) key.attachment();

                    if (!key.isValid())
                    {
                        m_logger.logDebug(
                            PACKAGE,
                            CLASS,
                            "run",
                            "Invalid key encountered for channel " + ch.getUniqueID());
                        continue;
                    }

                    // Clear the interest set since the channel state (applied in
                    // handleState) is the source of truth.
                    key.interestOps(0);

                    // Is the client trying to connect ?
                    if (key.isConnectable())
                    {
                        // Yes, handle the connection
                        if (!onConnectCompleted(ch, key))
                        {
                            LogUtilities.logError(
                                "Exiting run() loop due to failure to connect clone"
                                + " channel.",
                                m_logger);
                            done = true;
                            break;
                        }
                    }

                    // Try to read from the socket
                    if (key.isReadable())
                    {
                        if (!handleState(ch.read(), key, ch, "Read"))
                        {
                            LogUtilities.logError(
                                "Exiting run() loop due to failure to error with channel "
                                + ch.getUniqueID(),
                                m_logger);
                            done = true;
                            break;
                        }
                    }

                    // Try to write to the socket
                    if (key.isWritable())
                    {
                        if (!handleState(ch.write(), key, ch, "Write"))
                        {
                            LogUtilities.logError(
                                "Exiting run() loop due to failure to error with channel "
                                + ch.getUniqueID(),
                                m_logger);
                            done = true;
                            break;
                        }
                    }

                    if (ch.isDone())
                    {
                        m_logger.logTrace(
                            PACKAGE,
                            CLASS,
                            "run",
                            String.format(
                                "Channel %d is done.",
                                ch.getUniqueID()));

                        key.interestOps(0);
                        markChannelUnused(ch);
                    }
                    else
                    {
                        m_logger.logTrace(
                            PACKAGE,
                            CLASS,
                            "run",
                            String.format(
                                "Channel %d interested in {%s}",
                                ch.getUniqueID(),
                                selectionOpsToString(key.interestOps())));
                    }
                }

                if (!done)
                {
                    // Process any messages posted from the calling thread.
                    boolean processedMessages = processMessages();

                    boolean didWork = assignQueuedRequesters() || processedMessages;

                    if (0 == selectCount
                        && !didWork
                        && (System.nanoTime() - loopStartNs) / 1000000
                            > TEST_MESSAGE_TIMEOUT)
                    {
                        // It's been x millis and not receiving anything from the server.
                        LogUtilities.logDebug("Sending TEST messages.", m_logger);
                        for (Object requester : m_usedChannelMap.keySet())
                        {
                            queueRequest(
                                requester,
                                0L,
                                Razor.OpCode.TEST,
                                null,
                                0L,
                                false);
                        }
                    }
                }
            }

            LogUtilities.logDebug("Exiting run() loop due to state change.", m_logger);
        }
        catch (Throwable e)
        {
            try
            {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                m_logger.logError(
                    PACKAGE,
                    CLASS,
                    "run",
                    "Exception in run: " + sw.toString());
            }
            catch (Throwable ignore)
            {
            }
            setState(DispatcherState.STOPPING);
        }
        finally
        {
            doCleanup();
            DispatcherManager.remove(this);
            m_logger.logTrace(PACKAGE, CLASS, "run", "exiting dispatcher run method");
        }
    }

    /**
     * On when the connect operation completes.
     * 
     * @param ch    the channel that was initiating the connection.
     * @param key   the SelectionKey
     * @return true if the connection was successful and later operations may continue.
     */
    private boolean onConnectCompleted(RazorChannel ch, SelectionKey key)
    throws ErrorException
    {
        SocketChannel socket = (SocketChannel) key.channel();
        boolean success = handleState(ch.connect(socket), key, ch, "Connect");

        // Close the clone socket if the connection failed.
        if (!success)
        {
            try
            {
                m_cloningChannel.close();
            }
            catch (IOException e)
            {
                LogUtilities.logInfo(e, m_logger);
            }
        }

        m_cloningChannel = null;
        return success;
    }

    /**
     * Assemble a printable string from the given set of selection keys.
     *
     * @param keys  the set of keys to create a String from.
     * @return  A printable String for the given set.
     */
    private Object selectedKeysToString(Set<SelectionKey> keys)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("{");
        boolean first = true;
        for (SelectionKey key : keys)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                buffer.append(", ");
            }

            buffer.append(Integer.toString(((RazorChannel)key.attachment()).getUniqueID()));
            buffer.append(" -> ");
            selectionOpsToString(buffer, key.readyOps());
        }

        buffer.append("}");
        return buffer.toString();
    }

    /**
     * Assemble a printable string from the given set of selection keys.
     *
     * @param keys  the set of keys to create a String from.
     * @return  A printable String for the given set.
     */
    private String interestSetToString(Set<SelectionKey> keys)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("{");
        boolean first = true;
        for (SelectionKey key : keys)
        {
            if (0 == key.interestOps())
            {
                // Don't log empty interest sets because they represent channels that do
                // not need IO.
                continue;
            }

            if (first)
            {
                first = false;
            }
            else
            {
                buffer.append(", ");
            }

            buffer.append(Integer.toString(((RazorChannel)key.attachment()).getUniqueID()));
            buffer.append(" -> ");
            selectionOpsToString(buffer, key.interestOps());
        }

        buffer.append("}");
        return buffer.toString();
    }

    /**
     * Add a readable representation of the given bitmask of {@code SelectionKey} constants.
     * @param buffer    The buffer to which to add.
     * @param ops       The value of the bitmask.
     */
    private void selectionOpsToString(StringBuilder buffer, int ops)
    {
        int opsRemaining = ops;
        boolean first = true;
        for (int i = 0; i < SELECTION_OP_BITMASKS.length; ++i)
        {
            if (0 != (opsRemaining & SELECTION_OP_BITMASKS[i]))
            {
                opsRemaining &= ~(SELECTION_OP_BITMASKS[i]);

                if (first)
                {
                    first = false;
                }
                else
                {
                    buffer.append("|");
                }
                buffer.append(SELECTION_OP_STRINGS[i]);
            }
        }

        if (0 != opsRemaining)
        {
            throw new IllegalArgumentException(ops
                + " is not a valid bitmask of SelectionKey operations.");
        }

        if (first)
        {
            buffer.append("<NONE>");
        }
    }

    /**
     * Return the human-readable representation of the given bitmask of
     * {@code SelectionKey} constants.
     *
     * @param ops   The value of the bitmask.
     * @return      The string for the given bitmask.
     */
    private String selectionOpsToString(int ops)
    {
        StringBuilder buffer = new StringBuilder();
        selectionOpsToString(buffer, ops);
        return buffer.toString();
    }

    /**
     * Set the key used to generate new clones.
     *
     * @param cloneKey  the key that can only be used to create a clone connection.
     */
    @Override
    public void setCloneKey(byte[] cloneKey)
    {
        synchronized (m_lock)
        {
            m_cloneKey = cloneKey;
        }
    }

    /**
     * Update the connection parameters.
     * 
     * @param workerKey     the key to use to identify the pooled object to use for this
     *                      channel.
     * @param clientKey     the key common to all requests from this client.
     * @param encryptionKey the key for protecting the payload.
     * @param signingKey    the key for signing the payload.
     * @param cloneKey      the key for creating a new connection.
     */
    public void setLoginInfo(
        byte[] workerKey,
        byte[] clientKey,
        byte[] encryptionKey,
        byte[] signingKey,
        byte[] cloneKey)
    {
        synchronized (m_lock)
        {
            m_workerToken = workerKey;
            m_clientToken = clientKey;
            m_encryptKey = encryptionKey;
            m_cloneKey = cloneKey;
            m_signKey = signingKey;
        }

        m_logger.logTrace(
            PACKAGE,
            CLASS,
            "setLoginInfo",
            String.format(
                "Set worker token to %s and client token to %s",
                workerKey.toString(),
                clientKey.toString()));
    }

    /**
     * Set the protocol tools to use for all connections.
     *
     * @param tools the tools for construction of messages.
     */
    public void setProtocolTools(ProtocolTools tools)
    {
        m_tools.set(tools);

        m_messageQueue.add(
            new DispatcherMessage()
            {
                @Override
                public void executeMessage()
                {
                    for (RazorChannel channel : m_usedChannelMap.values())
                    {
                        channel.setProtocolTools(m_tools.get());
                    }

                    for (RazorChannel channel : m_unusedChannels)
                    {
                        channel.setProtocolTools(m_tools.get());
                    }
                }

                @Override
                public void close()
                {
                }
            });
    }

    /**
     * Stop the dispatcher
     */
    public void stop()
    {
        LogUtilities.logDebug("Stopping the dispatcher", m_logger);
        synchronized (m_selectLock)
        {
            if (!m_stopped)
            {
                if (m_isSelecting)
                {
                    m_selector.wakeup();
                }
                m_stopped = true;
            }
        }
    }

    /**
     * Wait until the run method has been called.
     * 
     * @throws ErrorException  if unexpected error occurs while waiting.
     */
    public void waitForStart() throws ErrorException
    {
        waitForState(DispatcherState.RUNNING);
    }

    /**
     * Wait until the dispatcher was stopped, unless it was never started.
     * 
     * @throws ErrorException   if unexpected error occurs while waiting.
     */
    public void waitForStopped() throws ErrorException
    {
        if (getState() != DispatcherState.STARTING)
        {
            waitForState(DispatcherState.STOPPED);
        }
    }

    /**
     * Closes the selector.
     */
    public void closeSelector()
    {
        LogUtilities.logDebug("Closing the selector", m_logger);
        if (null != m_selector)
        {
            try
            {
                m_selector.close();
            }
            catch (IOException e)
            {
                LogUtilities.logError(
                    "Failed to close selector: " + e.getMessage(),
                    m_logger);
            }
        }
    }

    /**
     * Block execution until the given state is achieved by the dispatcher.
     * @param targetState the state that must match the Dispatcher's state.
     * @throws ErrorException   if unexpected error occurs while waiting.
     */
    private void waitForState(DispatcherState targetState) throws ErrorException
    {
        LogUtilities.logTrace("Waiting for state " + targetState, m_logger);
        synchronized (m_lock)
        {
            while (getState() != targetState)
            {
                try
                {
                    m_lock.wait();
                }
                catch (InterruptedException e)
                {
                    m_logger.logError(
                        PACKAGE,
                        CLASS,
                        "waitForState",
                        "Interrupted during wait for "
                            + targetState.toString());
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.INTERNAL_ERROR.name(),
                        e);
                }
            }
        }
    }

    /**
     * Assign any requests whose requestor has been waiting on an available channel.
     *
     * <p>Only requesters that have been queued without a channel are considered.
     *
     * @return whether any requesters were assigned or a clone was started.
     * @throws ErrorException if unable to activate the socket.
     */
    private boolean assignQueuedRequesters() throws ErrorException
    {
        boolean assignedRequest = false;
        while (!m_unusedChannels.isEmpty() && !m_requesterQueue.isEmpty())
        {
            // Order is irrelevant for the unused set, but the queue must be maintained.
            RazorChannel channel = m_unusedChannels.poll();
            Object requester = m_requesterQueue.poll();

            List<Request> requests = m_queuedRequesterMap.remove(requester);

            // Hook up this channel to the Selector.
            SelectionKey key = channel.getSocketChannel().keyFor(m_selector);
            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);

            markChannelUsed(requester, channel);
            channel.queueRequest(requests);

            assignedRequest = true;
        }

        return cloneChannelIfNeeded() || assignedRequest;
    }

    /**
     * If there are queued requesters and the clone key and client token exist, create
     * a new channel to clone.
     *
     * <p>A reference to the new channel is kept until it completes its connection.
     *
     * @return  Whether a channel is being cloned.
     * @throws  ErrorException if a channel cannot be created.
     */
    private boolean cloneChannelIfNeeded() throws ErrorException
    {
        if (!m_requesterQueue.isEmpty() && null == m_cloningChannel)
        {
            // Since no unused channels means that every requester is represented by an
            // existing channel. So adding one more to the pool if needed.
            assert m_unusedChannels.isEmpty();

            boolean shouldClone = false;
            byte[] clientToken = null;
            byte[] cloneKey = null;

            synchronized (m_lock)
            {
                // A missing key means the clone key hasn't been discovered yet.
                // A missing token means the session hasn't started (and there is no
                // reason to clone).
                if (null != m_cloneKey && null != m_clientToken)
                {
                    shouldClone = true;
                    clientToken = m_clientToken;
                    cloneKey = m_cloneKey;
                    m_cloneKey = null;
                }
            }

            if (shouldClone)
            {
                createCloneChannel(clientToken, cloneKey);
                return true;
            }
        }

        return false;
    }

    /**
     * Create a new channel to clone from this one.
     *
     * @param clientToken   The client token
     * @param cloneKey      The clone key
     * @throws ErrorException   if an error occurs while connecting
     */
    private void createCloneChannel(byte[] clientToken, byte[] cloneKey)
    throws ErrorException
    {
        SocketChannel channel = null;
        try
        {
            channel = SocketChannel.open();

            // We initiate with channels rather than sockets so that we can use the
            // Selector for non-blocking behavior rather than polling.
            channel.configureBlocking(false);

            // Razor uses small payloads and latency matters
            channel.socket().setTcpNoDelay(true);
            channel.socket().setKeepAlive(true);

            RazorChannel newChannel =
                new RazorChannel(
                    this,
                    this,
                    m_reqIdGenerator,
                    m_sslOptions,
                    m_loginTimeout,
                    m_listener,
                    m_logger,
                    m_tools.get(),
                    new WorkerToken());

            // Keep a handle to the connecting socket until the connection completes.
            m_cloningChannel = channel;

            SelectionKey key;
            if (channel.connect(m_serverAddress))
            {
                // The connection completed immediately, so finish it right away.
                key = channel.register(m_selector, SelectionKey.OP_WRITE);
                boolean result = onConnectCompleted(newChannel, key);
                assert result;
            }
            else
            {
                // Wait for the connection to complete.
                key = channel.register(m_selector, SelectionKey.OP_CONNECT);
            }

            key.attach(newChannel);

            ResizableByteBuffer buffer = new ResizableByteBuffer();
            m_tools.get().getProtocol().writeCloneMessage(buffer, clientToken, cloneKey);
            buffer.flip();
            Request request =
                new Request(
                m_logger,
                this,
                m_reqIdGenerator.getNextRequestId(),
                this,
                Razor.OpCode.CLONE,
                buffer.getBuffer(),
                0,
                true);

            newChannel.queueRequest(request);
            newChannel.setCloneResponse(request.getResponseQueue(), this);

            markChannelUsed(this, newChannel);
        }
        catch (Exception e)
        {
            if (null != channel)
            {
                try
                {
                    channel.close();
                }
                catch (IOException e1)
                {
                    m_logger.logError(
                        PACKAGE,
                        CLASS,
                        "channelConnect",
                        "Failed to close SocketChannel: " + e1.getMessage());
                }
            }

            if (null != m_outOfBandSocket)
            {
                m_outOfBandSocket.close();
            }

            m_logger.logError(
                PACKAGE,
                CLASS,
                "channelConnect",
                "Failed connection to " + m_serverAddress);
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.COMMUNICATION_ERROR.name(),
                e);
        }
    }

    /**
     * Attempts to close all connections and sockets in use by this dispatcher.
     */
    private void doCleanup()
    {
        try
        {
            LogUtilities.logTrace("Cleaning up dispatcher", m_logger);

            while (!m_unusedChannels.isEmpty())
            {
                RazorChannel channel = m_unusedChannels.poll();
                channel.close();
            }

            // Anybody queued needs to notified so they don't wait forever about their
            // pending requests (which will now not ever get a response).
            for (List<Request> requests : m_queuedRequesterMap.values())
            {
                for (Request request : requests)
                {
                    request.getResponseListener().handleServerConnectionLost(
                        request.getId());
                }
            }

            m_requesterQueue.clear();
            m_queuedRequesterMap.clear();

            for (RazorChannel channel : m_usedChannelMap.values())
            {
                channel.close();
            }

            m_usedChannelMap.clear();

            for (DispatcherMessage message : m_messageQueue)
            {
                message.close();
            }

            if (null != m_cloningChannel)
            {
                try
                {
                    m_cloningChannel.close();
                }
                catch (IOException e)
                {
                    LogUtilities.logInfo(e, m_logger);
                }

                m_cloningChannel = null;
            }

            if (null != m_outOfBandSocket)
            {
                m_outOfBandSocket.close();
            }

            closeSelector();
        }
        finally
        {
            setState(DispatcherState.STOPPED);
        }
    }

    /**
     * Internal method that creates a request and adds it to the m_messageQueue. This
     * method is called by queueRequest to enqueue a Request instance.
     *
     * @param artifact The listener to notify of responses, or null to use the request's
     *     response queue.
     * @param requester The object issuing the request.
     * @param requestId The Razor identifier if/that cancellation is desired.
     * @param opCode Razor request type single byte sent on the wire.
     * @param body The request payload, may be null.
     * @param cancelDeadline timeout in millseconds (zero disables) after which a
     *      cancellation may be initiated.
     * @param waitForResponse  true if the protocol expects a response to the request.
     * @return The response queue of the request.
     * @throws ErrorException   if unable to queue the request.
     */
    private ResponseQueue doQueueRequest(
        IResponseListener artifact,
        Object requester,
        long requestId,
        Razor.OpCode opCode,
        ResizableByteBuffer body,
        long cancelDeadline,
        boolean waitForResponse)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        if (DispatcherState.RUNNING == getState())
        {
            ByteBuffer buffer = null;
            if (null != body)
            {
                buffer = body.getBuffer();
            }

            Request request =
                new Request(
                    m_logger,
                    this,
                    requestId,
                    requester,
                    opCode,
                    buffer,
                    cancelDeadline,
                    waitForResponse);

            synchronized (m_lock)
            {
                if (DispatcherState.RUNNING == getState())
                {
                    if (null == artifact)
                    {
                        request.registerResponseListener(
                            new DoneObserver(request.getResponseQueue()));
                    }
                    else
                    {
                        request.registerResponseListener(new DoneObserver(artifact));
                    }

                    m_messageQueue.add(new QueueRequestMessage(request));
                    m_selector.wakeup();
                    return request.getResponseQueue();
                }
            }
        }

        LogUtilities.logError(
            "Attempt to queue a request on a stopped dispatcher.",
            m_logger);
        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INTERNAL_ERROR.name());
    }

    /**
     * Handle the given state for a given channel including appropriate logging and
     * modifications to the SelectionKey.
     * 
     * @param state     The return value from the socket IO operation.
     * @param key       The key whose socket IO was performed.
     * @param com       The channel on which the IO was performed.
     * @param operation The operation for log converage
     * @return {@code true} if this is not a fatal condition, otherwise {@code false}.
     */
    private boolean handleState(
        RazorChannel.ChannelState state,
        SelectionKey key,
        RazorChannel com,
        String operation)
    {
        if (LogUtilities.shouldLogLevel(LogLevel.TRACE, m_logger))
        {
            m_logger.logTrace(
                PACKAGE,
                CLASS,
                "handleState",
                String.format(
                    "%s on channel %d returned %s",
                    operation,
                    com.getUniqueID(),
                    state.toString()));
        }

        boolean success = true;

        switch (state)
        {
        case BLOCKING:
            // PASS
            break;

        case DEAD:
            setState(DispatcherState.STOPPING);
            success = false;
            break;

        case WANT_WRITE:
            // Set the bit indicating that we want the O.S. to track our readiness to
            // execute the operation...
            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
            break;

        case WANT_READ:
            // Set the bit indicating that we want the O.S. to track our readiness to
            // execute the operation...
            key.interestOps(key.interestOps() | SelectionKey.OP_READ);
            break;

        case WANT_READ_WRITE:
            // Set the bit indicating that we want the O.S. to track our readiness to
            // execute the operation...
            key.interestOps(
                key.interestOps() | SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            break;

        default:
            throw new RuntimeException("Invalid state " + state);
        }

        return success;
    }

    /**
     * Get the timeout to be passed to Selector.select.
     *
     * @return The time until the next cancel deadline, the heartbeat timeout if there is
     *      none, or 0 if no channel is in use.
     */
    private long getMinSelectTimeout()
    {
        long timeout;

        if (m_usedChannelMap.isEmpty())
        {
            // If nobody is using the channels, then we don't need to send a periodic
            // 'I'm alive' message
            assert m_cancelHeap.isEmpty() && m_cancelMap.isEmpty();
            timeout = 0;
        }
        else if (!m_cancelHeap.isEmpty()
            && 0l != m_cancelHeap.peek().getCancelDeadline())
        {
            timeout = m_cancelHeap.peek().getCancelDeadline()
                - System.currentTimeMillis();

            if (0 >= timeout)
            {
                // The 0 timeout is a flag to select to block indefinitely.
                timeout = 1;
            }
        }
        else
        {
            timeout = TEST_MESSAGE_TIMEOUT;
        }

        return timeout;
    }

    /**
     * Get the current state of the dispatcher.
     * @return the current state of the Dispatcher.
     */
    private DispatcherState getState()
    {
        synchronized (m_lock)
        {
            return m_state;
        }
    }

    /**
     * Update the current dispatcher state.
     * @param state the new state of the Dispatcher.
     */
    private void setState(DispatcherState state)
    {
        synchronized (m_lock)
        {
            if (m_state != state)
            {
                m_state = state;
                m_lock.notifyAll();
            }
        }

        LogUtilities.logTrace("The Dispatcher state: " + state.toString(), m_logger);
    }

    /**
     * Process any messages sent from the calling thread.
     * @return {@code true} if messages were processed, otherwise {@code false}.
     */
    private boolean processMessages()
    {
        DispatcherMessage msg = null;
        boolean foundOne = false;

        // The ConcurrentLinkedQueue is safe to poll while other threads add messages.
        msg = m_messageQueue.poll();
        while (null != msg)
        {
            foundOne = true;

            // Execute whatever action the message calls for.
            msg.executeMessage();

            // Fetch the next message.
            msg = m_messageQueue.poll();
        }

        return foundOne;
    }

    /**
     * Search the m_cancelHeap for UDP eligible requests and cancel them.
     * @throws IOException if unable to actually send the udp packet.
     * @throws ErrorException If unable to sign/encrypt the message.
     */
    private void processCancels()
        throws IOException, ErrorException
    {
        if (m_cancelHeap.isEmpty())
        {
            return;
        }

        int maxCancelCount = 100;
        final int cancelTimeoutMs = 1000;

        // Obtain the in-context keys/tokens.
        boolean hasConnection = false;
        byte[] signKey = null;
        byte[] encryptKey = null;
        byte[] clientToken = null;
        byte[] workerToken = null;
        synchronized (m_lock)
        {
            hasConnection = null != m_encryptKey
                && null != m_signKey
                && null != m_clientToken;

            clientToken = m_clientToken;
            workerToken = m_workerToken;
            encryptKey = m_encryptKey;
            signKey = m_signKey;
        }

        if (!hasConnection)
        {
            // Cancels can only be sent once logged in.
            return;
        }

        long now = System.currentTimeMillis();
        List<Request> requests = new ArrayList<>(m_cancelHeap.size());
 
        while (!m_cancelHeap.isEmpty())
        {
            long dt = m_cancelHeap.peek().getCancelDeadline();

            if (0 == dt || now < dt)
            {
                // We removed all of the heap entries that have expired and this one has
                // not expired.
                break;
            }

            // Requests that are no longer live are timed out rather than cancelled.
            Request request = m_cancelHeap.poll();
            if (!request.isLive())
            {
                request.markTimedOut();
                m_cancelMap.remove(request.getId());
                continue;
            }
            requests.add(request);
        }

        // One buffer is reused for all of the cancel batches.
        ResizableByteBuffer buffer = new ResizableByteBuffer();
        while (!requests.isEmpty())
        {
            List<Request> posted = requests.subList(
                0,
                Math.min(maxCancelCount, requests.size()));
                
            List<Long> reqIdSet = new ArrayList<>(posted.size());
            for (Request request : posted)
            {
                reqIdSet.add(request.getId());
            }
            
            buffer.clear();
            m_tools.get().getProtocol().writeCancelMessage(
                buffer,
                workerToken,
                clientToken,
                reqIdSet,
                encryptKey,
                signKey);
            
            buffer.flip();

            DatagramPacket packet = new DatagramPacket(
                buffer.getBuffer().array(),
                buffer.limit(),
                m_serverAddress.getAddress(),
                m_serverAddress.getPort());
            m_outOfBandSocket.send(packet);

            // The cancel has been sent, so put them back on the heap so that they are
            // cancelled again later if they are still alive.
            for (Request request : posted)
            {
                request.updateCancelDeadline(
                    System.currentTimeMillis() + cancelTimeoutMs);
                m_cancelHeap.add(request);
            }

            posted.clear();
        }
    }

    /**
     * Message class which contains a request to be sent.
     */
    private interface DispatcherMessage
    {
        /**
         * Process whatever this class represents.
         */
        public void executeMessage();

        /**
         * Release all associated resources in the event it will not get processed.
         */
        void close();
    }

    /**
     * Message which indicates a request needs to be sent.
     */
    private class QueueRequestMessage
    implements DispatcherMessage
    {
        /**
         * The request which is to be served.
         */
        private final Request m_request;

        /**
         * Message which indicates a request needs to be sent out.
         *
         * @param request The request which is to be processed.
         */
        public QueueRequestMessage(Request request)
        {
            m_request = request;
        }

        @Override
        public void executeMessage()
        {
            // Register the request for cancellation (except heartbeats).
            if (m_request.getOpCode() != Razor.OpCode.TEST)
            {
                m_cancelHeap.add(m_request);
                m_cancelMap.put(m_request.getId(), m_request);
            }

            Object requester = m_request.getRequester();
            // Put on existing connection, or queue it up to be put on a new one
            if (m_usedChannelMap.containsKey(requester))
            {
                RazorChannel channel = m_usedChannelMap.get(requester);
                channel.queueRequest(m_request);

                // Hook up this channel to the Selector to pipe new request.
                SelectionKey key = channel.getSocketChannel().keyFor(m_selector);
                key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
            }
            else
            {
                if (!m_queuedRequesterMap.containsKey(requester))
                {
                    m_requesterQueue.add(requester);
                    m_queuedRequesterMap.put(requester, new ArrayList<Request>());
                }

                m_queuedRequesterMap.get(requester).add(m_request);
            }
        }

        @Override
        public void close()
        {
            m_request.close();
        }
    }

    /**
     * Message which indicates a request is to be stopped.
     */
    private class StopMessage
    implements DispatcherMessage
    {
        /**
         * The request which is to be stopped.
         */
        private final Request m_request;

        /**
         * Message which indicates a request is to be stopped.
         *
         * @param request The request which is to be stopped.
         */
        public StopMessage(Request request)
        {
            m_request = request;
        }

        @Override
        public void executeMessage()
        {
            // Obtain the in-context keys/tokens.
            boolean hasConnection = false;
            byte[] signKey = null;
            byte[] encryptKey = null;
            byte[] clientToken = null;
            byte[] workerToken = null;

            synchronized (m_lock)
            {
                hasConnection = null != m_encryptKey
                    && null != m_signKey
                    && null != m_clientToken;

                clientToken = m_clientToken;
                workerToken = m_workerToken;
                encryptKey = m_encryptKey;
                signKey = m_signKey;
            }

            if (!hasConnection)
            {
                // Stop messages can only be sent once logged in.
                return;
            }

            ResizableByteBuffer buffer = new ResizableByteBuffer();
            try
            {
                m_tools.get().getProtocol().writeStopMessage(
                    buffer,
                    workerToken,
                    clientToken,
                    Collections.singletonList(m_request.getId()),
                    encryptKey,
                    signKey);
                buffer.flip();

                DatagramPacket packet = new DatagramPacket(
                    buffer.getBuffer().array(),
                    buffer.limit(),
                    m_serverAddress.getAddress(),
                    m_serverAddress.getPort());
                m_outOfBandSocket.send(packet);
            }
            catch (Exception e)
            {
                LogUtilities.logDebug(e, m_logger);
            }
        }

        @Override
        public void close()
        {
        }
    }

    /**
     * Message which indicates whether the listeners of a request are satisfied.
     */
    private class RequestStateMessage
    implements DispatcherMessage
    {
        /**
         * The requester whose channel to take action on.
         */
        private final Object m_requester;

        /**
         * The request whose state changed.
         */
        private final long m_requestId;

        /**
         * The new state of the given request.
         */
        private final boolean m_isQueueSatisfied;

        /**
         * Message which indicates a change of the state of a request.
         */
        public RequestStateMessage(
            Object requester,
            long requestId,
            boolean isQueueSatisfied)
        {
            m_requester = requester;
            m_requestId = requestId;
            m_isQueueSatisfied = isQueueSatisfied;
        }

        @Override
        public void executeMessage()
        {
            RazorChannel channel = m_usedChannelMap.get(m_requester);
            if (null == channel)
            {
                LogUtilities.logTrace(
                    String.format(
                        "Channel=NULL m_isQueueSatisfied=%b",
                        m_isQueueSatisfied),
                    m_logger);
            }
            else
            {
                LogUtilities.logTrace(
                    String.format(
                        "Channel=%d m_isQueueSatisfied=%b",
                        channel.getUniqueID(),
                        m_isQueueSatisfied),
                    m_logger);

                if (channel.setReadBlock(m_requestId, m_isQueueSatisfied))
                {
                    // Resume reading on this channel.
                    SelectionKey key = channel.getSocketChannel().keyFor(m_selector);
                    key.interestOps(key.interestOps() | SelectionKey.OP_READ);
                }
            }
        }

        @Override
        public void close()
        {
        }
    }

    /**
     * Message which indicates which single request needs to be cancelled.
     */
    private class CancelOneMessage
    implements DispatcherMessage
    {
        /**
         * The requester to cancel.
         */
        private final Object m_requester;

        /**
         * The request to be cancelled.
         */
        private final long m_requestId;

        /**
         * Message which indicates which single request needs to be cancelled.
         */
        public CancelOneMessage(Object requester, long requestId)
        {
            m_requester = requester;
            m_requestId = requestId;
        }

        @Override
        public void executeMessage()
        {
            RazorChannel channel = m_usedChannelMap.get(m_requester);
            if (null != channel)
            {
                if (channel.cancel(m_requestId))
                {
                    Request request = m_cancelMap.get(m_requestId);
                    boolean result = m_cancelHeap.remove(request);
                    assert result;

                    request.updateCancelDeadline(System.currentTimeMillis());
                    m_cancelHeap.add(request);
                }
            }
            else if (null != m_queuedRequesterMap.get(m_requester))
            {
                for (Request request : m_queuedRequesterMap.get(m_requester))
                {
                    if (request.getId() == m_requestId)
                    {
                        request.markCancelled();
                    }
                }
            }
        }

        @Override
        public void close()
        {
        }
    }

    /**
     * Message which indicates what requests need to be cancelled.
     */
    private class CancelAllMessage
    implements DispatcherMessage
    {
        /**
         * The requester to cancel all from.
         */
        private final Object m_requester;

        /**
         * Message which indicates which all requests need to be cancelled.
         */
        public CancelAllMessage(Object requester)
        {
            m_requester = requester;
        }

        @Override
        public void executeMessage()
        {
            RazorChannel channel = m_usedChannelMap.get(m_requester);
            if (null != channel)
            {
                for (Long requestId : channel.cancelAll())
                {
                    Request request = m_cancelMap.get(requestId);
                    boolean result = m_cancelHeap.remove(request);
                    assert result;
                    request.updateCancelDeadline(System.currentTimeMillis());
                    m_cancelHeap.add(request);
                }
            }
            else if (null != m_queuedRequesterMap.get(m_requester))
            {
                for (Request request : m_queuedRequesterMap.get(m_requester))
                {
                    request.markCancelled();
                }
            }
        }

        @Override
        public void close()
        {
        }
    }

    /**
     * Listener wrapper that removes a finished request from the cancel schedule.
     */
    class DoneObserver
    implements IResponseListener
    {
        /**
         * The instance to be notified of Razor response messages.
         */
        private final IResponseListener m_wrapped;

        /**
         * DoneObserver to pass all events along.
         *
         * @param wrapped the instance to be notified of Razor messages.
         */
        public DoneObserver(IResponseListener wrapped)
        {
            m_wrapped = wrapped;
        }

        @Override
        public void handleDone(Message response)
            throws ErrorException
        {
            Request request = m_cancelMap.remove(response.m_requestId);
            m_cancelHeap.remove(request);
            m_wrapped.handleDone(response);
        }

        @Override
        public void handleResponse(Message response) throws ErrorException
        {
            m_wrapped.handleResponse(response);
        }

        @Override
        public void handleRequestFullySentToServer(long requestId)
            throws ErrorException
        {
            m_wrapped.handleRequestFullySentToServer(requestId);
        }

        @Override
        public void handleServerConnectionLost(long requestId)
        {
            m_wrapped.handleServerConnectionLost(requestId);
        }
    }

    /**
     * The state of the dispatcher.
     */
    private enum DispatcherState
    {
        STARTING,
        RUNNING,
        STOPPING,
        STOPPED
    }

    /**
     * Class to provide access to the worker token.
     */
    class WorkerToken
    {
        public byte[] get()
        {
            synchronized (m_lock)
            {
                return m_workerToken;
            }
        }

        public int size()
        {
            return TOKEN_SIZE;
        }
    }
}
