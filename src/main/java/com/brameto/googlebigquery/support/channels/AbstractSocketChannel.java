package com.brameto.googlebigquery.support.channels;

import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A wrapper over a connected {@link SocketChannel} that hands the bytes it reads to an
 * {@link ISocketChannelReadCallback} and writes the bytes it is given. It works in both blocking and
 * non-blocking mode; in non-blocking mode every read and write does only what the socket accepts at once,
 * so it is meant to be called when a selector reports the socket ready.
 */
public abstract class AbstractSocketChannel
{
    /** Message key: the peer closed the connection. Parameter: the channel ID. */
    protected static final String CHANNEL_CLOSED = "CHANNEL_CLOSED";

    /** Message key: reading or writing failed. Parameters: the channel ID, the cause. */
    protected static final String CHANNEL_IO_ERROR = "CHANNEL_IO_ERROR";

    /** The wrapped socket. */
    protected final SocketChannel m_socketChannel;

    /** The receiver of the bytes read. */
    protected final ISocketChannelReadCallback m_callback;

    /** The logger. */
    protected final ILogger m_logger;

    /** The ID of this channel, as the owner names it in messages. */
    protected String m_channelID = "";

    /** True once the peer has closed the connection. */
    private boolean m_isEndOfStream = false;

    /**
     * @param in_socketChannel The connected socket.
     * @param in_callback      The receiver of the bytes read.
     * @param in_logger        The logger.
     */
    protected AbstractSocketChannel(
        SocketChannel in_socketChannel,
        ISocketChannelReadCallback in_callback,
        ILogger in_logger)
    {
        m_socketChannel = in_socketChannel;
        m_callback = in_callback;
        m_logger = in_logger;
    }

    /**
     * Reads the bytes available on the socket (one read of the socket) and hands what they carry to the
     * callback.
     *
     * @throws ErrorException If the peer closed the connection or reading failed.
     */
    public abstract void read() throws ErrorException;

    /**
     * Writes bytes to the socket, as many as it accepts.
     *
     * @param in_source The bytes to write, between the position and the limit; the position is advanced past
     *                  the bytes taken.
     * @return False if the channel cannot take application bytes yet (e.g. during a TLS handshake); true
     *         otherwise, even if not every byte was taken.
     * @throws ErrorException If writing failed.
     */
    public boolean write(ByteBuffer in_source) throws ErrorException
    {
        // The single buffer is wrapped, so subclasses implement only the gathering write. Its
        // position still advances, because the same buffer object is written.
        return write(new ByteBuffer[] { in_source }, 0, 1);
    }

    /**
     * Writes bytes from a sequence of buffers to the socket (gathering write), as many as it accepts.
     *
     * @param in_sources The buffers to write, each between its position and its limit.
     * @param in_offset  The index of the first buffer to write.
     * @param in_length  The number of buffers to write.
     * @return False if the channel cannot take application bytes yet (e.g. during a TLS handshake); true
     *         otherwise, even if not every byte was taken.
     * @throws ErrorException If writing failed.
     */
    public abstract boolean write(ByteBuffer[] in_sources, int in_offset, int in_length) throws ErrorException;

    /**
     * Closes the socket.
     */
    public void close()
    {
        try
        {
            m_socketChannel.close();
        }
        catch (IOException e)
        {
            // A failure to close is logged and swallowed, so close never throws.
            LogUtilities.logDebug(e, m_logger);
        }
    }

    /**
     * @return The wrapped socket.
     */
    public SocketChannel getSocketChannel()
    {
        return m_socketChannel;
    }

    /**
     * @param in_channelID The ID of this channel, used in messages.
     */
    public void setChannelID(String in_channelID)
    {
        m_channelID = in_channelID;
    }

    /**
     * @return True once the peer has closed the connection.
     */
    boolean isEndOfStream()
    {
        return m_isEndOfStream;
    }

    /**
     * Reads once from the socket.
     *
     * @param in_buffer The buffer to read into, from its position.
     * @return The number of bytes read, possibly 0 in non-blocking mode.
     * @throws ErrorException If the peer closed the connection or reading failed.
     */
    protected int readSocket(ByteBuffer in_buffer) throws ErrorException
    {
        int count;
        try
        {
            // In non-blocking mode the read returns 0 when nothing has arrived. It returns -1 once
            // the peer has closed the connection.
            count = m_socketChannel.read(in_buffer);
        }
        catch (IOException e)
        {
            throw createIOError(e);
        }
        // End of stream is reported as an error. Through createEndOfStreamError it also sets the
        // flag that isEndOfStream reads.
        if (0 > count)
        {
            throw createEndOfStreamError();
        }
        return count;
    }

    /**
     * Writes once to the socket.
     *
     * @param in_sources The buffers to write.
     * @param in_offset  The index of the first buffer to write.
     * @param in_length  The number of buffers to write.
     * @return The number of bytes written, possibly 0 in non-blocking mode.
     * @throws ErrorException If writing failed.
     */
    protected long writeSocket(ByteBuffer[] in_sources, int in_offset, int in_length) throws ErrorException
    {
        try
        {
            return m_socketChannel.write(in_sources, in_offset, in_length);
        }
        catch (IOException e)
        {
            throw createIOError(e);
        }
    }

    /**
     * Marks the connection as closed by the peer and creates the error that reports it.
     *
     * @return The error.
     */
    protected ErrorException createEndOfStreamError()
    {
        // The flag is set before the error is returned, so a caller catching the error can ask
        // isEndOfStream to tell a peer close from an I/O failure.
        m_isEndOfStream = true;
        return new GeneralException(DSIMessageKey.COMPONENT_ID, CHANNEL_CLOSED, new String[] { m_channelID });
    }

    /**
     * @param in_cause The failure.
     * @return The error that reports a failure to read or write.
     */
    protected ErrorException createIOError(Exception in_cause)
    {
        // String.valueOf turns a cause without a message into the text "null" rather than a null
        // parameter.
        return new GeneralException(
            DSIMessageKey.COMPONENT_ID,
            CHANNEL_IO_ERROR,
            new String[] { m_channelID, String.valueOf(in_cause.getMessage()) },
            in_cause);
    }
}
