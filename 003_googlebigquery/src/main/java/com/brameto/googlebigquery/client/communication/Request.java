package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * An interface to a piece of work offered by a Consumer and fulfilled by a
 * ServerConnection.
 */
public final class Request
{
    private final ILogger m_logger;
    /**
     * The OpCode of the message that is used to make the RPC request to the
     * Server.
     */
    private final Razor.OpCode m_code;

    /** The ID for the request. */
    private final long m_id;

    /** The object responsible for creating both requests and ResponseQueue instances. */
    private final Object m_requester;

    /**
     * Indicates whether or not batch cancel should be used to cancel this
     * request. If false, single cancel will be used.
     */
    private final boolean m_canBatchCancel;

    /**
     * The ResponseQueue for this Request instance. Data from the Server needs
     * to be added to this and retrieved by the appropriate response
     * destination.
     */
    private final ResponseQueue m_responseQueue;

    /** A logical response processor. */
    private IResponseListener m_responseListener;

    /** The deadline for cancellation. */
    private long m_deadline;

    /** True if a cancellation has been issued for this request. */
    private boolean m_isCancelled;

    /** True if this Request instance has been stopped by a ServerConnection. */
    private boolean m_isStopped;

    /**
     * True if this Request instance has been added to its ServerConnections
     * map.
     */
    private boolean m_isLive;

    /** The buffered message body of a Request to be sent to the Server. May be empty. */
    private ByteBuffer m_data;

    /**
     * Constructs a new Request.
     *
     * @param logger
     *        An ILogger for logging.
     * @param responseListener
     *        The ResponseListener of this Request.
     * @param id
     *        The Request's id.
     * @param owner
     *        The requester of this Request.
     * @param code
     *        The OpCode value of this Request.
     * @param buffer
     *        The Request's message body.
     * @param cancelDeadlineSeconds
     *        The time to wait before sending a cancel for this Request.
     * @param cancelFlag
     *        If true, allow using batch cancel to cancel request. If false
     *        cancel must use single cancel.
     */
    public Request(ILogger logger,
                   final IRequestStateListener responseListener,
                   final long id,
                   final Object owner,
                   final Razor.OpCode code,
                   ByteBuffer buffer,
                   long cancelDeadlineSeconds,
                   final boolean cancelFlag)
    {
        m_logger = logger;
        m_id = id;
        m_code = code;
        m_data = buffer;
        m_canBatchCancel = cancelFlag;

        // Save off the creating instance reference. This is used for
        // creating a ResponseQueue.
        m_requester = owner;
        m_isCancelled = false;
        m_isStopped = false;
        m_isLive = false;

        // Tell the initial response listener (a queue) to handle streaming
        // returns. The specific requester will override this, if desired.
        m_responseQueue = new ResponseQueue(m_logger, m_id, responseListener, m_requester);
        m_responseListener = m_responseQueue;

        // A deadline of 0 means no cancel deadline. For example, 30 seconds gives a deadline of
        // now plus 30000 ms since the Epoch.
        if (cancelDeadlineSeconds > 0)
        {
            // Use milliseconds to determine the expiration of the cancel
            // trigger.
            m_deadline = System.currentTimeMillis() + (cancelDeadlineSeconds * 1000);
        }
        else
        {
            m_deadline = 0;
        }
    }

    public ILogger getlogger()
    {
        return m_logger;
    }

    public boolean canBatchCancel()
    {
        return m_canBatchCancel;
    }

    /** @return The response listener to be used for accepting new data. */
    public IResponseListener getResponseListener()
    {
        return m_responseListener;
    }

    /** @return The queue for storing and retrieving response data. */
    public ResponseQueue getResponseQueue()
    {
        return m_responseQueue;
    }

    /** @return the time at which this Request should be cancelled. */
    public long getCancelDeadline()
    {
        return m_deadline;
    }

    /** @return the id of the Request. */
    public long getId()
    {
        return m_id;
    }

    /** @return The user entity that instantiated this Request. */
    public Object getRequester()
    {
        return m_requester;
    }

