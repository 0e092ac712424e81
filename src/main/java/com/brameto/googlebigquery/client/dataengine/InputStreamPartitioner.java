package com.brameto.googlebigquery.client.dataengine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Cuts the bytes of an input stream into chunks of {@link #CHUNK_SIZE} bytes for pushing a parameter value;
 * the byte twin of {@link ReaderPartitioner}. The first call always gives a chunk (empty for an empty
 * stream); the one after the chunk that reaches the end of the stream gives null.
 */
public class InputStreamPartitioner extends StreamPartitioner
{
    /**
     * The stream; null once its end was reached.
     */
    private InputStream m_stream;

    /**
     * Constructor.
     *
     * @param in_stream The stream to cut.
     */
    public InputStreamPartitioner(InputStream in_stream)
    {
        m_stream = in_stream;
    }

    /**
     * Reads the next chunk: as many bytes as the stream gives, up to {@link #CHUNK_SIZE}.
     *
     * @return The chunk, ready to be read; null when the end of the stream was reached before.
     * @throws IOException If the stream cannot be read.
     */
    @Override
    public ByteBuffer next() throws IOException
    {
        if (null == m_stream)
        {
            return null;
        }

        byte[] chunk = new byte[CHUNK_SIZE];
        int length = 0;
        // read may return fewer bytes than asked, so the loop goes on until the chunk is full or
        // the end is reached.
        while (length < chunk.length)
        {
            int amountRead = m_stream.read(chunk, length, chunk.length - length);
            if (-1 == amountRead)
            {
                // From now on next gives null. A stream of exactly CHUNK_SIZE bytes gives a full
                // chunk, then an empty one, then null, because the full read does not see the end.
                m_stream = null;
                break;
            }
            length += amountRead;
        }
        return ByteBuffer.wrap(chunk, 0, length);
    }
}
