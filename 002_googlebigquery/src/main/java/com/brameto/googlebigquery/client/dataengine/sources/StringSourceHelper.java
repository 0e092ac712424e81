package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.slick.SlickColumn;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Objects;

/**
 * Helper for data sources holding character data.
 */
public class StringSourceHelper extends BinarySourceHelper<String>
{

    /** Our StringBuilder we use to avoid per call allocations. */
    private final StringBuildingOutputStream m_stringBuilder;

    /** Our Metadata to keep track of Charset */
    private final Charset m_charSet;

    public StringSourceHelper(final ILogger in_driverLog,
                              final IColumnDiagnostics in_columnDiagnostics,
                              final Charset in_charSet)
    {
        super(in_driverLog, in_columnDiagnostics, String.class);
        // The charset must not be null. It decodes both inline values and long data.
        m_charSet = Objects.requireNonNull(in_charSet);
        m_stringBuilder = new StringBuildingOutputStream(in_charSet);
    }

    /**
     * Lower level implementation to get the value as a string.
     *
     * @param in_warningListener
     *        Used to dispatch any warnings raised as a result of checking the cell.
     *
     * @return string
     *
     * @throws ErrorException
     *         if the value could not be retrieved.
     */
    public String getString(final IWarningListener in_warningListener) throws ErrorException
    {
        dispatchDiagnostics(in_warningListener);

        // Long data is streamed through a Reader into a new String. Inline data goes through the
        // reusable decoder instead.
        if (currentRowHasLongData())
        {
            try
            {
                return toString(doGetAsInputStream());
            }

            catch (final IOException ex)
            {
                // I/O failures surface unchecked, not as ErrorException.
                throw new RuntimeException(ex);
            }
        }

        return doGetAsString();
    }

    /**
     * Lower level implementation to get the value as a Reader. Returns null if
     * the inline value is null.
     *
     * @param in_warningListener
     *        Used to dispatch any warnings raised as a result of checking the cell.
     *
     * @return reader
     *
     * @throws ErrorException
     *         if the value could not be retrieved.
     */
    public Reader getAsReader(final IWarningListener in_warningListener) throws ErrorException
    {
        dispatchDiagnostics(in_warningListener);

        if (currentRowHasLongData())
        {
            // Long data always yields a reader; only a null inline value yields null.
            return toReader(doGetAsInputStream());
        }

        else
        {
            final String cString = doGetAsString();

            if (cString == null)
            {
                return null;
            }

            else
            {
                return new StringReader(cString);
            }
        }
    }

    /**
     * Lower level method that returns the current row as a string, using
     * the String builder.
     *
     * @return
     *         A string for the current row.
     */
    private String doGetAsString()
    {
        try
        {
            // Clears decoder state and any partial byte sequence left from an earlier cell, so
            // those bytes cannot leak into this value.
            m_stringBuilder.reset();
            // The stream is passed both as the byte sink and as the factory whose build() decodes
            // the bytes written to it.
            return getColumn().getOrCreate(m_stringBuilder, m_stringBuilder);
        }

        catch (final IOException in_ex)
        {
            throw new RuntimeException(in_ex);
        }
    }

    private final Reader toReader(final InputStream in_stream)
    {
        return new InputStreamReader(in_stream, m_charSet);
    }

    private String toString(final InputStream in_stream) throws IOException
    {
        final StringBuilder cBuilder = new StringBuilder();
        final Reader cReader = toReader(in_stream);
        // Reads in blocks of 65536 chars until end of stream. The whole value ends up in memory.
        final int cBuffLen = 65536;
        final char[] cBuff = new char[cBuffLen];

        int cBytesRead = -1;

        while ((cBytesRead =
                cReader.read(cBuff, 0, cBuff.length)) != -1)
        {
            cBuilder.append(cBuff, 0, cBytesRead);
        }

        return cBuilder.toString();
    }

