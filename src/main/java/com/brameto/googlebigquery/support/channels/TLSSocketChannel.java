package com.brameto.googlebigquery.support.channels;

import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

/**
 * A socket channel that speaks TLS as the client, through a {@link SSLEngine}.
 * <p>
 * The handshake starts when the channel is created (the ClientHello is sent at once, so the server's answer
 * makes the socket readable) and goes on in {@link #read()} and {@link #write(ByteBuffer[], int, int)}; until
 * it is done, writes take no application bytes and return false. Once it is done, the certificate of the
 * server is checked against the host name if asked. Encrypted bytes that the socket does not take at once
 * are kept and sent by the next write; once all the application bytes given to a write are encrypted, the
 * write waits until the socket took them, so that no request stays half sent while its owner waits for the
 * answer.
 */
public class TLSSocketChannel extends AbstractSocketChannel
{
    /** Message key: the certificate does not name the host. Parameters: the channel ID, the host. */
    private static final String HOST_MISMATCH = "TLS_HOST_MISMATCH";

    /** No application bytes, to drive the handshake. */
    private static final ByteBuffer[] NO_DATA = new ByteBuffer[] { ByteBuffer.allocate(0) };

    /** The TLS engine. */
    private final SSLEngine m_engine;

    /** The host name the certificate is checked against. */
    private final String m_host;

    /** The checker of the host name. */
    private final HostNameValidator m_hostNameValidator;

    /** True if the host name is checked. */
    private final boolean m_checkHost;

    /** Encrypted bytes read from the socket and not yet decrypted (filled from the position). */
    private ByteBuffer m_netIn;

    /** Encrypted bytes not yet written to the socket (between the position and the limit). */
    private final ByteBuffer m_netOut;

    /** Decrypted bytes not yet handed to the callback (filled from the position). */
    private ByteBuffer m_appIn;

    /** True once the handshake is done. */
    private boolean m_isHandshakeDone = false;

    /** Selector used to wait until the socket takes bytes in non-blocking mode; opened when first needed. */
    private Selector m_writeSelector = null;

