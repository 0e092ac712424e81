package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Provides client-side access to streaming long data, fetched from the server
 * in chunks.
 */

public class LongData extends InputStream
{

  /**
   * The request size for data.
   */
  private static final int REQUEST_SIZE = 65536;

  /**
   * The currently open statement.
   * Set to null when the stream is closed.
   */
  private SCStatement m_statement;

  /**
   * The row being accessed.
   */
  private final long m_row;

  /**
   * The column being accessed.
   */
  private final int m_column;

  /**
   * The position of the mark - the byte offset at which the next sequence of
   * bytes will be retrieved after a call to reset.
   */
  private long m_mark = 0;

  /**
   * The byte offset to request when the next chunk is retrieved.
   * reset() sets this to the marked position.
   */
  private long m_nextChunkStartPos = 0;

  /**
   * If true, we've received the last chunk.
   * (However, there may be unretrieved bytes left in that final chunk.)
   */
  private boolean m_isLastChunk = false;

  /**
   * The outstanding data request.
   * If non-null this means we are currently waiting for the response.
   */
  private ResponseQueue m_chunkResponse;

  /**
   * The ByteBuffer containing a chunk of data.
   */
  private ByteBuffer m_retrievedData;

  /**
   * The number of bytes returned to the caller from the current chunk.
   * Every time we return data from read(), we increment this by the amount
   * returned.
   */
  private int m_bytesReturnedFromCurrBuff = 0;


  /**
   * The constructor sends the first NEED request at once, so data is already on its way before the
   * first read.
   */
  public LongData(final long row, final int column,
      final SCStatement statement)
      throws ErrorException
  {
    m_statement = statement;
    m_row = row;
    // Every NEED message carries this value, one higher than the column passed in.
    m_column = column + 1;

    fetchLongData();
  }

  public boolean isClosed()
  {
    return m_statement == null;
  }

  /**
   * Counts only bytes already buffered from the current chunk, so 0 does not mean the stream has
   * ended.
   */
  public int available() throws IOException
  {
    checkIfClosed();

    /*
     * If we have retrieved data, return its remaining bytes; otherwise return
     * 0, which indicates that we need to send a request to the server.
     */
    return m_retrievedData == null ? 0 : m_retrievedData.remaining();
  }

  /**
   * Cancels any in-flight chunk request so its response is not left pending. Calling close again
   * does nothing, but every other method then throws IllegalStateException.
   */
  @Override
  public void close() throws IOException
  {
    if (!isClosed())
    {
      if (m_chunkResponse != null)
      {
        m_statement.getParentConnection().cancel(
            m_statement, m_chunkResponse.getRequestId());
        m_chunkResponse = null;
      }

      m_statement = null;
    }
  }

  /**
   * Any failure while fetching a chunk is wrapped in an IOException, as InputStream callers
   * expect.
   */
  @Override
  public int read() throws IOException
  {
    checkIfClosed();

    try
    {
      if (!hasMoreData()) return -1;
    }
    catch (final Exception ex)
    {
      throw new IOException(ex);
    }

    // Increment the same amount we instruct the client to retrieve.
    m_bytesReturnedFromCurrBuff++;

    // Masking turns a signed byte such as -1 into 255, so a data byte is never mistaken for the -1
    // end marker.
    return m_retrievedData.get() & 0xFF;
  }

  /**
   * readLimit is ignored. The mark is an absolute byte offset, and reset fetches again from the
   * server instead of keeping bytes in memory.
   */
  @Override
  public synchronized void mark(final int readLimit)
  {
    checkIfClosed();

    if (m_retrievedData == null)
    {
      m_mark = 0;
    }
    else
    {
      // m_nextChunkStartPos is the end of the current chunk; step back over
      // the bytes not yet returned.
      m_mark = m_nextChunkStartPos - m_retrievedData.remaining();
    }
  }

  @Override
  public boolean markSupported()
  {
    checkIfClosed();
    return true;
  }

  /**
   * Bounds are checked before anything else, as InputStream requires. A zero length still returns
   * -1 when nothing is left, and 0 when bytes remain.
   */
  @Override
  public int read(final byte [] output, final int offset, final int length)
      throws IOException
  {
    if (offset < 0 || length < 0 || length > output.length - offset)
    {
      throw new IndexOutOfBoundsException();
    }

    checkIfClosed();

    // If we don't have any data left, fetch the next chunk
    try
    {
      if (!hasMoreData()) return -1;
    }
    catch (final Exception ex)
    {
      throw new IOException(ex);
    }

    // Don't retrieve more bytes than can be stored in the output.
    final int bytesToRetrieve = Math.min(length, m_retrievedData.remaining());

    // Retrieve the data.
    m_retrievedData.get(output, offset, bytesToRetrieve);

    m_bytesReturnedFromCurrBuff += bytesToRetrieve;

    return bytesToRetrieve;
  }

