package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.gax.rpc.ServerStream;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.common.base.Preconditions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Iterator;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;

/**
 * Drains one Storage API read stream on its own thread. Each response holds a block of Avro rows,
 * which are decoded and handed to the buffer manager one record at a time. A null record marks the
 * end of the stream.
 */
public class BQAvroReader implements Runnable {
  private final DatumReader<GenericRecord> m_datumReader;
  private BinaryDecoder m_decoder;
  private Iterator<ReadRowsResponse> m_currentReadRowsIterator;
  private BQBufferManager m_bufferManager;
  private ILogger m_logger;

  public BQAvroReader(Schema avroSchema, ServerStream<ReadRowsResponse> currentRowsReadRowsStream, BQBufferManager bM, ILogger logger) {
    Preconditions.checkNotNull(avroSchema);
    m_datumReader = new GenericDatumReader<GenericRecord>(avroSchema);
    m_currentReadRowsIterator = currentRowsReadRowsStream.iterator();
    m_bufferManager = bM;
    m_logger = logger;
  }

  /**
   * Process all the rows individually
   * 
   * @param row
   * @throws ErrorException
   */
  private void processRows(ReadRowsResponse row) throws ErrorException  {
    if (row.hasAvroRows()) {
      // Passing the previous decoder lets the factory reuse it for the next block.
      m_decoder =
          DecoderFactory.get()
              .binaryDecoder(row.getAvroRows().getSerializedBinaryRows().toByteArray(), m_decoder);
    } else {
      throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name() , "Data not in AVRO format");
    }
  }

  /**
   * This is the running routine in the thread. Everytime there's something in the m_currentReadRowsIterator, it will process it.
   */
  @Override
  public void run() {
    try {
      while (m_currentReadRowsIterator.hasNext()) { 
        // Process each block of rows through the AvroRowReader
        ReadRowsResponse row = m_currentReadRowsIterator.next();
        processRows(row);
        while (! m_decoder.isEnd()) {
          // Use the decoder to parse out values for each property according to
          // the types and props that you previously defined in your schema.
          // Use the provider methods to get more specific types.
          GenericRecord record = null;
          // A null target makes the reader allocate a new record. The record is queued and read
          // later, so reusing one instance would overwrite rows still waiting in the queue.
          record = m_datumReader.read(record, m_decoder);
          m_bufferManager.addRow(record);
        }
      }
      // The null record tells the buffer manager that the stream is finished.
      m_bufferManager.addRow(null);
    } catch (Exception e) {
      if (e instanceof RuntimeException) {
        // A RuntimeException caused by InterruptedException is treated as a normal stop, as
        // happens when cleanUp calls shutdownNow. Any other error is recorded through stopOnError
        // so that getNextRow can rethrow it to the consumer.
        if (null == e.getCause() || e.getCause().getClass() != InterruptedException.class) {
          LogUtilities.logError(e, m_logger);
          m_bufferManager.stopOnError(e);
          throw (RuntimeException)e;
        } else {
          //Interrupted
          LogUtilities.logDebug("AvroReader stopped", m_logger);
        }
      } else {
        // This also covers an InterruptedException thrown directly by addRow, which is recorded as
        // an error.
        LogUtilities.logError(e, m_logger);
        m_bufferManager.stopOnError(e);
      }
    }
  }

}
