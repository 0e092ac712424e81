package com.brameto.googlebigquery.support.channels;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;

/**
 * Receives the bytes that an {@link AbstractSocketChannel} read from its socket.
 */
public interface ISocketChannelReadCallback
{
    /**
     * Consumes the bytes read from the socket.
     *
     * @param in_buffer The bytes read, between the position and the limit of the buffer. The buffer is the
     *                  channel's own and is reused after the call, so the callback takes every byte it wants
     *                  to keep.
     * @throws ErrorException If the bytes cannot be processed.
     */
    void read(ByteBuffer in_buffer) throws ErrorException;
}