    /** @return The request body of this request. */
    public ByteBuffer getRequestBody()
    {
        return m_data;
    }

    /** @return The OpCode for this request. */
    public Razor.OpCode getOpCode()
    {
        return m_code;
    }

    /**
     * Used to determine if a Request instance has been cancelled by the
     * requesting instance.
     *
     * @return True if a cancellation has been made.
     */
    public boolean isCancelled()
    {
        return m_isCancelled;
    }

    /**
     * @return True if this request has been listed as in-service by a
     *         ServerConnection instance.
     */
    public boolean isLive()
    {
        return m_isLive;
    }

    /** @return True if the request has been stopped. */
    public boolean isStopped()
    {
        return m_isStopped;
    }

    /**
     * Marks the Request as cancelled so the async stream can drain data and
     * resources needed for the request.
     */
    public void markCancelled()
    {
        // Must not be called once the Request is live.
        assert !m_isLive;

        // The queue learns the reason before the flag is set, so a reader that sees isCancelled
        // can tell why.
        m_responseQueue.setExceptionType(ResponseQueue.ExceptionType.CANCELLED);
        m_isCancelled = true;
    }

    /** Marks this Request as stopped. */
    public void markStopped()
    {
        // Unlike markCancelled and markTimedOut, this makes no check on the live state.
        m_isStopped = true;
    }

    /**
     * Marks the Request as timed out.
     */
    public void markTimedOut()
    {
        // Must not be called once the Request is live.
        assert !m_isLive;

        // Mark a timeout as synonymous with a cancellation.
        m_responseQueue.setExceptionType(ResponseQueue.ExceptionType.TIMEOUT);
        // A timeout also makes isCancelled return true. Only the queue's exception type tells it
        // apart from a cancel.
        m_isCancelled = true;
    }

    /**
     * Passes the message up to the response listener to handle.
     *
     * @param message The message containing the server response.
     * @throws ErrorException Thrown if there's an issue processing the message
     */
    public void postResponse(Message message) throws ErrorException
    {
        if (Razor.OpCode.DONE == message.m_opCode)
        {
            // Only DONE goes to handleDone. Every other opcode goes to handleResponse.
            m_responseListener.handleDone(message);
        }
        else
        {
            m_responseListener.handleResponse(message);
        }
    }

    /**
     * Replaces the current response handler with a specific handler. Throws a
     * NullPointerException if the given handler is null.
     *
     * @param responseListener
     *        A {@code ResponseListener} to register.
     */
    public void registerResponseListener(final IResponseListener responseListener)
    {
        // A null listener throws NullPointerException and leaves the current listener in place.
        m_responseListener = java.util.Objects.requireNonNull(responseListener);
    }

    /** Prepares the Request instance for active processing. */
    public void setLive()
    {
        // Nothing clears this flag, so markCancelled and markTimedOut fail their assertions once
        // it is set.
        m_isLive = true;
    }

    /**
     * Updates the cancel deadline for this Request.
     *
     * @param deadline The milliseconds since the Epoch for the deadline.
     */
    public void updateCancelDeadline(long deadline)
    {
        // Unlike the constructor's seconds, this takes an absolute time in milliseconds since the
        // Epoch.
        m_deadline = deadline;
    }

    /**
     * Called by ServerConnection when registered Requests need to be informed
     * that no more data will be provided.
     */
    public void close()
    {
        // This sets neither the stopped nor the cancelled flag. Only the queue's exception type
        // changes.
        m_responseQueue.setExceptionType(ResponseQueue.ExceptionType.COMMLINK);
    }

    /**
     * Called by ServerConnection when it has sent the entirety of the request
     * to the server.
     *
     * @throws ErrorException Thrown if the response listener fails to handle
     *                        the fully sent request.
     */
    public void onFullySentToServer() throws ErrorException
    {
        // If the listener throws, the body is kept. After a normal return, getRequestBody returns
        // null.
        m_responseListener.handleRequestFullySentToServer(m_id);

        // this allows the buffer to be GC'd
        m_data = null;
    }
}
