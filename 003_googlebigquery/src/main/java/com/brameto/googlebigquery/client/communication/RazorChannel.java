package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.support.ArgValidator;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogLevel;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.channels.AbstractSocketChannel;
import com.brameto.googlebigquery.support.channels.HostNameValidator;
import com.brameto.googlebigquery.support.channels.ISocketChannelReadCallback;
import com.brameto.googlebigquery.support.channels.PlainSocketChannel;
import com.brameto.googlebigquery.support.channels.TLSSocketChannel;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Channel used by the connection to talk to the Razor server.
 */
final class RazorChannel implements ISocketChannelReadCallback
{
    /** The Constant PACKAGE. */
    private final static String PACKAGE = RazorChannel.class.getPackage().toString();
    
    /** The Constant CLASS. */
    private final static String CLASS = "RazorChannel";

    /**
     * Default body buffer size. Larger messages get a buffer sized to their byte count through
     * allow().
     */
    private static final int BUFF_CAPACITY = 1024;
    
    /**
     * Initial number of gather-write slots, grown by allocateWriteBuffers to twice the queue size
     * when needed.
     */
    private static final int WRITEBUFFER_DEFAULT = 5;

    private final Queue<Request> m_requestQueue = new ArrayDeque<Request>();
    /**
     * Holds only non-TEST requests, and each entry is removed when its DONE message is read.
     */
    private final Map<Long, Request> m_reqIdMap = new HashMap<Long, Request>();
    private final ServerConnection.RequestIdGenerator m_reqIdGenerator;

    private AbstractSocketChannel m_channelWrapper;
    private Object m_requester;
    private final IRequestStateListener m_requestStateListener;
    // Buffers to use for writing messages. The contents get sent gather-style.
    private ByteBuffer[] m_currentWriteBuffers = new ByteBuffer[WRITEBUFFER_DEFAULT];
    private int m_currWriteBuffersLen = 0;
    private ByteBuffer m_readBuff = ByteBuffer.allocate(BUFF_CAPACITY);
    /**
     * Accumulates the 12 header bytes across reads until the header is complete.
     */
    private final ByteBuffer m_readMessageHeader = ByteBuffer.wrap(
            new byte[Razor.HEADER_LENGTH]);
    private final MessageHeader m_readMsgHeader = new MessageHeader();
    /**
     * True from the moment a header is parsed until its body has been fully read.
     */
    private boolean m_readHeaderValid = false;
    private ProtocolTools m_tools;
    private ResponseQueue m_cloneResponse = null;
    private ICloneObserver m_cloneObserver = null;
    private ResponseQueue m_sslResponse;
    private final SSLInfo m_sslOptions;
    private SSLRequestState m_sslState = SSLRequestState.SSL_REQUEST_NOT_SENT;
    private final long m_loginTimeout;

    private boolean m_tokenSent = false;
    private final Dispatcher.WorkerToken m_token;
    private ResizableByteBuffer m_tokenBuff;
    
    /** Listener for warnings. */
    private final IWarningListener m_listener;
    
    /** The logger. */
    private final ILogger m_logger;

    /** The request object associated to the request that blocks read. */
    private Request m_requestToBlock = null;

    /** Header bytes of the SSL request that still has to be written. */
    private ByteBuffer m_sslRequest = null;
    
    /** The unique ID. */
    private final int m_uniqueID;

    /** True, once this channel has been closed. */
    private boolean m_isClosed = false;

    /**
     * When sending requests from the write buffers, this map associates
     * the last buffer of each request with the request. It allows us to notify
     * the requests once their whole buffers have been written.
     */
    private final IdentityHashMap<ByteBuffer, Request> m_lastBufferForReqMap = new IdentityHashMap<ByteBuffer, Request>();

    /**
     * Possible states of the SSL request.
     */
    private static enum SSLRequestState
    {
        /**
         * Reached when SSL is disabled or once the SSL response has been handled.
         */
        SSL_DONE,
        SSL_REQUEST_NOT_SENT,
        /**
         * The SSL request has been fully written. Writes are held until its response arrives.
         */
        SSL_RESPONSE_NOT_RECEIVED
    }

    /**
     * Possible states of the channel.
     */
    public static enum ChannelState {
        WANT_WRITE,
        WANT_READ,
        WANT_READ_WRITE,
        BLOCKING,
        DEAD
    }

