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

/**
 * A helper object used to provide commonly shared individual functionality of different
 * data source types that represent character data.
 */
public class StringSourceHelper extends BinarySourceHelper<String>
{
    /**
     * The configured character set for the source.
     */
    private final Charset m_charSet;

    /**
     * Decodes the bytes of a non-long value into a string.
     */
    private final StringBuildingOutputStream m_stringBuilder;

    /**
     * Construct a new helper.
     * @param log           The logger to use when a private column container must be created, injected to satisfy dependencies.
     * @param diagnostics   The diagnostics about the column used to provide data when retrieving from this source.
     * @param charSet       The character set of the source.
     */
    public StringSourceHelper(ILogger log, IColumnDiagnostics diagnostics, Charset charSet)
    {
        super(log, diagnostics, String.class);
        m_charSet = charSet;
        m_stringBuilder = new StringBuildingOutputStream(charSet);
    }

    /**
     * Gets the string data of the current row, reading it fully from the stream when the row holds long data.
     * @param warningListener The listener receiving the dispatched diagnostics.
     * @return the string data of the current row.
     * @throws ErrorException if an error occurs
     */
    public String getString(IWarningListener warningListener) throws ErrorException

    {
        // Diagnostics go out before either branch, so they are reported the same way for long and
        // inline values.
        dispatchDiagnostics(warningListener);

        if (currentRowHasLongData())
        {
            try
            {
                // Long data is read to the end and held in memory as one string. Use getAsReader
                // to avoid that.
                return toString(doGetAsInputStream());
            }
            catch (IOException ex)
            {
                // IOException is wrapped unchecked because this method declares only
                // ErrorException.
                throw new RuntimeException(ex);
            }
        }
        else
        {
            return doGetAsString();
        }
    }

    /**
     * Return the content of the underlying data as a reader. If the
     * data was transferred in multiple chunks, then the underlying stream
     * is not read for the full set of data until read has been called on the
     * retrieved reader.
     * @param warningListener The listener receiving the dispatched diagnostics.
     * @return a reader representation of the data from the active row, or null if there is no data
     * @throws ErrorException if an error occurs
     */
    public Reader getAsReader(IWarningListener warningListener) throws ErrorException
    {
        dispatchDiagnostics(warningListener);

        if (currentRowHasLongData())
        {
            // Nothing is read here. Bytes are pulled from the stream and decoded only when the
            // caller reads the Reader.
            return toReader(doGetAsInputStream());
        }

        String str = doGetAsString();

        // A null row gives a null Reader, not an empty one.
        return str == null ? null : new StringReader(str);
    }


