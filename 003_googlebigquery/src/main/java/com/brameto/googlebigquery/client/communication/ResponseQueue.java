package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Represents a queue for the responses to a request.
 */
public class ResponseQueue implements IResponseListener
{

    /**
     * Unique block of memory whose address is used as a sentinel value.
     */
    public static final Message SENTINEL_VALUE = new Message(Razor.OpCode.TEST, 0);

    /**
     * Default soft limit, in messages. The state listener is notified relative to this size, so
     * 128 queued responses mark a request as "satisfied".
     */
    private static final int DEFAULT_SOFT_QUEUE_LIMIT = 128;

    /**
     * Predicate that ignores the provided arguments and always returns true.
     */
    public static final Predicate s_trivialPredicate = new Predicate()
    {
        // Accepting every message means poll(long) never gets SENTINEL_VALUE back, which its
        // assertion relies on.
        @Override
        public boolean shouldReturn(
            final Message msg)
        {
            return true;
        }
    };

    /**
     * ArrayDeque is not thread-safe. Every read and write of this queue, and of the flags below,
     * happens while m_lock is held.
     */
    private final Queue<Message> m_queue = new ArrayDeque<Message>();
    private final Lock m_lock = new ReentrantLock();
    /**
     * One condition is shared by pollers and by waitUntilAssociatedRequestSentToServer. Waiters
     * wait for different states, so every change uses signalAll rather than signal.
     */
    private final Condition m_condVar = m_lock.newCondition();
    private IRequestStateListener m_requestStateListener;
    private Object m_requester;
    private final ILogger m_logger;
    private final long m_requestId;

    /**
     * Becomes true only when a DONE message is pushed. After that, push throws and poll returns
     * null once the queue is drained.
     */
    private boolean m_isDone = false;
    /**
     * Nothing here resets this to NONE. Once a reason is set, every later poll throws, even if
     * messages are still queued.
     */
    private ExceptionType m_exceptionType = ExceptionType.NONE;

    private final int m_queueSoftLimit;

    private boolean m_requestWasFullySentToServer = false;

    /**
     * Convenience constructor.
     *
     * @param requestId
     *            RequestId used by the connection to support multiplexing.
     */
    public ResponseQueue(
        final long requestId)
    {
        this(requestId, null, null);
    }

    /**
     * Constructor responsible for setting requestID, listener and requester.
     *
     * @param requestId
     *            RequestId used by the connection to support multiplexing.
     * @param requestStateListener
     *            Listener that will be notified when number of messages in queue goes above or
     *            below the soft limit for the first time. May be null to have no listener.
     * @param requester
     *            The Object that associated with the response queue and the queue state Listener.
     */
    public ResponseQueue(
        final long requestId,
        final IRequestStateListener requestStateListener,
        final Object requester)
    {
        this(null, requestId, requestStateListener, requester);
    }

    /**
     * Constructor responsible for setting the logger and requestID
     *
     * @param logger
     *            Driver logger to log to
     * @param requestId
     *            RequestId used by the connection to support multiplexing.
     */
    public ResponseQueue(
        final ILogger logger,
        final long requestId,
        final IRequestStateListener requestStateListener,
        final Object requester)
    {
        this(logger, requestId, requestStateListener, requester, DEFAULT_SOFT_QUEUE_LIMIT);
    }

    /**
     * Constructor responsible for setting only requestID with custom soft limit.
     *
     * @param requestId
     *            RequestId used by the connection to support multiplexing.
     * @param requestStateListener
     *            Listener that will be notified when number of messages in queue goes above or
     *            below the soft limit for the first time. May be null to have no listener.
     * @param requester
     *            The Object that associated with the response queue and the queue state Listener.
     * @param queueSoftLimit
     *            When the queue size grows above or below this constant for the first time,
     *            the associated queue state listener is notified.
     */
    public ResponseQueue(
        final long requestId,
        final IRequestStateListener requestStateListener,
        final Object requester,
        final int queueSoftLimit)
    {
        this(null, requestId, requestStateListener, requester, queueSoftLimit);
    }

    /**
     * Full-featured constructor.
     *
     * @param logger
     *            Driver logger to log to
     * @param requestId
     *            RequestId used by the connection to support multiplexing.
     * @param requestStateListener
     *            Listener that will be notified when number of messages in queue goes above or
     *            below the soft limit for the first time. May be null to have no listener.
     * @param requester
     *            The Object that associated with the response queue and the queue state Listener.
     * @param queueSoftLimit
     *            When the queue size grows above or below this constant for the first time,
     *            the associated queue state listener is notified.
     */
    public ResponseQueue(
        final ILogger logger,
        final long requestId,
        final IRequestStateListener requestStateListener,
        final Object requester,
        final int queueSoftLimit)
    {
        m_logger = logger;
        m_requestId = requestId;
        m_requestStateListener = requestStateListener;
        m_requester = requester;
        // Checked only when assertions are enabled. With them off, a zero or negative limit is
        // stored as given.
        assert 0 < queueSoftLimit;
        m_queueSoftLimit = queueSoftLimit;
    }