  /**
   * Throws away the buffered chunk and any prefetch request and starts again from the mark.
   * Because the last-chunk flag is cleared, this also works after the end of the stream.
   */
  @Override
  public synchronized void reset() throws IOException
  {
    checkIfClosed();

    // The outstanding request is for data after the current chunk, so its response would arrive at
    // the wrong offset.
    if (m_chunkResponse != null)
    {
      m_statement.getParentConnection().cancel(
          m_statement, m_chunkResponse.getRequestId());
      m_chunkResponse = null;
    }

    m_retrievedData = null;
    // We're resetting to the marked byte count - set this as the next chunk's
    // start position & retrieve the data from this position.
    m_nextChunkStartPos = m_mark;
    m_bytesReturnedFromCurrBuff = 0;
    // Must be cleared before fetchLongData, which asserts that no last chunk has been seen.
    m_isLastChunk = false;

    try
    {
      // Re-fetch the data.
      fetchLongData();
    }
    catch (final ErrorException ex)
    {
      throw new IOException(ex);
    }
  }

  /**
   * Checks to see if there is still data to retrieve, and attempts to
   * fetch more if required.
   *
   *  @return  True if there is data to retrieve.
   */
  private boolean hasMoreData() throws ErrorException
  {
    // If we have no data or no bytes left in the current chunk, fetch the
    // next chunk of data.
    if (m_retrievedData != null && m_retrievedData.hasRemaining())
    {
      return true;
    }

    // Once the last chunk has been seen this fetches nothing, so an exhausted buffer then gives
    // false.
    fetchNextChunk();
    if (m_retrievedData != null && m_retrievedData.hasRemaining())
    {
      return true;
    }

    return false;
  }

  /**
   * Gets the full response message from server, parses and returns the
   * ByteBuffer of data.
   *
   * This will block until a data response is available.
   *
   * Precondition: m_chunkResponse is non-null.
   *
   * @return  The buffer of data.
   */
  private ByteBuffer parseLongData() throws ErrorException
  {
    LogUtilities.logFunctionEntrance(m_statement.getLog());
    assert m_chunkResponse != null;

    // Blocks on the response queue until a DATA message arrives and hands that message back as it
    // is.
    final Message message =
        new ResponseQueue.DefaultLoop<Message>() {
        @Override
      protected Message conditionTrue(final Message msg)
            throws ErrorException
        {
          // We're just returning the message
          return msg;
        }
      }.loop(m_chunkResponse, Razor.OpCode.DATA,
        m_statement.getProtocolTools().getProtocol(),
        m_statement.getWarningListener());

    assert message != null;

    m_isLastChunk = m_statement.getProtocolTools().getProtocol().
      parseDataResponse(message);

    // Adding the payload size to the next start offset means the next NEED asks for the following
    // byte. For example, starting at 0, a 65536-byte chunk moves it to 65536.
    final ByteBuffer buffer = message.getBuffer().getBuffer();

    // Update chunk size, and null out request.
    m_nextChunkStartPos += buffer.remaining();
    // With no request outstanding, fetchLongData's precondition holds and close and reset have
    // nothing to cancel.
    m_chunkResponse = null;

    return buffer;
  }

  /**
   * Sends a data request to the server for this object.
   * This does not retrieve the data, it only sends off the request.
   * Precondition: No request is outstanding. (m_chunkResponse is null)
   * Precondition: This is not the last chunk.
   */
  private void fetchLongData() throws ErrorException
  {
    LogUtilities.logFunctionEntrance(m_statement.getLog());
    assert m_chunkResponse == null;
    assert !m_isLastChunk;

    // Asks for up to REQUEST_SIZE bytes starting at m_nextChunkStartPos. The server may return
    // fewer.
    final ResizableByteBuffer buffer = new ResizableByteBuffer();
    m_statement.getProtocolTools().getProtocol()
    .writeNeedMessage(buffer, m_statement.getHandle(), m_row, m_column,
        m_nextChunkStartPos, REQUEST_SIZE);
    buffer.flip();

    m_chunkResponse = m_statement.sendRequest(buffer,
        Razor.OpCode.NEED, true);

  }

  /**
   * Awaits the outstanding data response, parses it, and saves
   * the retrieved data.
   *
   * Blocks until the data response is available.
   *
   * If this was not the last chunk, the request for the next chunk is sent
   * right away.
   */
  private void fetchNextChunk() throws ErrorException
  {
    if (!m_isLastChunk)
    {
      // Normally the constructor, reset or the previous fetch has already sent this request.
      if (m_chunkResponse == null)
      {
        fetchLongData();
      }
      m_retrievedData = parseLongData();
      m_bytesReturnedFromCurrBuff = 0;

      // If we're not on the last chunk, initiate retrieving the next chunk.
      if (!m_isLastChunk)
      {
        // The next chunk is prefetched while the caller reads this one. There is never more than
        // one request outstanding.
        fetchLongData();
      }
    }
  }

  /**
   * Throws an unchecked IllegalStateException, not IOException, even from read methods.
   */
  private void checkIfClosed()
  {
    if (isClosed())
    {
      throw new IllegalStateException("Closed!");
    }
  }

}
