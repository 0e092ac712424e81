package com.brameto.googlebigquery.support.channels;

import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A socket channel that sends and receives the bytes as they are (plain TCP).
 */
public class PlainSocketChannel extends AbstractSocketChannel
{
    /** The size of the read buffer. */
    private static final int READ_BUFFER_SIZE = 64 * 1024;

    /** The buffer the socket is read into. */
    private final ByteBuffer m_readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);

    /**
     * @param in_socketChannel The connected socket.
     * @param in_callback      The receiver of the bytes read.
     * @param in_logger        The logger.
     */
    public PlainSocketChannel(
        SocketChannel in_socketChannel,
        ISocketChannelReadCallback in_callback,
        ILogger in_logger)
    {
        super(in_socketChannel, in_callback, in_logger);
    }

    /**
     * Reads once from the socket and hands the bytes read, if any, to the callback. Only one read is done, so
     * that bytes arriving after the callback switched the connection to another channel (e.g. TLS) are left
     * on the socket.
     */
    @Override
    public void read() throws ErrorException
    {
        // Clearing first frees the whole buffer for this read, whatever position the callback left
        // behind from the last bytes.
        m_readBuffer.clear();
        // Only a positive count reaches the callback, so it is never handed an empty buffer.
        if (0 < readSocket(m_readBuffer))
        {
            // Flipping leaves position 0 to the count read, the range the callback contract
            // promises.
            m_readBuffer.flip();
            m_callback.read(m_readBuffer);
        }
    }

    /**
     * Writes as many bytes as the socket accepts.
     *
     * @return Always true: a plain channel can always take bytes.
     */
    @Override
    public boolean write(ByteBuffer[] in_sources, int in_offset, int in_length) throws ErrorException
    {
        // Bytes the socket does not take stay between the position and the limit of the sources,
        // for the caller's next write.
        writeSocket(in_sources, in_offset, in_length);
        return true;
    }
}