    /**
     * Instantiates a new razor channel.
     *
     * @param requestStateListener the request state listener
     * @param requester the requester
     * @param reqIdGenerator the request id generator
     * @param sslOptions SSL options
     * @param loginTimeout the login timeout
     * @param listener the listener for callbacks (warning)
     * @param logger the log (should be connection-specific)
     * @param tools the protocol tools
     * @param token the worker token sent first on the channel
     * @throws ErrorException thrown on failure
     */
    public RazorChannel(IRequestStateListener requestStateListener, Object requester,
        ServerConnection.RequestIdGenerator reqIdGenerator, SSLInfo sslOptions, long loginTimeout, IWarningListener listener,
        ILogger logger, ProtocolTools tools, Dispatcher.WorkerToken token) throws ErrorException
    {
        m_requestStateListener = requestStateListener;
        m_requester = requester;
        m_reqIdGenerator = reqIdGenerator;
        m_sslOptions = sslOptions;
        m_loginTimeout = loginTimeout;
        m_listener = listener;
        m_logger = logger; // Always instantiate RazorChannels with connection-specific loggers
        m_readBuff.order(ByteOrder.LITTLE_ENDIAN);
        m_readMessageHeader.order(ByteOrder.LITTLE_ENDIAN);
        m_tools = tools;
        m_token = token;
        m_uniqueID = HANDLE_GENERATOR.Allocate();
        assert 0 != m_uniqueID;	// It wouldn't be a handle, otherwise
        if (LogUtilities.shouldLogLevel(LogLevel.DEBUG, logger))
        {
            logger.logDebug(PACKAGE, CLASS, "<init>", "Created channel " + m_uniqueID);
        }
    }

    /**
     * Returns the given ByteBuffer, or a newly allocated one
    * if necessary, so that the capacity of the returned
    * buffer is at least capacity.  Argument 
    * buffer should have position of 0.
     *
     * @param buffer Buffer to check.
     * @param capacity Desired capacity.
     * @return Buffer, possibly newly allocated.
     */
    private static ByteBuffer allow(ByteBuffer buffer, int capacity)
    {
        // The contents are not copied into a new buffer, so only an empty buffer may be passed.
        assert 0 == buffer.position();
        if (buffer.capacity() >= capacity)
        {
            return buffer;
        }
        else
        {
            ByteBuffer newBuf = ByteBuffer.allocate(capacity);
            // Matches the little-endian order set on m_readBuff in the constructor.
            newBuf.order(ByteOrder.LITTLE_ENDIAN);
            return newBuf;
        }
    }

    /**
     * Build the 12-byte header buffer that is sent to the server before
     * the message body.
     *
     * @param req the request
     * @param buf the header buffer to fill in
     */
    private static void buildHeaderBuffer(final Request req, final ResizableByteBuffer buf)
    {
        // The header is three 4-byte fields, request ID, opcode and body byte count, 12 bytes in
        // all. For a request with RID 7 and a 100-byte body, it carries 7, the opcode and 100, and
        // 112 bytes go out in total.
        assert Razor.HEADER_LENGTH <= buf.remaining();

        int byteCount = 0;
        if (null != req.getRequestBody())
        {
            // remaining() only reads the body's size and leaves its position, so the body is still
            // whole when it is written.
            byteCount = req.getRequestBody().remaining();
        }
        buf.putUInt32(req.getId())
            .putSInt32(req.getOpCode().getIntValue())
            .putSInt32(byteCount);
        // Flipping makes the header readable from position 0 for the socket write.
        buf.flip();
    }

    /**
     * Cancels request with given request ID, if on this channel.
     * 
     * @param requestID Request ID.
     *
     * @return true, if it was sent to the server and the caller should cancel it there.
     */
    public boolean cancel(long requestID)
    {
      Request request = m_reqIdMap.get(requestID);

        if (null != request)
        {
            // A live request has been handed to the server, so it cannot just be skipped locally
            // and the caller must cancel it there. One that is not live is marked cancelled, and
            // write() skips it when draining the queue.
            if (request.isLive())
            {
                LogUtilities.logDebug(String.format(
                  "Cancelling request %d on channel %d, but it's live.",
                  requestID, m_uniqueID), m_logger);
                return true;
            }

            LogUtilities.logDebug(String.format(
              "Cancelling request %d on channel %d.",
              requestID, m_uniqueID), m_logger);
            request.markCancelled();
        }
        else
        {
            LogUtilities.logDebug(String.format(
              "Cancelling request %d on channel %d, but it's already done.",
              requestID, m_uniqueID), m_logger);
        }
        return false;
    }

    /**
     * Mark all pending batch-cancellable requests as cancelled.
     *
     * @return List of request ID's that need to be fired on the server.
     */
    public List<Long> cancelAll()
    {
      // The queue size is only an initial capacity. The loop walks the outstanding requests in
      // m_reqIdMap.
      List<Long> requests = new ArrayList<Long>(m_requestQueue.size());

      for (Request req : m_reqIdMap.values())
      {
        if (!req.canBatchCancel())
        {
          continue;
        }
        if (req.isLive())
        {
          LogUtilities.logDebug(String.format(
            "Cancelling request %d on channel %d, but it's live.",
            req.getId(), m_uniqueID), m_logger);
          requests.add(req.getId()); // "isLive()" requires cancel be fired to server.
          continue;
        }

        LogUtilities.logDebug(String.format(
          "Cancelling request %d on channel %d.",
          req.getId(), m_uniqueID), m_logger);
        req.markCancelled();
      }

      return requests;
    }

