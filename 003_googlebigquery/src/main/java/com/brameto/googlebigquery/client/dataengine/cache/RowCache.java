package com.brameto.googlebigquery.client.dataengine.cache;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Read cache for row data.
 */
public class RowCache
{
    private final SCStatement m_statement;
    private final IWarningListener m_warningListener;
    private final ProtocolTools m_protocol;
    /**
     * Null once the current response batch has ended; the next getNextMessage then sends a new
     * fetch request.
     */
    private ResponseQueue m_fetchResponses;
    private Message m_nextMessage;
    /**
     * True when the last block has been flagged or when no row message came back; no further fetch
     * is sent while true.
     */
    private boolean m_isLastBlock;

    /**
     * Create a new row cache.
     *
     * @param stmt The statement.
     * @param warningListener Listener to post warnings on.
     * @param initialResponses An optional initial batch of fetch responses received after executing a query. 
     * @param initialMessage An optional message containing the first batch of returned rows.
     * 
     * @throws ErrorException Thrown on error when processing initial responses. 
     */
    public RowCache(final SCStatement stmt, final IWarningListener warningListener,
            final ResponseQueue initialResponses, final Message initialMessage) throws ErrorException
    {
        // Starts true so that without an initial message getNextMessage returns null at once; only
        // a row message whose flags report more data clears it.
        m_isLastBlock = true;
        m_statement = stmt;
        m_warningListener = warningListener;
        m_protocol = m_statement.getProtocolTools();
        m_fetchResponses = initialResponses;
        m_nextMessage = initialMessage;

        if (null != m_nextMessage)
        {
            // The flags of the first batch decide whether later fetches happen at all.
            checkFlagsMoreData(m_nextMessage);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the next response message containing rows. If necessary, sends a fetch request and parses the response.
     *
     * @return The next message with row data, or null if there isn't any.
     * @throws ErrorException When an error occurs during fetch.
     */
    public Message getNextMessage() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_statement.getLog());

        // Only return a null nextMessage if it is known that there isn't another fetch to process
        if (null == m_nextMessage && m_isLastBlock)
        {
            // Nothing is buffered and no more blocks are expected, so no request is sent.
            return null;
        }

        // Process outstanding fetch messages
        if (null == m_nextMessage)
        {
            // Drain rows left in the current batch before asking the server for more.
            m_nextMessage = parseFetchResponse();
        }

        // Is there going to be more data?
        if (null == m_nextMessage && null == m_fetchResponses)
        {
            // Send the fetch request, then process its responses.
            sendFetchRequest();
            m_nextMessage = parseFetchResponse();

            // If the fresh request produced no row message, mark the end so the next call returns
            // null instead of fetching again.
            checkDone(m_nextMessage);
        }

        // Hand the message over and clear it, so each message is returned exactly once.
        Message message = m_nextMessage;
        m_nextMessage = null;
        return message;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sends a fetch request and stores the list of response messages.
     * 
     * @throws ErrorException Thrown on error during send. 
     */
    private void sendFetchRequest() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_statement.getLog());

        // Once the last block is flagged no request goes out and m_fetchResponses is left
        // unchanged.
        if (!m_isLastBlock)
        {
            ResizableByteBuffer readBuffer = new ResizableByteBuffer();

            m_protocol.getProtocol().writeFetchMessage(readBuffer, m_statement.getHandle());
            // Flip switches the buffer from writing to reading so the send starts at the first
            // written byte.
            readBuffer.flip();

            m_fetchResponses = m_statement.sendRequest(readBuffer, Razor.OpCode.FETCH, true);
        }
    }

    /**
     * Parses a fetch response and check's if it has more row data.
     *
     * @return The next message that has row data in it, or null if there isn't one.
     * @throws ErrorException On failure.
     */
    private Message parseFetchResponse() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_statement.getLog());

        Message rowsMessage = null;

        boolean done = false;

        while (!done)
        {
            // Search in the returned responses to filter out messages that are not ROWS messages
            Message fetchMessage = m_fetchResponses.poll(0);
            // Both row opcodes carry row data; every other message goes to the protocol's default
            // handling.
            switch (fetchMessage.m_opCode)
            {
                case ROWS: // Purposely fall through
                case ROWS_V2:
                {
                    rowsMessage = fetchMessage;
                    done = true;
                    break;
                }
                default:
                {
                    // A true result ends the batch; the loop then exits with no row message.
                    done = m_protocol.getProtocol().handleDefaultMessages(fetchMessage, m_warningListener, true);

                    if (done)
                    {
                        // Invalidate the response queue.
                        m_fetchResponses = null;
                    }
                    break;
                }
            }
        }

        // If there was a rows message, check if there will be more data.
        if (rowsMessage != null)
        {
            checkFlagsMoreData(rowsMessage);
            return rowsMessage;
        }
        else
        {
            return null;
        }
    }

    /**
     * Checks if a message containing row data has more data.
     *
     * @param rowMessage A message containing row data.
     * @throws ErrorException On failure.
     */
    private void checkFlagsMoreData(final Message rowMessage) throws ErrorException
    {
        ResizableByteBuffer buffer = rowMessage.getBuffer();
        // Mark and reset around the flag parse so the caller still reads the rows from the start
        // of the buffer.
        buffer.mark();

        // The key of the parse result is taken as the last-block flag.
        m_isLastBlock = m_protocol.getProtocol().parseRowCacheResponse(rowMessage).key();

        buffer.reset();
    }

    /**
     * Checks if any more rows are left to be fetched.
     * 
     * @param responseQueue The message to check.
     * @return True if no more messages can be expected.
     */
    private boolean checkDone(final Message responseQueue)
    {
        // A null message means the fetch returned no rows, which is treated as the end of data.
        if (null == responseQueue)
        {
            m_isLastBlock = true;
            return true;
        }
        return false;
    }
}