    /**
     * Gets the string data from the current row.
     * @return The string data.
     */
    private String doGetAsString()
    {
        // Clears decoder, pending bytes and chars, so nothing from an earlier row, including one
        // whose build failed, leaks into this value.
        m_stringBuilder.reset();
        try
        {
            // The builder is both the byte sink and the factory: the column writes the value's
            // bytes into it, then calls build to get the String.
            return (String) getColumn().getOrCreate(m_stringBuilder, m_stringBuilder);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }
    private final Reader toReader(InputStream inputStream)
    {
        return new InputStreamReader(inputStream, m_charSet);
    }

    private String toString(InputStream inputStream) throws IOException
    {
        final StringBuilder sb = new StringBuilder();
        final Reader reader = toReader(inputStream);
        // The long value is decoded in chunks of up to 65536 chars and appended until the Reader
        // returns -1.
        final char[] buffer = new char[65536];
        for  (int numRetrieved; (numRetrieved = reader.read(buffer, 0, buffer.length)) != -1;)
        {
            sb.append(buffer, 0, numRetrieved);
        }
        return sb.toString();
    }


    /**
     * Decodes bytes that arrive in arbitrary chunks. A character split across two writes is kept
     * in m_underflowedData until its remaining bytes arrive.
     */
    private static class StringBuildingOutputStream extends OutputStream
    implements SlickColumn.DecompressedETCColumn.Factory<String>
    {
        private final CharsetDecoder m_decoder;
        private final CharBuffer m_charBuff;
        private ByteBuffer m_underflowedData;
        
        public StringBuildingOutputStream(Charset forCharSet)
        {
            m_decoder = forCharSet.newDecoder();

            final int targetSize = 1024;
            // The char buffer holds the decoded output of 1024 input bytes. For example, a decoder
            // with maxCharsPerByte 1.0 gives 1024 chars. The buffer never grows.
            final int maxCharSize = (int) Math.ceil(((float) targetSize) * ((float) m_decoder.maxCharsPerByte()));


            m_charBuff = CharBuffer.allocate(maxCharSize);
            // holds the bytes of at most one incomplete character
            m_underflowedData = ByteBuffer.allocate((int) Math.ceil(forCharSet.newEncoder().maxBytesPerChar()));
        }

        public void reset()
        {
            m_decoder.reset();
            m_underflowedData.clear();
            m_charBuff.clear();
        }


        @Override
        public void write(int b) throws IOException
        {
            // Only array writes are supported; a single-byte write fails at once.
            throw new RuntimeException("Should never be called!");
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            assert len >= 0;
            if (len == 0)
            {
                return;
            }

            final ByteBuffer bb = ByteBuffer.wrap(b, off, len);


            // Any pending partial character is finished first, one byte at a time, until the
            // decoder stops underflowing or this chunk runs out.
            while (m_underflowedData.position() > 0 && bb.hasRemaining()) // have partial char to complete
             {
                 do
                 {
                     m_underflowedData.put(bb.get()); // put next byte

                 }
                 while (decodeUnderflowBuffer(false).isUnderflow()
                         && bb.hasRemaining()); // until there is enough bytes to construct new character
             }

             while (bb.hasRemaining())
             {
                 // On underflow with bytes still left, the tail is an incomplete character. It is
                 // kept for the next write, and the pending buffer holds up to maxBytesPerChar
                 // bytes.
                 if (decode(bb, false).isUnderflow()
                         && bb.hasRemaining())
                 {
                     // buffer the underflow
                     m_underflowedData.put(bb);
                 }
             }

        }

        /**
         * Pending bytes are decoded with endOfInput true, so a character cut off at the end of the
         * value is reported as an error, not dropped.
         */
        public String getString() throws CharacterCodingException
        {
              // Decode any remaining partial data as the end of input.
              decodeUnderflowBuffer(true);

              // Process remaining char data in decoder
              m_decoder.flush(m_charBuff);

              // The finally block resets the builder even if toString fails, so the next value
              // starts from an empty state.
              try
              {
                  // finish (flip) the buffer and immediately convert to string (which copies the chars).
                  String s = m_charBuff.flip().toString();
                  return s;
              }
              finally
              {
                  // clean up.
                  reset();
              }


        }


        /**
         * Decodes the underflow buffer (and compacts it).
         *
         * @param endOfInput whether decoding is at the end of input
         * @return the result of decoding
         * @throws CharacterCodingException
         */
        private CoderResult decodeUnderflowBuffer(boolean endOfInput) throws CharacterCodingException
        {
            // Pending bytes are flipped for reading, then compacted back so unread bytes stay at
            // the front for the next write. Compaction is skipped at end of input because
            // getString resets afterwards.
            try
            {
                // prepare the underflowed bytes for decoding
                m_underflowedData.flip();

                // attempt to decode
                CoderResult res = decode(m_underflowedData, endOfInput);
                return res;
            }
            finally
            {
                // compact the underflow buffer
                // but only if not at the end of input
                if (!endOfInput)
                {
                    m_underflowedData.compact();
                }
            }
        }

       private CoderResult decode(ByteBuffer decLongBuf, boolean endOfInput) throws CharacterCodingException
         {
             final CoderResult res = m_decoder.decode(decLongBuf, m_charBuff, endOfInput);

             // A full char buffer is detected only when assertions are enabled. Otherwise the
             // overflow result is returned to the caller.
             assert !res.isOverflow();
             // A decoder from newDecoder reports malformed or unmappable input, so bad bytes
             // surface here as CharacterCodingException.
             if (res.isError())
             {
                 // throw the exception generated for the result.
                 res.throwException();
             }

             return res;
         }

        @Override
        public String build()
        {
            try
            {
                return getString();
            }
            catch (CharacterCodingException ex)
            {
                // The factory's build cannot throw checked exceptions, so a decoding failure is
                // wrapped unchecked.
                throw new RuntimeException(ex);
            }
        }

    }

}