    /**
     * Changes the entity that owns this channel.
     *
     * @param newRequester the new entity
     */
    public void changeRequester(Object newRequester) 
    {
        m_requester = newRequester;
    }

    /**
     * Closes the channel and its requests, and releases its handle.
     */
    public void close()
    {
        if (!m_isClosed)
        {
            if (LogUtilities.shouldLogLevel(LogLevel.TRACE, m_logger))
            {
                LogUtilities.logTrace("Closing channel " + m_uniqueID, m_logger);
            }
            else if (LogUtilities.shouldLogLevel(LogLevel.DEBUG, m_logger))
            {
                LogUtilities.logDebug("Closing channel " + m_uniqueID, m_logger);
            }
            if (null != m_channelWrapper)
            {
                m_channelWrapper.close();
            }
            // Requests are closed after the socket, so none of them can receive further data.
            for (Request req: m_reqIdMap.values())
            {
                req.close();
            }
            // The handle is released once only, guarded by m_isClosed, since a second release
            // fails the assert in Release.
            HANDLE_GENERATOR.Release(m_uniqueID);
            m_isClosed = true;
        }
    }
    
    /**
     * Gets this channel's requester.
     *
     * @return the requester
     */
    public Object getRequester()
    {
        return m_requester;
    }
    
   /**
     * Get the underlying socket channel.
     *
     * @return the socket channel
     */
    public SocketChannel getSocketChannel()
    {
        return m_channelWrapper.getSocketChannel();
    }

  public int getUniqueID()
  {
    return m_uniqueID;
  }
    
    /**
     * Determines if this channel has no further work to do.
     *
     * @return true if freeable; false otherwise
     */
    public boolean isDone()
    {
        // The channel is freeable only after the token has been fully written, the SSL exchange
        // has finished or been skipped, and every tracked request has received DONE.
        if (!m_tokenSent)
        {
            return false;
        }

        if (m_sslState != SSLRequestState.SSL_DONE) 
        {
            return false;
        }
        
        // Check for responses to all the requests
        return m_reqIdMap.isEmpty();
    }