    /**
     * Helper method to throw an exception according to the reason of the communication problem.
     *
     * @param exceptionType
     *            The exception type that indicates why communication was lost.
     *
     * @throws com.brameto.googlebigquery.support.exceptions.ErrorException
     *             Throws a general exception describing the reason the query was cancelled.
     */
    private static void throwException(
        final ExceptionType exceptionType)
        throws ErrorException
    {
        // NONE falls through without throwing when assertions are off. Callers invoke this only
        // after seeing a non-NONE value.
        switch (exceptionType)
        {
            case CANCELLED:
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.EXECUTION_CANCELLED.name());
            case COMMLINK:
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.COMMUNICATION_ERROR.name());
            case TIMEOUT:
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.COMM_MESSAGE_TIMEOUT.name());
            case NONE:
                assert false;
                return;
        }
    }

    /**
     * Gets the request's ID
     *
     * @return the ID of the associated request
     */
    public long getRequestId()
    {
        return m_requestId;
    }

    /**
     * Return the first message in the queue, blocking until one is available.
     * <p/>
     * In the special case where the queue is empty and done, return null rather than waiting on the
     * queue indefinitely.
     *
     * @param timeoutSeconds
     *            When blocking, how many seconds to wait.
     *
     * @return The first received message.
     *         Return null when the queue is empty and no further messages will be queued.
     *
     * @throws com.brameto.googlebigquery.support.exceptions.ErrorException
     *             Throws an exception if the exception type is not NONE. This is true even if the
     *             queue is not empty. The exception type must be NONE in order to pull off the
     *             queue.
     */
    public Message poll(
        final long timeoutSeconds)
        throws ErrorException
    {
        final Message result = poll(timeoutSeconds, s_trivialPredicate);
        assert SENTINEL_VALUE != result : "sentinel value returned when a trivial predicate is used";
        return result;
    }

    /**
     * Version of poll that returns a sentinel value when the predicate does not hold.
     *
     * @param timeoutSeconds
     *            When blocking, how many seconds to wait.
     * @param pred
     *            The predicate to evaluate of the first message in the queue.
     *
     * @return The first message in the queue if the predicate returns true. Otherwise, return
     *         SENTINEL_VALUE. Also, return NULL if the end has reached and the queue is empty.
     *
     * @throws com.brameto.googlebigquery.support.exceptions.ErrorException
     *             Throws an exception if the exception type is not NONE. This is true even if the
     *             queue is not empty. The exception type must be NONE in order to pull off the
     *             queue.
     */
    public Message poll(
        final long timeoutSeconds,
        final Predicate pred)
        throws ErrorException
    {
        m_lock.lock();
        try
        {
            try
            {
                // The loop re-checks after every wake-up, so spurious wake-ups are harmless. It
                // exits once a message arrives, the queue is done, or a failure reason is set.
                while (!m_isDone && m_queue.isEmpty() && ExceptionType.NONE == m_exceptionType)
                {
                    // A timeout of zero or less waits with no limit. Each await gets the full
                    // timeout again, so a wait is bounded per wake-up, not in total.
                    if (0 < timeoutSeconds)
                    {
                        boolean replyReceived = m_condVar.await(timeoutSeconds, TimeUnit.SECONDS);
                        if (false == replyReceived)
                        {
                            // Sets TIMEOUT under the already-held lock, which works because
                            // ReentrantLock is reentrant. The loop then exits on the exception
                            // check.
                            setExceptionType(ExceptionType.TIMEOUT);
                        }
                    }
                    else
                    {
                        m_condVar.await();
                    }
                }
            }
            catch (InterruptedException e)
            {
                // Interruption while waiting is reported as INTERNAL_ERROR, with the
                // InterruptedException attached as the cause.
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INTERNAL_ERROR.name(),
                    e);
            }
            // The failure check comes before the queue is read, so queued messages are never
            // handed out after a failure.
            if (ExceptionType.NONE != m_exceptionType)
            {
                throwException(m_exceptionType);
            }
            // Null means end of stream: DONE was received and every message has been taken.
            if (m_isDone && m_queue.isEmpty())
            {
                return null;
            }
            else
            {
                // If the wait on the condition variable returned because the queue has dipped
                // below the soft limit, then notify the IRequestStateListener.
                if (null != m_requestStateListener && !m_isDone && (m_queue.size() == m_queueSoftLimit))
                {
                    m_requestStateListener.handleUnsatisfiedRequest(m_requester, m_requestId);
                }
                assert !m_queue.isEmpty();
                // Peek first, so a rejected message stays at the head for a later poll.
                if (pred.shouldReturn(m_queue.peek()))
                {
                    return m_queue.poll();
                }
                else
                {
                    return SENTINEL_VALUE;
                }
            }
        }
        finally
        {
            m_lock.unlock();
        }
    }

    /**
     * Adds a message to the queue.
     *
     * @param msg
     *            The message to push onto the queue.
     *
     * @throws com.brameto.googlebigquery.support.exceptions.ErrorException
     *             Throws a generic internal error exception if this message will not be put on the
     *             queue.
     */
    public void push(
        final Message msg)
        throws ErrorException
    {
        m_lock.lock();
        try
        {
            // We can't add a message to the queue if it's been closed.
            if (m_isDone)
            {
                // A DONE message closes the queue. Any later push fails here, without adding or
                // signalling.
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INTERNAL_ERROR.name());
            }
            else
            {
                m_queue.add(msg);
                // The DONE message itself is queued, so consumers still receive it before poll
                // starts returning null.
                if (Razor.OpCode.DONE == msg.m_opCode)
                {
                    m_isDone = true;
                    //Keep state if notification of queue growing above the limit got missed.
                    if (null != m_requestStateListener && m_queue.size() >= m_queueSoftLimit)
                    {
                        m_requestStateListener.handleUnsatisfiedRequest(m_requester, m_requestId);
                    }
                }
                else if (null != m_requestStateListener && m_queue.size() >= m_queueSoftLimit)
                {
                    //If the queue stays above the limit, we just keep notifying
                    //the caller that it is satisifed until it is below the limit
                    m_requestStateListener.handleSatisfiedRequest(m_requester, m_requestId);
                }
            }
            // Wakes pollers as well as threads waiting for the request to be sent.
            m_condVar.signalAll();
        }
        finally
        {
            m_lock.unlock();
        }
    }

    /**
     * Sets the reason why communication was lost. The reason may be one of the values defined by
     * ExceptionType. Notify any thread blocked on poll().
     *
     * @param exceptionType
     *            The reason why the communication with the server stopped.
     */
    public void setExceptionType(
        final ExceptionType exceptionType)
    {
        // Logged before taking the lock, so the trace may appear before waiting threads observe
        // the change.
        if (null != m_logger)
        {
            LogUtilities.logTrace(
                "Setting exception: " + exceptionType + " for request ID " + m_requestId,
                m_logger);
        }
        m_lock.lock();
        try
        {
            // A later call overwrites an earlier reason; the last reason set is the one thrown.
            assert ExceptionType.NONE != exceptionType;
            m_exceptionType = exceptionType;
            m_condVar.signalAll();
        }
        finally
        {
            m_lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRequestFullySentToServer(
        final long requestId)
        throws ErrorException
    {
        assert m_requestId == requestId;
        m_lock.lock();
        try
        {
            // Expected exactly once per queue. The flag is never cleared.
            assert !m_requestWasFullySentToServer;
            m_requestWasFullySentToServer = true;
            m_condVar.signalAll();
        }
        finally
        {
            m_lock.unlock();
        }
    }

    /**
     * Stop execution until the attached request has been fully sent to the server. (Regardless of
     * whether a reply has yet been received.)
     *
     * @throws com.brameto.googlebigquery.support.exceptions.ErrorException
     *             Throws an exception if an failure occurs while waiting for the request to be
     *             sent.
     */
    public void waitUntilAssociatedRequestSentToServer()
        throws ErrorException
    {
        m_lock.lock();
        try
        {
            // The failure reason is checked only while the request is unsent. Once the flag is
            // set, this returns even if a failure was recorded.
            while (!m_requestWasFullySentToServer)
            {
                if (ExceptionType.NONE != m_exceptionType)
                {
                    throwException(m_exceptionType);
                }
                try
                {
                    // Woken by handleRequestFullySentToServer, setExceptionType or push, which all
                    // signal the shared condition.
                    m_condVar.await();
                }
                catch (InterruptedException e)
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.INTERNAL_ERROR.name(),
                        e);
                }
            }
        }
        finally
        {
            m_lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleDone(
        final Message msg)
        throws ErrorException
    {
        assert Razor.OpCode.DONE == msg.m_opCode;
        // DONE goes through push, so it is queued and marks the queue done under the lock.
        push(msg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleResponse(
        final Message msg)
        throws ErrorException
    {
        assert Razor.OpCode.DONE != msg.m_opCode;
        push(msg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleServerConnectionLost(
        final long requestId)
    {
        assert requestId == m_requestId;
        // Losing the connection wakes every thread blocked in poll or in the send wait, and each
        // then throws COMMUNICATION_ERROR.
        setExceptionType(ExceptionType.COMMLINK);
    }



    /**
     * Enumeration for the reason exceptions can occur.
     */
    public enum ExceptionType
    {
        /**
         * No exception.
         */
        NONE,
        /**
         * Communication/Comm. Link Error
         */
        COMMLINK,
        /**
         * Cancellation.
         */
        CANCELLED,
        /**
         * The call to poll timed out before receiving a reply.
         */
        TIMEOUT,
    }

    /**
     * class to override behaviour of msg handling for particular requests.
     */
    public abstract static class DefaultLoop<T>
    {

        /**
         * Method to loop over the responses and do default behaviour.
         * The set of ops that cannot be handled in the default behaviour must be handled
         * in the derived class.
         *
         * @param rspQueue
         *            queue to poll for messages.
         * @param tools
         *            Protocol tools to access the handlers.
         * @param parentConnection
         *            Listener to notify of warnings.
         *
         * @throws ErrorException on faults.
         */
        public static void loop(
            final ResponseQueue rspQueue,
            final IClientProtocol tools,
            final IWarningListener parentConnection)
            throws ErrorException
        {
            // poll(0) waits with no time limit. The loop runs until the default handler reports
            // that everything has been fetched. Once DONE has been taken and the queue drained,
            // poll returns null.
            boolean fetchedAll = false;
            while (!fetchedAll)
            {
                final Message msg = rspQueue.poll(0);
                fetchedAll =
                    tools.handleDefaultMessages(
                        msg,
                        parentConnection,
                        new IClientProtocol.DiagnosticHandler());
            }
        }

        /**
         * Method to loop over the responses and do default behaviour.
         * Takes a condition to perform certain action on.
         * The set of ops that cannot be handled in the default behaviour must be handled
         * in the derived class.
         *
         * @param rspQueue
         *            queue to poll for messages.
         * @param cond
         *            The op code on which the derived class action is performed.
         * @param tools
         *            Protocol tools to access the handlers.
         * @param parentConnection
         *            Listener to notify of warnings.
         * @return the action
         * @throws ErrorException on faults.
         */
        public T loop(
            final ResponseQueue rspQueue,
            final Razor.OpCode cond,
            final IClientProtocol tools,
            final IWarningListener parentConnection)
            throws ErrorException
        {
            boolean fetchedAll = false;
            T result = null;
            while (!fetchedAll)
            {
                // Waits with no time limit for each message; only the default handler's result
                // ends the loop.
                final Message msg = rspQueue.poll(0);
                if (cond == msg.m_opCode)
                {
                    final T curr = conditionTrue(msg);
                    // The assertion expects at most one matching message to yield a non-null
                    // value. result always holds the value from the last matching message.
                    assert null == result || null == curr;
                    result = curr;
                }
                else
                {
                    // Only non-matching messages reach the default handler, so a message with
                    // opcode cond never ends the loop.
                    fetchedAll =
                        tools.handleDefaultMessages(
                            msg,
                            parentConnection,
                            getDiagnosticHandler());
                }
            }
            return result;
        }

        /**
         * Derived class must provide an operation specific action.
         *
         * @param msg
         *            message upon which to operate.
         * @return result to store and return.
         * @throws ErrorException could be thrown based on a faulty msg.
         */
        protected abstract T conditionTrue(
            final Message msg)
            throws ErrorException;

        /**
         * Only handle the cases that need to know about cancellation.
         *
         * @return the appropriate diagnostic handler.
         */
        protected IClientProtocol.DiagnosticHandler getDiagnosticHandler()
        {
            // A new handler is created per call. Subclasses override this to supply one that
            // reacts to cancellation.
            return new IClientProtocol.DiagnosticHandler();
        }

    }

    /**
     * Supported predicates on a single element.
     */
    public interface Predicate
    {

        /**
         * Predicate that takes a message as input and returns a boolean as output.
         *
         * @param msg
         *            The message to evaluate.
         * @return true when the condition holds; false, otherwise.
         */
        public abstract boolean shouldReturn(
            final Message msg);
    }


}