    /**
     * Decodes bytes written through write(byte[], int, int) incrementally into one char buffer. A
     * single instance serves every cell, separated by reset().
     */
    private static class StringBuildingOutputStream extends OutputStream
        implements SlickColumn.DecompressedETCColumn.Factory<String>
    {
        // Our decoder is stateful (for interrupted byte sequences, so we need to hold on to it)
        private final CharsetDecoder m_decoder;

        // Room for the chars decoded from 1024 bytes in the worst case. This is used
        // to pass to the Decoder
        private final CharBuffer m_charBuff;

        // Holds an incomplete byte sequence; sized to the largest number of bytes per character in the charset
        private ByteBuffer m_underflowedData;

        public StringBuildingOutputStream(final Charset in_charSet)
        {
            m_decoder = in_charSet.newDecoder();
            // Room for the chars from 1024 bytes. For example, a charset with maxCharsPerByte 1.0
            // gives 1024 chars.
            m_charBuff = CharBuffer.allocate((int) Math.ceil(1024.0F * m_decoder.maxCharsPerByte()));
            // For example, a UTF-8 encoder reports maxBytesPerChar 3.0, so 3 bytes are kept for a
            // split sequence.
            m_underflowedData = ByteBuffer.allocate((int) Math.ceil(in_charSet.newEncoder().maxBytesPerChar()));
        }

        public void reset()
        {
            m_decoder.reset();
            m_underflowedData.clear();
            m_charBuff.clear();
        }

        @Override
        public void write(final int b) throws IOException
        {
            // Single-byte writes are rejected; bytes may only arrive through the array overload.
            throw new RuntimeException("Should never be called!");
        }

        @Override
        public void write(final byte[] in_b,
                          final int in_off,
                          final int in_len) throws IOException
        {
            assert in_len >= 0;

            if (in_len == 0)
            {
                return;
            }

            ByteBuffer cBuff = ByteBuffer.wrap(in_b, in_off, in_len);
            boolean cAtEndOfInput = false;

            // If we have underflowed data we have to deal with that first.
            while (m_underflowedData.position() > 0 && cBuff.hasRemaining())
            {
                while (m_underflowedData.put(cBuff.get()) != null)
                {
                    if (decodeUnderflowBuffer(cAtEndOfInput).isUnderflow() &&
                        cBuff.hasRemaining())
                    {
                        continue;
                    }

                    break;
                }
            }

            // Now that we've dealt with all underflowed data we can operate directly on our buffer.
            while (cBuff.hasRemaining())
            {
                // A trailing incomplete sequence is carried in m_underflowedData to the next write
                // or to getString.
                if (decode(cBuff, cAtEndOfInput).isUnderflow() &&
                    cBuff.hasRemaining())
                {
                    m_underflowedData.put(cBuff);
                }
            }
        }

        public String getString() throws CharacterCodingException
        {
            // Leftover bytes are decoded with end of input set, so a truncated sequence raises an
            // error instead of being dropped.
            decodeUnderflowBuffer(true);

            // The decoder needs a flush after the final decode to emit any chars it still holds.
            m_decoder.flush(m_charBuff);

            try
            {
                return m_charBuff.flip().toString();
            }

            finally
            {
                // Reset runs even when decoding throws, leaving the stream ready for the next
                // cell.
                reset();
            }
        }

        /**
         * Flips and then decodes the contents of the underflow buffer.
         * Will compact the buffer if not at end of input.
         */
        private CoderResult decodeUnderflowBuffer(final boolean in_atEndOfInput) throws CharacterCodingException
        {
            try
            {
                m_underflowedData.flip();
                return decode(m_underflowedData, in_atEndOfInput);
            }

            finally
            {
                // At end of input the buffer is left flipped; reset() clears it afterwards.
                if (!in_atEndOfInput)
                {
                    m_underflowedData.compact();
                }
            }
        }

        /**
         * Decodes the contents of a buffer. Will throw if CoderResult is an error type or if there is an
         * overflow (which shouldn't happen).
         *
         */
        private CoderResult decode(final ByteBuffer in_data, final boolean in_atEndOfInput) throws CharacterCodingException
        {
            final CoderResult cResult = m_decoder.decode(in_data, m_charBuff, in_atEndOfInput);

            assert !cResult.isOverflow();

            // newDecoder() reports malformed and unmappable input by default, so bad bytes throw
            // CharacterCodingException here.
            if (cResult.isError())
            {
                cResult.throwException();
            }

            return cResult;
        }

        @Override
        public String build()
        {
            try
            {
                return getString();
            }

            catch (final CharacterCodingException ex)
            {
                // build() cannot throw checked exceptions, so coding errors are wrapped unchecked.
                throw new RuntimeException(ex);
            }
        }
    }

}
