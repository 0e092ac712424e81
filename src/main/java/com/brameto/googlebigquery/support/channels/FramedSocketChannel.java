package com.brameto.googlebigquery.support.channels;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

/**
 * A channel that sends and receives whole messages (frames), used for the out-of-band exchanges with a
 * cluster monitor.
 * <p>
 * Without TLS a frame is one UDP datagram; datagrams can be lost, so the caller sends its request again until
 * an answer comes. With TLS the frames travel over a TCP connection, each preceded by its length as a 32-bit
 * little-endian unsigned integer (the length of the frame's bytes, not counting the prefix).
 * <p>
 * {@link #readFrame(ByteBuffer)} fills the caller's buffer with one frame, over as many calls as needed, and
 * sets the buffer's limit to the end of the frame: the frame is complete once the position reaches the limit.
 */
public abstract class FramedSocketChannel
{
    /**
     * Opens an unconnected channel.
     *
     * @param in_useSsl True for frames over TLS, false for datagrams.
     * @return The channel.
     * @throws IOException If the socket cannot be opened.
     */
    public static FramedSocketChannel open(boolean in_useSsl) throws IOException
    {
        // With TLS the frames go over TCP. Without it they go over UDP.
        return in_useSsl
            ? new TLSFramedChannel(SocketChannel.open())
            : new DatagramFramedChannel(DatagramChannel.open());
    }

    /**
     * Connects the channel, which must be in blocking mode. With TLS, the handshake is done here too.
     *
     * @param in_address The address of the peer.
     * @throws IOException    If connecting failed.
     * @throws ErrorException If the TLS handshake failed.
     */
    public abstract void connect(InetSocketAddress in_address) throws IOException, ErrorException;

    /**
     * @return The underlying channel, to set its blocking mode, register it with a selector or close it.
     */
    public abstract SelectableChannel getChannel();

    /**
     * Sends the bytes between the position and the limit of the buffer as one frame, and advances the
     * position to the limit.
     *
     * @param in_frame The frame.
     * @throws IOException    If sending failed.
     * @throws ErrorException If sending over TLS failed.
     */
    public abstract void writeFrame(ByteBuffer in_frame) throws IOException, ErrorException;

    /**
     * Reads what has arrived of a frame into the buffer. Once the length of the frame is known, the limit of
     * the buffer is set to the end of the frame.
     *
     * @param in_frame The buffer to read into, from its position; the same buffer for every call of a frame.
     * @return The number of bytes of the frame read by this call, possibly 0, or -1 if the peer is gone.
     * @throws IOException    If reading failed.
     * @throws ErrorException If reading over TLS failed.
     */
    public abstract int readFrame(ByteBuffer in_frame) throws IOException, ErrorException;

    /**
     * Frames as UDP datagrams.
     */
    private static final class DatagramFramedChannel extends FramedSocketChannel
    {
        /** The datagram socket. */
        private final DatagramChannel m_channel;

        /**
         * @param in_channel The unconnected datagram socket.
         */
        DatagramFramedChannel(DatagramChannel in_channel)
        {
            m_channel = in_channel;
        }

        @Override
        public void connect(InetSocketAddress in_address) throws IOException
        {
            // Connecting a datagram socket fixes its peer, which read and write require. An
            // unreachable peer then shows as PortUnreachableException.
            m_channel.connect(in_address);
        }

        @Override
        public SelectableChannel getChannel()
        {
            return m_channel;
        }

        /**
         * Sends the frame as one datagram. If the peer is known to be unreachable, or the channel was closed
         * because of that, the frame is dropped, as a lost datagram would be.
         */
        @Override
        public void writeFrame(ByteBuffer in_frame) throws IOException
        {
            try
            {
                m_channel.write(in_frame);
            }
            catch (PortUnreachableException | ClosedChannelException e)
            {
                // The position is moved to the limit as though the datagram had been sent, so the
                // caller treats the frame as consumed.
                in_frame.position(in_frame.limit());
            }
        }

        /**
         * Receives one datagram, if one has arrived; a datagram longer than the room in the buffer is cut.
         *
         * @return The length of the datagram, 0 if none has arrived, or -1 if the peer is unreachable.
         */
        @Override
        public int readFrame(ByteBuffer in_frame) throws IOException
        {
            int count;
            try
            {
                // Without a waiting datagram, a non-blocking read returns 0. Bytes of a datagram
                // beyond the buffer's room are discarded.
                count = m_channel.read(in_frame);
            }
            catch (PortUnreachableException e)
            {
                return -1;
            }
            if (0 < count)
            {
                // Setting the limit to the position marks the frame complete. For 40 bytes read at
                // position 0, the limit becomes 40.
                in_frame.limit(in_frame.position());
            }
            return count;
        }
    }

    /**
     * Length-prefixed frames over TLS. The certificate of the peer is checked with the default trust managers
     * of the JVM and must name the host connected to.
     */
    private static final class TLSFramedChannel extends FramedSocketChannel implements ISocketChannelReadCallback
    {
        /** The size of the length prefix. */
        private static final int PREFIX_SIZE = 4;

