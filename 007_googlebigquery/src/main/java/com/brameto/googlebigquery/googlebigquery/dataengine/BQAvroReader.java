package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.gax.rpc.ServerStream;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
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
 * Runnable that reads the results containing messages from Googles BigQuery Storage API
 * It decodes each Avro row and adds it to the buffer manager
 */
public class BQAvroReader implements Runnable {
	/**
	 * One decoder is reused across all responses of the stream.
	 */
	private final DatumReader<GenericRecord> m_datumReader;
	private BinaryDecoder m_decoder = null;
	private Iterator<ReadRowsResponse> m_currentReadRowsIterator;
	private BQBufferManager m_bufferManager;
	private ILogger m_logger;

	public BQAvroReader(Schema schema, ServerStream<ReadRowsResponse> stream, BQBufferManager bufferManager, ILogger logger) {
		Preconditions.checkNotNull(schema);
		this.m_datumReader = new GenericDatumReader<>(schema);
		this.m_currentReadRowsIterator = stream.iterator();
		this.m_bufferManager = bufferManager;
		this.m_logger = logger;
	}

	/**
	 * Sets up the decoder for the Avro rows of the given response
	 *
	 * @param response the response holding the serialized rows
	 * @throws ErrorException if the response holds no Avro rows
	 */
	private void processRows(ReadRowsResponse response) throws ErrorException {
		if (response.hasAvroRows()) {
			final ByteString rows = response.getAvroRows().getSerializedBinaryRows();

			/* Reusing decoder saves performance */
			m_decoder = DecoderFactory.get().binaryDecoder(rows.toByteArray(), m_decoder);
		} else {
			// Thrown inside run(), this reaches the generic handler, which stops the buffer
			// manager with the error.
			throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name(), "Data not in AVRO format");
		}
	}

	@Override
	public void run() {
		try {
			while (m_currentReadRowsIterator.hasNext()) {
				final ReadRowsResponse response = m_currentReadRowsIterator.next();

				// may be able to do asynchronously, to start processing one while the other is
				// still loading
				processRows(response);
				// One response can hold many rows. A response with no serialized rows adds
				// nothing.
				while (!m_decoder.isEnd()) {
					// Passing null makes each row a new record. Reusing a record would overwrite
					// rows already held by the buffer manager.
					final GenericRecord row = m_datumReader.read(null, m_decoder);
					m_bufferManager.addRow(row);
				}
			}
			// The null row marks the end of the data. It is added only when every response was
			// read without error.
			m_bufferManager.addRow(null); // adds null row to bufferList
		} catch (InterruptedException e) {
			// An interrupt ends reading without the end marker and without reporting an error.
			LogUtilities.logDebug("AvroReader stopped", m_logger);
		} catch (Exception ex) {
			LogUtilities.logError(ex, m_logger);
			m_bufferManager.stopOnError(ex);
		}
	}
}
