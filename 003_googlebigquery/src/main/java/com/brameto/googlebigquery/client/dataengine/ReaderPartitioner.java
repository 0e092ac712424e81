package com.brameto.googlebigquery.client.dataengine;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class ReaderPartitioner extends StreamPartitioner
{
    private final Reader m_stream;
    private Charset m_charSet;
    private final CharBuffer m_intermediateBuff;
    private boolean m_cachingLeadingSurrogate = false;

    /**
     * Capacity is CHUNK_SIZE divided by the encoder's worst-case bytes per char. With UTF-8's 3.0,
     * one full buffer encodes to at most CHUNK_SIZE bytes.
     */
    public ReaderPartitioner(Reader stream, Charset charSet)
    {
        m_stream = stream;
        m_charSet = charSet;

        // Size the buffer so that the encoded chars aim at 64k bytes.
        m_intermediateBuff =
            CharBuffer
                .allocate((int) (CHUNK_SIZE / charSet
                    .newEncoder().maxBytesPerChar()));
    }

    @Override
    public ByteBuffer next() throws IOException
    {
        // A null charset marks the stream as exhausted. From then on next always returns null.
        if (m_charSet == null)
        {
            return null;
        }

        boolean endReached = fillIntermediateBuff();
        try
        {
            // Charset.encode replaces unpaired surrogates with replacement bytes. That is why a
            // trailing high surrogate is held back instead of being split from its pair.
            return m_charSet.encode(m_intermediateBuff);
        }
        finally
        {
            // If at the end of the stream, mark it as null to prevent an
            // unnecessary zero-length call to next() by the receiver.
            if (endReached)
            {
                m_charSet = null;
            }
        }
    }

    /**
     * Read as many chars as possible into the intermediate buffer.
     *
     * @return true when the end of the stream has been reached.
     * @throws IOException
     *             if there is an issue reading from the stream.
     */
    private boolean fillIntermediateBuff() throws IOException
    {
        // A held-back surrogate sits in the backing array just past the old limit, because the
        // position was moved back before flip. array() works because allocate gives a heap buffer.
        Character priorLimit = null;
        if (m_cachingLeadingSurrogate)
        {
            priorLimit = m_intermediateBuff.array()[m_intermediateBuff.limit()];
            m_cachingLeadingSurrogate = false;
        }

        m_intermediateBuff.clear();
        if (priorLimit != null)
        {
            m_intermediateBuff.put(priorLimit);
        }

        int totalRead = 0;
        boolean endOfStream = false;

        // Keep reading until the buffer is full or the stream ends.
        while (m_intermediateBuff.hasRemaining())
        {
            // A Reader returns either -1 at the end or a positive count.
            int amountRead = m_stream.read(m_intermediateBuff);
            if (amountRead == -1)
            {
                endOfStream = true;
                break;
            }
            assert amountRead > 0;
            totalRead += amountRead;
        }

        // The read loop stops only when the buffer is full or the stream ends. So reading 0 or 1
        // chars means the end was reached.
        if (totalRead > 1)
        {
            // Check for a trailing high surrogate that must wait for its pair.
            checkForAndHideTrailingHighSurrogate();
        }
        else
        {
            // Little or nothing was read, so the stream must have ended.
            assert endOfStream;
        }

        // We're done writing
        m_intermediateBuff.flip();

        return endOfStream;
    }

    /**
     * Check for a high surrogate just before the current position in the
     * intermediate buffer. If one exists, hide it by moving the position back
     * so it is excluded once the buffer is flipped.
     */
    private void checkForAndHideTrailingHighSurrogate()
    {
        // Holds because more than one char was just read.
        assert m_intermediateBuff.position() > 0;
        assert !m_cachingLeadingSurrogate;

        final int i = m_intermediateBuff.position() - 1;

        if (Character.isHighSurrogate(this.m_intermediateBuff.get(i)))
        {
            // The surrogate stays in the backing array and is picked up again
            // at the start of the next fill.
            m_intermediateBuff.position(i);
            m_cachingLeadingSurrogate = true;
        }
    }
}