    /**
     * Stops any long running requests in progress on this channel, so we
     * aren't waiting for a request that hasn't even begun processing.
     *
     */
    private void stopLongRunningRequests()
    {
        for (Request req : m_reqIdMap.values())
        {
            switch(req.getOpCode())
            {
                case EXEC:
                case EXEC_V2:
                case EXEC_V3:
                case EXEC_V4:
                case DATA_V2:
                case FETCH:
                case NEXT:
                    req.markStopped();
                    // inform the statement of the request status

                    m_requestStateListener.handleStoppedRequest(req);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds a list of request to the queue that this channel will use to determine
     * what it should be sending to the server. Also adds to the list of requests
     * that this channel is responsible for recording responses for.
     *
     * @param rl list of requests
     */
    public void queueRequest(List<Request> rl)
    {
        boolean isStopChecked = false;
        for (Request req : rl)
        {
            m_requestQueue.add(req);
            // TEST requests are sent but not tracked in m_reqIdMap, so they never hold isDone()
            // false.
            if (Razor.OpCode.TEST != req.getOpCode()) 
            {
                if (!isStopChecked)
                {
                    isStopChecked = true;
                    // Stopping runs before the new request is put in the map, so the new request
                    // is never stopped by it. It runs once per list, before the first tracked
                    // request, so requests from the same list do not stop each other.
                    stopLongRunningRequests();
                }
                m_reqIdMap.put(req.getId(), req);
            }
        }
    }
    
    /**
     * Adds a request to the queue that this channel will use to determine
     * what it should be sending to the server. Also adds to the list of requests
     * that this channel is responsible for recording responses for.
     *
     * @param request the request
     */
    public void queueRequest(Request request)
    {
        m_requestQueue.add(request);

        if (Razor.OpCode.TEST != request.getOpCode())
        {
            stopLongRunningRequests();
            m_reqIdMap.put(request.getId(), request);
        }
    }

    /**
     * Completes a connection previously initiated.
     *
     * @param channel the channel
     * @throws ErrorException thrown if unable to create SSL message
     * @return ChannelState.WANT_READ_WRITE if the connection has completed.
     *         ChannelState.DEAD if the connection has failed
     */
    public ChannelState connect(SocketChannel channel) throws ErrorException
    {
        SocketChannel sc = channel;

        LogUtilities.logDebug("Completing connection on channel " + m_uniqueID, m_logger);

        // finishConnect() is retried until the connection is no longer pending. An IOException
        // reports the channel as DEAD instead of throwing.
        while (sc.isConnectionPending())
        {
            try
            {
                sc.finishConnect();
            }
            catch (IOException e)
            {
                m_logger.logError(PACKAGE, CLASS, "connect",
                    "Failed completing connection on channel " + m_uniqueID + ": " + e.getMessage());
                return ChannelState.DEAD;
            }
        }
        setConnectedChannel(sc);
        return ChannelState.WANT_READ_WRITE;
    }

    /**
     * Starts receiving messages from the server.
     *
     * @param channel the channel
     * @throws ErrorException thrown if unable to create SSL message
     */
    public void setConnectedChannel(SocketChannel channel) throws ErrorException
    {
        assert null == m_channelWrapper;
        // Create a plain wrapper
        setChannelWrapper(new PlainSocketChannel(channel, this, m_logger));

        // The token goes out on the plain socket before the SSL request is built, so it always
        // precedes any SSL exchange.
        sendToken();

        if (Razor.SSLOptions.SSL_DIABLED != m_sslOptions.m_requirement)
        {
            createSSLRequest();
        }
        else
        {
            // With SSL disabled no SSL request exists, and writes move straight on to queued
            // requests.
            m_sslState = SSLRequestState.SSL_DONE;
        }
    }

    /**
     * Reads data from the server.
     *
     * @return the state the channel wants next;
     *         ChannelState.DEAD if reading failed
     * @throws ErrorException thrown on failure
     */
    public ChannelState read() throws ErrorException
    {
        if (shouldBlockRead())
        {
            // Reading is held back while the blocking request is the only outstanding one. If
            // something is waiting to be written, the caller is sent to write instead.
            if (!shouldBlockWrite())
            {
                return ChannelState.WANT_WRITE;
            }

            return ChannelState.BLOCKING;
        }

        try
        {
            m_channelWrapper.read();
        }
        catch (ErrorException e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String stacktrace = sw.toString();

            m_logger.logError(PACKAGE, CLASS, "read", "Error on channel " + m_uniqueID + ": " + stacktrace);
            return ChannelState.DEAD;
        }

        if (shouldBlockWrite())
        {
            return ChannelState.WANT_READ;
        } 

        return ChannelState.WANT_READ_WRITE;
    }

    /**
     * Consumes the bytes read from the socket, assembling message headers and bodies,
     * and posts each complete message to the request it belongs to.
     *
     * @param buffer the buffer to be read
     * @throws ErrorException thrown on failure
     */
    @Override
    public void read(ByteBuffer buffer) throws ErrorException
    {
        while (buffer.hasRemaining())
        {
          // if header not yet valid, read message header
          if (!m_readHeaderValid)
          {
            int tgtPos = Razor.HEADER_LENGTH;
            assert m_readMessageHeader.position() < tgtPos;

            // Copies only what is still missing from the 12-byte header, which may arrive split
            // over several reads. Any bytes after it belong to the body and stay in buffer.
            copyBytes(buffer, m_readMessageHeader, tgtPos - m_readMessageHeader.position());
            if (m_readMessageHeader.position() == tgtPos)
            {
              m_readMessageHeader.flip();
              createReadMsgHeader(m_readMessageHeader);
            }
          }

          // if header is valid, read message data
          if (m_readHeaderValid)
          {
            if (m_readMsgHeader.getByteCount() > 0)
            {
              // allow setting of correct data size.  otherwise, assumes it's bigger
              // than needed
              if (0 == m_readBuff.position())
              {
                m_readBuff = allow(m_readBuff, m_readMsgHeader.getByteCount());
              }
              // The limit is byteCount minus the bytes already held, so bytes of the next message
              // stay in the source buffer.
              copyBytes(buffer, m_readBuff, m_readMsgHeader.getByteCount() - m_readBuff.position());
            }

            // A message with a byte count of 0 reaches this point at once, because m_readBuff is
            // still at position 0.
            if (m_readBuff.position() == m_readMsgHeader.getByteCount())
            {
                Message message = new Message(m_readMsgHeader.getOpCode(), m_readMsgHeader.getRequestId());

                if (LogUtilities.shouldLogLevel(LogLevel.DEBUG, m_logger))
                {
                    LogUtilities.logDebug(String.format(
                        "Received %d byte message with opcode %s and RID %d on channel %d",
                        m_readMsgHeader.getByteCount(),
                        m_readMsgHeader.getOpCode().toString(),
                        m_readMsgHeader.getRequestId(),
                        this.getUniqueID()),
                        m_logger);
                }

                // Hand the filled buffer to the message and start a fresh one
                if (m_readMsgHeader.getByteCount() > 0)
                {
                    ByteBuffer tmpBuf = m_readBuff;
                    tmpBuf.flip();
                    message.attach(new ResizableByteBuffer(tmpBuf));
                    // The filled buffer now belongs to the message, so a fresh buffer in the same
                    // byte order takes its place.
                    m_readBuff = ByteBuffer.allocate(BUFF_CAPACITY).order(ByteOrder.LITTLE_ENDIAN);
                }

                Request req = m_reqIdMap.get(message.m_requestId);
                assert null != req;
                // Using the RID we'll get the correct request!
                req.postResponse(message);
                // Only DONE ends a request. Earlier messages with the same RID are posted to it
                // while it stays in m_reqIdMap.
                if (Razor.OpCode.DONE == message.m_opCode)
                {
                  m_reqIdMap.remove(req.getId());

                  // Dropping the block here lets reads resume once the blocking request is
                  // finished.
                  if (req == m_requestToBlock)
                  {
                    m_requestToBlock = null;
                  }

                  // The SSL and clone exchanges run while no other request is outstanding, so
                  // their DONE is the last entry leaving the map.
                  if (null != m_sslResponse)
                  {
                    assert m_reqIdMap.isEmpty();
                    if (handleSSLResponse())
                    {
                      initSSLChannel();
                    }
                  }
                  else if (null != m_cloneResponse)
                  {
                    assert m_reqIdMap.isEmpty();
                    handleCloneResponse();
                  }
                }
                m_readHeaderValid = false;
            }
          }
        }
        // Every byte has been consumed by the loop above, so the wrapper's buffer is reset for the
        // next read.
        buffer.clear();

        // Requests stopped while this batch was processed are reported once the whole batch has
        // been handled.
        for (Request req : m_reqIdMap.values())
        {
            if (req.isStopped())
            {
                m_requestStateListener.handleStoppedRequest(req);
            }
        }
    }

    /**
     * Sets the queue and observer used to process the clone response coming from the server.
     *
     * @param cloneResponse the clone response queue
     * @param observer the observer
     */
    public void setCloneResponse(ResponseQueue cloneResponse, ICloneObserver observer)
    {
        m_cloneResponse = cloneResponse;
        m_cloneObserver = observer;
    }

    /**
     * Sets the protocol tools used to process the messages coming from the server.
     *
     * @param tools the new protocol tools
     */
    public void setProtocolTools(ProtocolTools tools)
    {
        m_tools = tools;
    }

    /**
     * Writes data to the server.
     *
     * @return the state the channel wants next;
     *         ChannelState.DEAD if writing failed
     */
    public ChannelState write()
    {
        try
        {
            if (!m_tokenSent)
            {
                sendToken();
                // A partial token write keeps the rest in m_tokenBuff, so the next write() call
                // resumes it.
                if (!m_tokenSent)
                {
                    return ChannelState.WANT_READ_WRITE;
                } 
            }

            // Write order on a new channel is fixed: the worker token first, then the SSL request
            // header, then the wait for its response, and only then queued requests.
            if (SSLRequestState.SSL_REQUEST_NOT_SENT == m_sslState)
            {
                m_channelWrapper.write(m_sslRequest);
                if (m_sslRequest.hasRemaining())
                {
                    return ChannelState.WANT_WRITE;
                }

                m_sslRequest = null;
                m_sslState = SSLRequestState.SSL_RESPONSE_NOT_RECEIVED;
                return ChannelState.WANT_READ;
            }
            else if (SSLRequestState.SSL_RESPONSE_NOT_RECEIVED == m_sslState)
            {
                // Nothing is written while the SSL response is outstanding, because that response
                // may switch the socket to TLS. Request bytes sent now would go out in plain text
                // ahead of the handshake.
                return ChannelState.WANT_READ;	// Shouldn't be writing anything now
            }

            // Allocate the buffers used for requests header and body (if applicable) if necessary
            if (0 == m_currWriteBuffersLen)
            {
                if (m_requestQueue.isEmpty())
                {
                    if (shouldBlockRead())
                    {
                        return ChannelState.BLOCKING;
                    }

                    return ChannelState.WANT_READ;
                }

                // Each request needs at most two slots, one for the header and one for the body.
                // The array is replaced without copying, which loses nothing only because this
                // runs when m_currWriteBuffersLen is 0.
                allocateWriteBuffers(m_requestQueue.size() * 2);

                while (!m_requestQueue.isEmpty())
                {
                    Request req = m_requestQueue.poll();
                    if (!req.isCancelled())
                    {
                        req.setLive();

                        // Build the 12-byte header buffer for this request
                        ResizableByteBuffer rbb = new ResizableByteBuffer(Razor.HEADER_LENGTH);
                        buildHeaderBuffer(req, rbb);
                        m_currentWriteBuffers[m_currWriteBuffersLen++] = rbb.getBuffer();

                        // The request body, if any, is written directly to the socket
                        ByteBuffer bb = req.getRequestBody();
                        Request oldReq = null;
                        if (null != bb)
                        {
              m_currentWriteBuffers[m_currWriteBuffersLen++] = bb;
              // The map is keyed by identity because ByteBuffer.equals and hashCode compare
              // remaining contents, so two requests whose bodies hold the same bytes would collide
              // in an ordinary HashMap. Only the last buffer of a request is mapped, so the
              // request is notified once all of its bytes are out.
              oldReq = m_lastBufferForReqMap.put(bb, req);
                        }
                        else
                        {
              oldReq = m_lastBufferForReqMap.put(rbb.getBuffer(), req);
                        }
                        // Shouldn't have already been sending this request
                        assert null == oldReq;

                        if (LogUtilities.shouldLogLevel(LogLevel.DEBUG, m_logger))
                        {
                            LogUtilities.logDebug(String.format(
                                "Added request with RID %d, OpCode %s (%d bytes) to write buffers on channel %d",
                                req.getId(),
                                req.getOpCode().toString(),
                                Razor.HEADER_LENGTH
                                + ((req.getRequestBody() == null) ? 0 : req.getRequestBody().remaining()),
                                m_uniqueID),
                                m_logger);
            }
                    }
                }
            }

            if (m_currWriteBuffersLen > 0)
            {
                m_channelWrapper.write(m_currentWriteBuffers, 0, m_currWriteBuffersLen);
                handleWriteResult();
            }

            if (shouldBlockWrite())
            {
                return ChannelState.WANT_READ;
            } 

            return ChannelState.WANT_READ_WRITE;
        }
        catch(ErrorException e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String stacktrace = sw.toString();

            m_logger.logError(PACKAGE, CLASS, "write", "Error on channel " + m_uniqueID + ": " + stacktrace);
            return ChannelState.DEAD;
        }
    }

    /**
     * Triggers handling of the result of the most recent write operation.
     */
    private void handleWriteResult() throws ErrorException
    {
        // For each fully-sent buffer, signal the associated request
        int i;
        // A gather write drains buffers in order, so once one buffer still has bytes left, none
        // after it has been touched. The loop stops there, and every buffer before it is fully
        // sent.
        for (i = 0; i < m_currWriteBuffersLen; i++)
        {
            if (m_currentWriteBuffers[i].hasRemaining())
            {
                // This one is not fully sent yet
                break;
            }

            Request req = m_lastBufferForReqMap.remove(m_currentWriteBuffers[i]);
            if (null != req)
            {
                req.onFullySentToServer();
            }
        }

        // i == index of the first non-fully-sent buffer, m_currWriteBuffersLen - i is the number 
    // of unsent buffers
        int numLeft = m_currWriteBuffersLen - i;
        if (numLeft > 0)
        {
            // Compacts the unsent tail to the front. For example, with 5 buffers where the first 3
            // were sent, i is 3 and numLeft is 2: slots 3 and 4 move to 0 and 1, and slots 2 to 4
            // are nulled below.
            System.arraycopy(m_currentWriteBuffers, i, m_currentWriteBuffers, 0, numLeft);
        }
        // Clearing the stale slots drops references to the sent header and body buffers, and
        // leaves only the first m_currWriteBuffersLen entries in use.
        Arrays.fill(m_currentWriteBuffers, numLeft, m_currWriteBuffersLen, null);

        m_currWriteBuffersLen = numLeft;
    }

    /**
     * Sets or clears the request whose response blocks reads on this channel.
     *
     * @return true, if the given request was the blocking one and has been cleared
     */
    public boolean setReadBlock(long rid, boolean yesno)
    {
        Request r = m_reqIdMap.get(rid);

        if (null != r)
        {
            if (yesno)
            {
                m_requestToBlock = r;
            }
            else if (r == m_requestToBlock)
            {
                m_requestToBlock = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Ensures that the size of m_currentWriteBuffers is at least the given size
     *
     * @param s the desired size
     */
    private void allocateWriteBuffers(int s)
    {
        if (m_currentWriteBuffers.length < s)
        {
            m_currentWriteBuffers = new ByteBuffer[s];
        }
    }

    private void sendToken() throws ErrorException
    {
        if (null == m_tokenBuff)
        {
            m_tokenBuff = new ResizableByteBuffer(m_token.size());
            m_tokenBuff.put(m_token.get());
            m_tokenBuff.flip();
        }
        // The token buffer is built once and kept until every byte has been written. It is only
        // marked sent when the write succeeds and nothing remains.
        if (!m_channelWrapper.write(m_tokenBuff.getBuffer()) || m_tokenBuff.hasRemaining())
        {
            return;
        }
        m_tokenSent = true;
        m_tokenBuff = null;
    } 

    /**
     * Copies up to nBytesToMove bytes from the source buffer into the target buffer,
    * starting at their current positions and advancing both.
     *
     * @param src the source buffer
     * @param tgt the target buffer
     * @param nBytesToMove the number of bytes to move
     */
    private void copyBytes(ByteBuffer src, ByteBuffer tgt, int nBytesToMove)
    {
        int n = Math.min(src.remaining(), nBytesToMove);
        assert tgt.capacity() - tgt.position() >= n;
        if (n == src.remaining())
        {
            // If the source holds no more than the bytes wanted, it is put whole, which also
            // advances its position.
            tgt.put(src);
        }
        else
        {
            // A duplicate with a reduced limit copies exactly n bytes. Without it, put() would
            // take all remaining bytes, overflowing the target or stealing the next message's
            // bytes. The duplicate's position is independent, so the source is then advanced by
            // hand.
            ByteBuffer tmp = src.duplicate();
            tmp.limit(tmp.position() + n);
            tgt.put(tmp);
            src.position(src.position() + n);
        }
    }

    /**
     * Creates the "read message header."
     *
     * @param bb the underlying buffer
     * @throws ErrorException thrown on failure
     */
    private void createReadMsgHeader(ByteBuffer bb) throws ErrorException
    {
        m_tools.getSerializer().deserializeMessageHeader(new ResizableByteBuffer(bb), m_readMsgHeader);
        m_readHeaderValid = true;
        // The header buffer was flipped for parsing. Clearing it lets the next header accumulate
        // from position 0.
        m_readMessageHeader.clear();
    }
    
    /**
     * Processes the clone response messages, passing the clone key to the clone observer.
     *
     * @throws ErrorException thrown on failure
     */
    private void handleCloneResponse() throws ErrorException
    {
        boolean done = false;
        while (!done)
        {
            // The loop runs until handleDefaultMessages reports that the response is finished.
            Message message = m_cloneResponse.poll(0L);
            switch(message.m_opCode)
            {
                case CLONE:
                    byte[] key = m_tools.getProtocol().parseCloneResponse(message);
                    m_cloneObserver.setCloneKey(key);
                    break;
                default:
                    done = m_tools.getProtocol().handleDefaultMessages(message, m_listener, true);
                    break;
            }
        }
        // Clearing both fields means a later DONE will not enter the clone branch in read() again.
        m_cloneResponse = null;
        m_cloneObserver = null;
    }

    /**
     * Same as handleCloneResponse(), but for SSL.
     *
     * @return true, if SSL should be used
     * @throws ErrorException thrown on failure
     */
    private boolean handleSSLResponse() throws ErrorException
    {
        boolean done = false;
        ResponseQueue respQ = m_sslResponse;
        boolean isSSL = true;
        while (!done)
        {
            Message message = respQ.poll(0L);

            // An INFO or INFO_V2 message in the SSL response means the server will not use SSL.
            // The remaining messages are still drained so the response completes.
            if (Razor.OpCode.INFO == message.m_opCode || Razor.OpCode.INFO_V2 == message.m_opCode)
            {
                // Diagnostics mean the server won't use SSL
                isSSL = false;
                LogUtilities.logDebug("Received diagnostic(s) for SSL request, not using SSL on channel " + m_uniqueID,
                    m_logger);
            }

            // Fire post-response callback, handle Done
            done = m_tools.getProtocol().handleDefaultMessages(message, m_listener, 
                Razor.SSLOptions.SSL_REQUIRED == m_sslOptions.m_requirement);
        }
        m_sslResponse = null;
        // SSL_DONE is set whether or not SSL is used, so writes of queued requests can start.
        m_sslState = SSLRequestState.SSL_DONE;
        return isSSL;
    }

    /**
     * Sets up SSL so communication with the server can be secured.
     *
     * @throws ErrorException thrown on failure
     */
    private void initSSLChannel() throws ErrorException
    {
        try
        {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            FileInputStream certInput;
            if (m_sslOptions.m_haveTrustStore)
            {
                certInput = null;
                try
                {
                    certInput = new FileInputStream(m_sslOptions.m_trustStorePath);
                    // The trust store file is closed in the finally block even if loading fails.
                    trustStore.load(certInput, m_sslOptions.m_trustStorePass.toCharArray());
                }
                finally
                {
                    if (null != certInput)
                    {
                        certInput.close();
                    }
                }
            }
            else
            {
                // Create an empty one
                trustStore.load(null, null);
            }
            if (!ArgValidator.isNullOrEmpty(m_sslOptions.m_certificatePath))
            {
                certInput = null;
                try
                {
                    certInput = new FileInputStream(m_sslOptions.m_certificatePath);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    Collection<? extends Certificate> trustedCerts = cf.generateCertificates(certInput);
                    
                    // Add all the certificates into the trust store
                    for (Certificate c : trustedCerts)
                    {
                        // Certificates are stored under their subject name. Two certificates with
                        // the same subject share an alias, so the later one replaces the earlier
                        // in the trust store.
                        trustStore.setCertificateEntry(((X509Certificate)c).getSubjectDN().getName(), c);
                    }
                }
                finally
                {
                    if (null != certInput)
                    {
                        certInput.close();
                    }
                }
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(trustStore);

            // get X509 ones
            TrustManager[] tms = tmf.getTrustManagers();
            // wrap them in our own to support the allowExpired option
            for (int i = 0; i < tms.length; ++i)
            {
                // The PKIX factory yields X509 trust managers. Each is wrapped so the allowExpired
                // option takes effect.
                tms[i] = new SCTrustManager((X509TrustManager)tms[i], m_sslOptions.m_allowExpired);
            }

            // Finally, wrap the current socket channel in the SSL channel, giving it our own trust managers
            SocketChannel sc = m_channelWrapper.getSocketChannel();
            setChannelWrapper(new TLSSocketChannel(
                sc, 
                this, 
                ((InetSocketAddress)sc.socket().getRemoteSocketAddress()).getHostString(), 
                sc.socket().getPort(), 
                new HostNameValidator(), 
                !m_sslOptions.m_allowHostMismatch, 
                null, 
                tms, 
                m_logger));
        }
        catch (Exception e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String stacktrace = sw.toString();

            m_logger.logError(PACKAGE, CLASS, "initSSLChannel", "Failed SSL setup on channel " + m_uniqueID + ": " + stacktrace);

            // Any failure while setting up the trust store or the TLS channel surfaces as an SSL
            // setup error, with the cause attached.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.SSL_SETUP_ERR.name(), e);
        }
    }

    /**
     * Prepares the SSL request (required for SSL to be used)
     */
    private void createSSLRequest()
    {
        Request req = new Request(m_logger, null, m_reqIdGenerator.getNextRequestId(),
            this, Razor.OpCode.SSL, null, m_loginTimeout, true);
        m_sslResponse = req.getResponseQueue();
        // The SSL request must be the only tracked request, because its DONE message, seen in
        // read(), triggers the SSL switch.
        assert m_reqIdMap.isEmpty();
        m_reqIdMap.put(req.getId(), req);
        ResizableByteBuffer rbb = new ResizableByteBuffer(Razor.HEADER_LENGTH);
        buildHeaderBuffer(req, rbb);
        // The SSL request has no body, so this header with a byte count of 0 is all that is
        // written for it.
        m_sslRequest = rbb.getBuffer();
        m_sslState = SSLRequestState.SSL_REQUEST_NOT_SENT;
    }

    /**
     * Sets the socket channel wrapper and sets this channel's unique ID into it.
     *
     * @param channelWrapper the channel wrapper
     */
    private void setChannelWrapper(AbstractSocketChannel channelWrapper)
    {
        assert null != channelWrapper;
        m_channelWrapper = channelWrapper;
        m_channelWrapper.setChannelID(Integer.toString(this.m_uniqueID));
    }

    /**
     * Checks if reads are blocked.
     *
     * @return true, if the blocking request is the only pending request
     */
    private boolean shouldBlockRead()
    {
        // Reads block only when the blocking request is the sole outstanding one. Any other
        // tracked request may still need responses.
        return (null != m_requestToBlock) && (1 == m_reqIdMap.size());
    }

    /**
     * Checks if there is nothing to write.
     *
     * @return true, if there aren't any requests in the queue or we're waiting for
     * a response to the SSL request
     */
    private boolean shouldBlockWrite()
    {
        // Nothing is to be written when no buffers are pending and either the queue is empty or
        // the SSL response is still awaited.
        return ((0 == m_currWriteBuffersLen)
                && (m_requestQueue.isEmpty() || (SSLRequestState.SSL_RESPONSE_NOT_RECEIVED == m_sslState)));
    }

    /**
     * "Allocator" class used to generate RazorChannel handles
     */
    private static final HandleGenerator HANDLE_GENERATOR = new HandleGenerator();

    /**
     * Maintains a pool of handles that can be allocated and freed.
     */
    private static final class HandleGenerator
    {
        /** Used to keep track of the currently-live handles*/
        private final Set<Integer> LiveHandles = new HashSet<Integer>();

        /** Next handle to try */
        private int Next = 1;

        /**
         * Get a currently-unused handle.
         * @return The handle.
         */
        public synchronized int Allocate()
        {
            // Handle 0 is never issued, which keeps the assert in the constructor true. Next is
            // not advanced after an allocation, so the next call first collides with the handle
            // just issued and then steps past it. After Integer.MAX_VALUE the int wraps to
            // negative values, and 0 is still skipped.
            while (0 == Next || LiveHandles.contains(Next))
            {
                // A collision. Increment and try again.
                ++Next;
            }
            LiveHandles.add(Next);

            return Next;
        }

        /**
         * Frees a handle so it can be re-used.
         * @param k The handle.
         */
        public synchronized void Release(int k)
        {
            // A release without a matching allocation trips this assert. close() guards against
            // releasing twice through m_isClosed.
            boolean removed = LiveHandles.remove(k);
            assert removed;	// Key should have been there, otherwise a double-free:
        }
    }
}