    /**
     * Creates the channel over a connected socket and starts the handshake.
     *
     * @param in_socketChannel     The connected socket.
     * @param in_callback          The receiver of the decrypted bytes.
     * @param in_host              The host name of the server, used for the session and the host name check.
     * @param in_port              The port of the server.
     * @param in_hostNameValidator The checker of the host name.
     * @param in_checkHost         True if the certificate of the server must name the host.
     * @param in_keyManagers       The key managers for client authentication, or null for none.
     * @param in_trustManagers     The trust managers that check the server's certificate, or null for the
     *                             default ones.
     * @param in_logger            The logger.
     * @throws ErrorException If TLS cannot be set up or the ClientHello cannot be sent.
     */
    public TLSSocketChannel(
        SocketChannel in_socketChannel,
        ISocketChannelReadCallback in_callback,
        String in_host,
        int in_port,
        HostNameValidator in_hostNameValidator,
        boolean in_checkHost,
        KeyManager[] in_keyManagers,
        TrustManager[] in_trustManagers,
        ILogger in_logger) throws ErrorException
    {
        super(in_socketChannel, in_callback, in_logger);
        m_host = in_host;
        m_hostNameValidator = in_hostNameValidator;
        m_checkHost = in_checkHost;
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(in_keyManagers, in_trustManagers, null);
            // Giving the engine the peer's host and port lets it resume an earlier session with
            // the same server.
            m_engine = context.createSSLEngine(in_host, in_port);
            // Client mode must be set before the handshake starts, or the engine would wait for a
            // ClientHello instead of sending one.
            m_engine.setUseClientMode(true);
            m_netIn = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
            m_netOut = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
            // Flipping the empty buffer gives position = limit = 0, so from the start the unsent
            // bytes lie between the position and the limit.
            m_netOut.flip();
            m_appIn = ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize());
            m_engine.beginHandshake();
            // After beginHandshake a client engine asks for a wrap, so this encrypts the
            // ClientHello and waits until it is sent.
            handshake(m_engine.getHandshakeStatus());
        }
        catch (GeneralSecurityException | SSLException e)
        {
            throw createIOError(e);
        }
    }

    /**
     * Reads once from the socket, decrypts what it can (going on with the handshake if needed) and hands the
     * decrypted bytes, if any, to the callback.
     *
     * @throws ErrorException If the server closed the connection, TLS failed, or the certificate does not
     *                        name the host.
     */
    @Override
    public void read() throws ErrorException
    {
        // The buffer stays in fill mode between calls, so new bytes land after any partial record
        // kept last time.
        readSocket(m_netIn);
        m_netIn.flip();
        try
        {
            while (m_netIn.hasRemaining())
            {
                SSLEngineResult result = m_engine.unwrap(m_netIn, m_appIn);
                // The partial record stays in the buffer; the compact below moves it to the front
                // for the next read.
                if (SSLEngineResult.Status.BUFFER_UNDERFLOW == result.getStatus())
                {
                    // The rest of the record has not arrived yet.
                    break;
                }
                if (SSLEngineResult.Status.BUFFER_OVERFLOW == result.getStatus())
                {
                    // Overflow into an empty buffer means one record does not fit, so the buffer
                    // grows; otherwise delivering empties it and the unwrap is retried.
                    if (0 == m_appIn.position())
                    {
                        m_appIn = grow(m_appIn, m_engine.getSession().getApplicationBufferSize());
                    }
                    deliver();
                    continue;
                }
                // The server sent close_notify; bytes decrypted before it still go to the callback
                // before the end-of-stream error.
                if (SSLEngineResult.Status.CLOSED == result.getStatus())
                {
                    deliver();
                    throw createEndOfStreamError();
                }
                // An unwrap can leave the engine needing tasks or a wrap to answer, and reports
                // FINISHED once the handshake ends.
                handshake(result.getHandshakeStatus());
            }
        }
        catch (SSLException e)
        {
            throw createIOError(e);
        }
        finally
        {
            // In finally, so the buffer goes back to fill mode with its unread bytes at the front
            // even when TLS or the callback failed.
            m_netIn.compact();
        }
        // A full buffer after compacting holds one incomplete record and no room, so the next read
        // could take nothing; growing it breaks that deadlock.
        if (!m_netIn.hasRemaining())
        {
            // A record larger than the buffer.
            m_netIn = grow(m_netIn, m_engine.getSession().getPacketBufferSize());
        }
        // Hands over what the last unwraps decrypted, since deliver only ran above on overflow or
        // close.
        deliver();
    }

    /**
     * Encrypts and writes the given bytes. During the handshake no bytes are taken.
     *
     * @return False during the handshake or while earlier encrypted bytes are still waiting for the socket;
     *         true otherwise.
     */
    @Override
    public boolean write(ByteBuffer[] in_sources, int in_offset, int in_length) throws ErrorException
    {
        try
        {
            if (!m_isHandshakeDone)
            {
                // The handshake may be waiting on a task or a wrap that no read drove; without
                // this step a write could stall it.
                handshake(m_engine.getHandshakeStatus());
                if (!m_isHandshakeDone)
                {
                    return false;
                }
            }
            // Earlier encrypted bytes must go out first so records reach the socket in the order
            // they were encrypted.
            if (!flush(false))
            {
                return false;
            }
            while (hasRemaining(in_sources, in_offset, in_length))
            {
                // Each wrap produces at most one record, so the loop runs once per record until
                // every source is empty.
                SSLEngineResult result = wrap(in_sources, in_offset, in_length);
                if (SSLEngineResult.Status.CLOSED == result.getStatus())
                {
                    throw createEndOfStreamError();
                }
                // Wait for the socket only once every byte given is encrypted; otherwise the caller comes back.
                if (!flush(!hasRemaining(in_sources, in_offset, in_length)))
                {
                    break;
                }
                // A wrap can report that the engine needs tasks or a wrap again, for handshake
                // messages after the first handshake.
                handshake(result.getHandshakeStatus());
            }
            return true;
        }
        catch (SSLException e)
        {
            throw createIOError(e);
        }
    }

    /**
     * Sends the TLS close_notify alert, as far as the socket takes it at once, and closes the socket.
     */
    @Override
    public void close()
    {
        // After closeOutbound the next wrap produces the close_notify alert.
        m_engine.closeOutbound();
        try
        {
            // The alert is not waited for, so closing never blocks; failures are only logged so
            // the socket is always closed below.
            wrap(NO_DATA, 0, 1);
            flush(false);
        }
        catch (ErrorException | SSLException e)
        {
            LogUtilities.logDebug(e, m_logger);
        }
        if (null != m_writeSelector)
        {
            try
            {
                m_writeSelector.close();
            }
            catch (IOException e)
            {
                LogUtilities.logDebug(e, m_logger);
            }
        }
        // The socket is closed last, after the alert was handed to it.
        super.close();
    }

    /**
     * Reads until the handshake is done. Only for a socket in blocking mode.
     *
     * @throws ErrorException If the handshake failed.
     */
    void completeHandshake() throws ErrorException
    {
        // Each read blocks until bytes arrive, which is what makes this loop progress; on a
        // non-blocking socket it would spin.
        while (!m_isHandshakeDone)
        {
            read();
        }
    }

    /**
     * Goes on with the handshake as far as it can without reading: runs the engine's tasks and sends what the
     * engine wants to send.
     *
     * @param in_status The handshake status reported by the engine.
     * @throws ErrorException If writing failed or the certificate does not name the host.
     * @throws SSLException   If TLS failed.
     */
    private void handshake(HandshakeStatus in_status) throws ErrorException, SSLException
    {
        HandshakeStatus status = in_status;
        while (true)
        {
            if (HandshakeStatus.NEED_TASK == status)
            {
                Runnable task;
                // Tasks run one after another on the calling thread until the engine has none
                // left.
                while (null != (task = m_engine.getDelegatedTask()))
                {
                    task.run();
                }
                status = m_engine.getHandshakeStatus();
            }
            else if (HandshakeStatus.NEED_WRAP == status)
            {
                SSLEngineResult result = wrap(NO_DATA, 0, 1);
                // Waiting keeps a handshake message from staying half sent while the next read
                // waits for the server's answer to it.
                flush(true);
                status = result.getHandshakeStatus();
            }
            else
            {
                // FINISHED is reported only by the call that ends the handshake; NEED_UNWRAP and
                // NOT_HANDSHAKING return and leave the rest to read.
                if (HandshakeStatus.FINISHED == status)
                {
                    onHandshakeFinished();
                }
                return;
            }
        }
    }

    /**
     * Marks the handshake as done and checks the host name if asked.
     *
     * @throws ErrorException If the certificate does not name the host.
     * @throws SSLException   If the certificate of the server cannot be read.
     */
    private void onHandshakeFinished() throws ErrorException, SSLException
    {
        m_isHandshakeDone = true;
        LogUtilities.logDebug("TLS handshake done on channel " + m_channelID + " with "
            + m_engine.getSession().getProtocol(), m_logger);
        if (m_checkHost)
        {
            // The peer's chain starts with the server's own certificate, the one that must name
            // the host.
            X509Certificate certificate = (X509Certificate) m_engine.getSession().getPeerCertificates()[0];
            boolean isValid;
            try
            {
                isValid = m_hostNameValidator.validate(m_host, certificate);
            }
            catch (GeneralSecurityException e)
            {
                throw createIOError(e);
            }
            if (!isValid)
            {
                throw new GeneralException(
                    DSIMessageKey.COMPONENT_ID, HOST_MISMATCH, new String[] { m_channelID, m_host });
            }
        }
    }

    /**
     * Encrypts into the output buffer, which must hold no unsent bytes.
     *
     * @param in_sources The buffers to encrypt.
     * @param in_offset  The index of the first buffer.
     * @param in_length  The number of buffers.
     * @return The engine's result.
     * @throws SSLException If TLS failed.
     */
    private SSLEngineResult wrap(ByteBuffer[] in_sources, int in_offset, int in_length) throws SSLException
    {
        // Compacting moves unsent bytes to the front and switches to fill mode, so the engine
        // appends after them; the flip in finally restores read mode even when wrap throws.
        m_netOut.compact();
        try
        {
            return m_engine.wrap(in_sources, in_offset, in_length, m_netOut);
        }
        finally
        {
            m_netOut.flip();
        }
    }

    /**
     * Writes the encrypted bytes to the socket.
     *
     * @param in_wait True to wait until the socket took all of them.
     * @return True if the socket took all of them.
     * @throws ErrorException If writing failed.
     */
    private boolean flush(boolean in_wait) throws ErrorException
    {
        ByteBuffer[] buffers = new ByteBuffer[] { m_netOut };
        while (m_netOut.hasRemaining())
        {
            // A write of zero bytes means the socket's send buffer is full.
            if (0 == writeSocket(buffers, 0, 1))
            {
                if (!in_wait)
                {
                    return false;
                }
                // Once the socket is writable the loop tries the write again.
                waitUntilWritable();
            }
        }
        return true;
    }

    /**
     * Waits until the socket, in non-blocking mode, can take bytes.
     *
     * @throws ErrorException If waiting failed.
     */
    private void waitUntilWritable() throws ErrorException
    {
        try
        {
            if (null == m_writeSelector)
            {
                // Opened once and reused; the socket must be in non-blocking mode to be
                // registered.
                m_writeSelector = Selector.open();
                m_socketChannel.register(m_writeSelector, SelectionKey.OP_WRITE);
            }
            m_writeSelector.select();
            // Clearing the selected keys lets the next select report the key afresh.
            m_writeSelector.selectedKeys().clear();
        }
        catch (IOException e)
        {
            throw createIOError(e);
        }
    }

    /**
     * Hands the decrypted bytes, if any, to the callback.
     *
     * @throws ErrorException If the callback failed.
     */
    private void deliver() throws ErrorException
    {
        if (0 < m_appIn.position())
        {
            // The callback sees the decrypted bytes between 0 and the old position; the clear
            // afterwards reuses the buffer, so the callback copies what it keeps.
            m_appIn.flip();
            m_callback.read(m_appIn);
            m_appIn.clear();
        }
    }

    /**
     * @param in_buffer   A buffer being filled.
     * @param in_capacity The capacity wanted.
     * @return A larger buffer with the same content.
     */
    private static ByteBuffer grow(ByteBuffer in_buffer, int in_capacity)
    {
        // At least doubles: a buffer of capacity 100 asked for 50 becomes 200, asked for 300
        // becomes 300.
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(in_capacity, 2 * in_buffer.capacity()));
        // Flipping exposes the bytes filled so far; the new buffer is left in fill mode right
        // after them.
        in_buffer.flip();
        buffer.put(in_buffer);
        return buffer;
    }

    /**
     * @param in_buffers The buffers.
     * @param in_offset  The index of the first buffer.
     * @param in_length  The number of buffers.
     * @return True if any of the buffers has bytes left.
     */
    private static boolean hasRemaining(ByteBuffer[] in_buffers, int in_offset, int in_length)
    {
        // Only the buffers from in_offset to in_offset + in_length - 1 are looked at.
        for (int i = in_offset; i < in_offset + in_length; ++i)
        {
            if (in_buffers[i].hasRemaining())
            {
                return true;
            }
        }
        return false;
    }
}