        /** The TCP socket. */
        private final SocketChannel m_channel;

        /** The TLS layer, once connected. */
        private TLSSocketChannel m_tlsChannel;

        /** Decrypted bytes not yet moved into a frame (filled from the position). */
        private ByteBuffer m_received = ByteBuffer.allocate(2048);

        /** True while the bytes of a frame whose prefix was read are being moved. */
        private boolean m_isInFrame = false;

        /** Bytes of a frame cut to fit the caller's buffer, still to be dropped from the stream. */
        private long m_toSkip = 0;

        /**
         * @param in_channel The unconnected TCP socket.
         */
        TLSFramedChannel(SocketChannel in_channel)
        {
            m_channel = in_channel;
        }

        @Override
        public void connect(InetSocketAddress in_address) throws IOException, ErrorException
        {
            m_channel.connect(in_address);
            // getHostString gives the host as given, without a reverse lookup, so the certificate
            // is checked against that name or literal.
            m_tlsChannel = new TLSSocketChannel(
                m_channel,
                this,
                in_address.getHostString(),
                in_address.getPort(),
                new HostNameValidator(),
                true,
                null,
                null,
                null);
            // The handshake finishes here, while the socket is still blocking, before any frame is
            // exchanged.
            m_tlsChannel.completeHandshake();
        }

        @Override
        public SelectableChannel getChannel()
        {
            return m_channel;
        }

        @Override
        public void writeFrame(ByteBuffer in_frame) throws ErrorException
        {
            // The prefix is the frame's byte count in four little-endian bytes. A 300-byte frame
            // is preceded by 2C 01 00 00.
            ByteBuffer prefix = ByteBuffer.allocate(PREFIX_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            prefix.putInt(in_frame.remaining()).flip();
            ByteBuffer[] buffers = new ByteBuffer[] { prefix, in_frame };
            // Each write may take only part of the prefix and frame, or nothing while the
            // handshake is in progress, so the write is repeated until both are used up.
            while (prefix.hasRemaining() || in_frame.hasRemaining())
            {
                m_tlsChannel.write(buffers, 0, buffers.length);
            }
        }

        @Override
        public int readFrame(ByteBuffer in_frame) throws ErrorException
        {
            boolean isEnded = false;
            try
            {
                // The TLS layer hands the decrypted bytes to read(ByteBuffer), which appends them
                // to m_received.
                m_tlsChannel.read();
            }
            catch (ErrorException e)
            {
                // End of stream is not thrown at once. Bytes received before the close are still
                // moved into frames.
                if (!m_tlsChannel.isEndOfStream())
                {
                    throw e;
                }
                isEnded = true;
            }

            int count = 0;
            // m_received is kept in fill mode between calls. The flip here and the compact below
            // switch it to reading and back, keeping the unread bytes.
            m_received.flip();
            // The rest of a frame cut to fit the caller's buffer is dropped before the next prefix
            // is looked for.
            if (!m_isInFrame && 0 < m_toSkip)
            {
                int skipped = (int) Math.min(m_toSkip, m_received.remaining());
                m_received.position(m_received.position() + skipped);
                m_toSkip -= skipped;
            }
            // The prefix is read only when all four of its bytes have arrived; otherwise the call
            // waits for more.
            if (!m_isInFrame && 0 == m_toSkip && PREFIX_SIZE <= m_received.remaining())
            {
                // The mask reads the prefix as unsigned, so a length above 2^31-1 does not turn
                // negative.
                long length = m_received.order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                // Only what fits in the caller's buffer is kept. With a length of 5000 and 4096
                // bytes of room, the limit is set 4096 bytes ahead and 904 bytes are left to skip.
                long kept = Math.min(length, in_frame.capacity() - in_frame.position());
                in_frame.limit((int) (in_frame.position() + kept));
                m_toSkip = length - kept;
                m_isInFrame = true;
            }
            if (m_isInFrame)
            {
                count = Math.min(m_received.remaining(), in_frame.remaining());
                // A bounded duplicate makes put copy only count bytes, and leaves the limit of
                // m_received alone.
                ByteBuffer part = m_received.duplicate();
                part.limit(part.position() + count);
                in_frame.put(part);
                m_received.position(m_received.position() + count);
                // The frame ends once the caller's buffer reaches its limit. The next call then
                // skips or reads a prefix.
                m_isInFrame = in_frame.hasRemaining();
            }
            m_received.compact();
            // -1 is returned only when the peer is gone and this call moved no bytes.
            return (isEnded && 0 == count) ? -1 : count;
        }

        /**
         * Keeps the decrypted bytes until they are moved into a frame.
         */
        @Override
        public void read(ByteBuffer in_buffer)
        {
            // The buffer grows to exactly the kept bytes plus the incoming ones. With position
            // 2000 of 2048 and 100 bytes incoming, it grows to 2100.
            if (m_received.remaining() < in_buffer.remaining())
            {
                ByteBuffer received = ByteBuffer.allocate(m_received.position() + in_buffer.remaining());
                m_received.flip();
                received.put(m_received);
                m_received = received;
            }
            m_received.put(in_buffer);
        }
    }
}
