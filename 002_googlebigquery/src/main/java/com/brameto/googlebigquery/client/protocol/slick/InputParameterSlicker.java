package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.dataengine.sinks.BinarySink;
import com.brameto.googlebigquery.client.dataengine.sinks.BitBooleanSink;
import com.brameto.googlebigquery.client.dataengine.sinks.ClientDataSink;
import com.brameto.googlebigquery.client.dataengine.sinks.DateSink;
import com.brameto.googlebigquery.client.dataengine.sinks.DecimalSink;
import com.brameto.googlebigquery.client.dataengine.sinks.DoubleSink;
import com.brameto.googlebigquery.client.dataengine.sinks.FloatSink;
import com.brameto.googlebigquery.client.dataengine.sinks.GuidSink;
import com.brameto.googlebigquery.client.dataengine.sinks.PluginDataSink;
import com.brameto.googlebigquery.client.dataengine.sinks.SignedBigIntSink;
import com.brameto.googlebigquery.client.dataengine.sinks.SignedIntSink;
import com.brameto.googlebigquery.client.dataengine.sinks.SignedSmallIntSink;
import com.brameto.googlebigquery.client.dataengine.sinks.SignedTinyIntSink;
import com.brameto.googlebigquery.client.dataengine.sinks.StringSink;
import com.brameto.googlebigquery.client.dataengine.sinks.TimeSink;
import com.brameto.googlebigquery.client.dataengine.sinks.TimestampSink;
import com.brameto.googlebigquery.client.dataengine.sinks.UnsignedBigIntSink;
import com.brameto.googlebigquery.client.dataengine.sinks.UnsignedIntSink;
import com.brameto.googlebigquery.client.dataengine.sinks.UnsignedSmallIntSink;
import com.brameto.googlebigquery.client.dataengine.sinks.UnsignedTinyIntSink;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int8ColumnContainer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSink;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.ISqlDataSinkVector;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.serverdsiiplugin.Plugin;
import com.brameto.googlebigquery.serverdsiiplugin.data.Serializer;
import com.brameto.googlebigquery.serverdsiiplugin.exceptions.PluginException;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * The bulk protocol (as implemented here) consists of batches of data, where
 * each batch has a set of rows for each query parameter.  This specifies
 * different orientation than the other methods of binding parameter data,
 * where each row represents an execution of a statement.
 *
 * The job of this class is to convert between the "normal" orientation and
 * the batched protocol (where we can't do execution until the full set of
 * rows are added).  Thus we stream in and cache the data, then send it off
 * in a batch.
 *
 * We also have to break up the batches so that they don't overflow request
 * messages, so the size of each following batch is scaled from the size of
 * the previously serialized one.
 *
 * In addition to storing the actual data through a set of ClientDataSinks, we
 * need to store a column that tells us whether parameters came in through a
 * streaming call.  Whenever we have a parameter that did come in as a
 * stream, we fill in the values leading up to that row in that parameter's
 * column, then use the rest of the data for buffering.
 */
public class InputParameterSlicker implements ISqlDataSinkVector {
  public static InputParameterSlicker create(
      final SCStatement statement,
      final List<SCParameterMetadata> paramMetadata)
      throws ErrorException {
    // With no input parameters there is nothing to batch, so callers get null rather than an
    // instance and must check for it.
    if (!hasInputParameters(paramMetadata)) {
      return null;
    } else {
      return new InputParameterSlicker(statement, paramMetadata);
    }
  }

  private InputParameterSlicker(
      final SCStatement statement,
      final List<SCParameterMetadata> paramMetadata)
      throws ErrorException {
    m_statement = statement;
    // The data sinks must exist before the flag columns, because createFlagColumns sizes its array
    // from m_dataSinks and creates a column only where a sink exists.
    m_dataSinks = createDataSinks(paramMetadata);
    m_flagColumns = createFlagColumns(paramMetadata);
  }

  /**
   * @param streamPartitionersByParamNumber should have the same size as the
   * number of params and contain a map for each.
   * @param rowOffset the offset into the overall stream of rows for the
   * calling statement.  Used to generate the row ID for any streams pushed
   * during this batch.
   * @return the data for the current batch if we have reached the end of a
   * batch.
   */
  public IClientProtocol.InputParamDataSource addBatch(
      final List<Map<Long, StreamPartitioner>> streamPartitionersByParamNumber,
      final long rowOffset)
      throws ErrorException {
    for (int i = 0; i < m_dataSinks.length; i++) {
      if (m_dataSinks[i] != null) {
        final ClientDataSink sink = m_dataSinks[i];

        // Save any streamed data and record to indicate that one of the
        // params was pushed.
        final Razor.ParamSourceState newColumnState;
        // A non-null stream means this parameter was pushed for the row about to be appended, so
        // it must be read before sink.addBatch() below.
        final StreamPartitioner libDBStreamPartitioner = wrap(sink.getCurrentStream());
        if (libDBStreamPartitioner != null) {
          // Flag columns stay empty until the first push in a chunk, which keeps chunks without
          // streams free of flag data.
          if (!m_hasPushedParam) {
            // This is the first param pushed, so no flags were generated
            // yet; fill them in for the data added before it.
            fillInFlagsForPreviousBatches(i);
            m_hasPushedParam = true;
          }
          // The 1-based row corresponding to this stream.
          final long streamRowId = m_chunkSize + rowOffset + 1;
          // The list needs one map per parameter index, including non-input ones, since it is
          // indexed by i.
          final Object previousMapping =
              streamPartitionersByParamNumber.get(i).put(
                  streamRowId, libDBStreamPartitioner);
          // Each parameter can register at most one stream per row ID.
          assert previousMapping == null;

          newColumnState = Razor.ParamSourceState.PARAM_PUSHED;
        } else {
          // This column is non-streamed.  It still needs a flag if a
          // different parameter was pushed in this batch.
          newColumnState = Razor.ParamSourceState.PARAM_DATA;
        }

        // If we've been getting streamed params, then we have to fill in
        // whether the param came in via a stream.
        if (m_hasPushedParam) {
          // Once pushes have started, every input column gets exactly one flag per row, so all
          // flag columns stay at m_chunkSize entries.
          m_flagColumns[i].putUInt8(newColumnState.getAsShort());
        }

        // Now go ahead and append the row.
        sink.addBatch();
      }
    }

    m_chunkSize += 1;

    // The threshold is m_nextChunkSize, which is 101 for the first chunk and is rescaled after
    // each flush.
    return shouldFlush() ? flush() : null;
  }

  /**
   * Adapts the plugin's stream to the data engine's StreamPartitioner; null means the parameter
   * was not pushed for this row.
   */
  private static StreamPartitioner wrap(
      final Serializer.StreamPartitioner toWrap) {
    if (toWrap == null) {
      return null;
    } else {
      return new StreamPartitioner() {
        @Override
        public ByteBuffer next() throws IOException {
          return toWrap.next();
        }
      };
    }
  }

  public IClientProtocol.InputParamDataSource flush() throws ErrorException {
    // With no pending rows this returns null, so doFlush never sees an empty chunk. Otherwise
    // doFlush runs when the source is built, so this object's state is already cleared when flush
    // returns, not when serialize is called.
    return m_chunkSize == 0 ? null : new IClientProtocol.InputParamDataSource() {
      // Captured before doFlush() clears the state.
      private final boolean hasPushedParams = m_hasPushedParam;
      private final ByteBuffer serializedInputParamChunk = doFlush();

      @Override
      public void serialize(final ResizableByteBuffer buffer)
          throws ErrorException {
        buffer.put(serializedInputParamChunk);
      }

      @Override
      public boolean hasPushedParams() {
        return hasPushedParams;
      }
    };
  }

  public int getCurrentChunkSize() {
    return m_chunkSize;
  }

  /**
   * This also resets m_nextChunkSize, so doFlush must set the computed size after calling clear.
   */
  public void clear() throws ErrorException {
    for (int i = 0; i < m_dataSinks.length; i++) {
      if (m_dataSinks[i] != null) {
        m_dataSinks[i].clear();
        m_flagColumns[i].clear();
      }
    }

    m_hasPushedParam = false;
    m_chunkSize = 0;
    m_nextChunkSize = INITIAL_CHUNK_SIZE;
  }

  //-------------------------------------------------------------------
  // ISqlDataSinkVector implementation
  //-------------------------------------------------------------------
  @Override
  public IJDBCDataSink getSqlDataSink(int columnIndex) throws ErrorException {
    // Returns null for parameters that are not inputs.
    return m_dataSinks[columnIndex];
  }

  //-------------------------------------------------------------------
  // private helpers
  //-------------------------------------------------------------------
  private ByteBuffer doFlush()
      throws ErrorException {
    assert m_chunkSize > 0;
    final ResizableByteBuffer buffer = new ResizableByteBuffer();
    final ISerializer serializer = m_statement.getProtocolTools().getSerializer();

    // We have to figure out the actual size of the data serialized so that we
    // can scale future batches to that size.
    serializeData(serializer, buffer);
    serializeFlags(serializer, buffer);

    // Now actually flush to a byte buffer.
    final ByteBuffer chunk = buffer.getBuffer();
    // After flip, remaining() is the number of serialized bytes, which is used for sizing below.
    chunk.flip();

    // And compute size of the next chunk (before we clear stats!)
    final int nextChunkSize = computeNextChunkSize(buffer.getBuffer().remaining());
    clear();
    // This must follow clear(), which would otherwise put the size back to INITIAL_CHUNK_SIZE.
    m_nextChunkSize = nextChunkSize;

    return chunk;
  }

  private void serializeData(
      final ISerializer serializer,
      final ResizableByteBuffer buffer) {
    serializer.serializeEnslick(buffer, new ISerializer.ISlickSerializer() {
      @Override
      public void serialize(final ResizableByteBuffer buffer) {
        // Null sinks (non-input parameters) are skipped, so only input columns are written, in
        // parameter order.
        for (final ClientDataSink sink : m_dataSinks) {
          if (sink != null) {
            sink.serialize(buffer);
          }
        }
      }

      @Override
      public long getNumRows() {
        return m_chunkSize;
      }
    });
  }

  private void serializeFlags(
      final ISerializer serializer,
      final ResizableByteBuffer buffer) {
    if (m_hasPushedParam) {
      serializer.serializeEnslick(buffer, new ISerializer.ISlickSerializer() {
        @Override
        public void serialize(final ResizableByteBuffer buffer) {
          for (final Int8ColumnContainer column : m_flagColumns) {
            if (column != null) {
              column.compress(buffer);
            }
          }
        }

        @Override
        public long getNumRows() {
          return m_chunkSize;
        }
      });
    } else {
      // An empty chunk takes the flag position, so a request always carries a data chunk followed
      // by a flag chunk.
      serializer.serializeEmptySlickChunk(buffer);
    }
  }

  /**
   * bufferSize 20200 over 101 rows gives 200 bytes per row, so the next chunk is 65536 / 200 = 327
   * rows. Under one byte per row, the cap of 10000 is used. Over 65536 bytes per row, the result
   * is 0, so every later row flushes on its own.
   */
  private int computeNextChunkSize(final int bufferSize) {
    // m_chunkSize is never zero here, because doFlush asserts it and computes this before clear().
    final int bytesPerRow = bufferSize / m_chunkSize;
    return 0 < bytesPerRow ? TARGET_RQ_SIZE / bytesPerRow : UPPER_BOUND_CHUNK_SIZE;
  }

  private boolean shouldFlush() {
    return m_chunkSize >= m_nextChunkSize;
  }

  /**
   * Returns true as soon as one parameter is INPUT or INPUT_OUTPUT; an empty list or one holding
   * only other kinds yields false.
   */
  private static boolean hasInputParameters(final List<SCParameterMetadata> paramMetadata) {
    for (final SCParameterMetadata metaData : paramMetadata) {
      switch (metaData.getParameterType()) {
        case INPUT: case INPUT_OUTPUT:
          return true;
        default:
          break;
      }
    }
    return false;
  }

  private ClientDataSink[] createDataSinks(final List<SCParameterMetadata> paramMetadata)
      throws ErrorException {
    final ClientDataSink[] sinks = new ClientDataSink[paramMetadata.size()];
    final Plugin serverDSIIPlugin = m_statement.getParentConnection().getServerDSIIPlugin();
    final IWarningListener warningListener = m_statement.getWarningListener();
    final ILogger log = m_statement.getLog();

    // Create the sinks for every input parameter.
    for ( int i = 0; i < paramMetadata.size(); i++) {
      final SCParameterMetadata metadata = paramMetadata.get(i);

      // The plugin is asked first for every parameter, whatever its kind; a sink it returns takes
      // the slot and the type switch is skipped.
      if (serverDSIIPlugin != null) {
        try {
          final PluginDataSink sink = PluginDataSink.tryToCreate(serverDSIIPlugin, metadata, log, warningListener);
          if (sink != null) {
            sinks[i] = sink;
            continue;
          }
        } catch (PluginException e) {
          // The rethrown exception carries the plugin exception's message and cause.
          throw SCDriver.s_SCExceptionBuilder.createGeneralException(e.getMessage(), e.getCause());
        }
      }

      final ConversionDiagnostics diagnostics =
          new ConversionDiagnostics(
              "Parameter " + (i + 1),
              warningListener,
              log,
              true);

      switch (metadata.getParameterType()) {
        case INPUT: case INPUT_OUTPUT:

          final TypeMetadata typeMetadata = metadata.getTypeMetadata();
          switch (typeMetadata.getType()) {
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NVARCHAR:
            case -8:
            case -10:
              sinks[i] = new StringSink(metadata.getEncoding().getCharset(), diagnostics, m_statement.getConversionConfig());
              break;

            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
              sinks[i] = new DecimalSink(typeMetadata, diagnostics, m_statement.getConversionConfig());
              break;
            case -11: // GUID
              sinks[i] = new GuidSink(diagnostics, m_statement.getConversionConfig());
              break;
            case java.sql.Types.BIT:
            case java.sql.Types.BOOLEAN:
              sinks[i] = new BitBooleanSink(diagnostics, m_statement.getConversionConfig());
              break;
            case java.sql.Types.TINYINT:
              if (typeMetadata.isSigned()) {
                sinks[i] = new SignedTinyIntSink(diagnostics, m_statement.getConversionConfig());
              } else {
                sinks[i] = new UnsignedTinyIntSink(diagnostics, m_statement.getConversionConfig());
              }
              break;
            case java.sql.Types.SMALLINT:
              if (typeMetadata.isSigned()) {
                sinks[i] = new SignedSmallIntSink(diagnostics, m_statement.getConversionConfig());
              } else {
                sinks[i] = new UnsignedSmallIntSink(diagnostics, m_statement.getConversionConfig());
              }
              break;
            case java.sql.Types.INTEGER:
              if (typeMetadata.isSigned()) {
                sinks[i] = new SignedIntSink(diagnostics, m_statement.getConversionConfig());
              } else {
                sinks[i] = new UnsignedIntSink(diagnostics, m_statement.getConversionConfig());
              }
              break;
            case java.sql.Types.BIGINT:
              if (typeMetadata.isSigned()) {
                sinks[i] = new SignedBigIntSink(diagnostics, m_statement.getConversionConfig());
              } else {
                sinks[i] = new UnsignedBigIntSink(diagnostics, m_statement.getConversionConfig());
              }
              break;
            case java.sql.Types.REAL:
              sinks[i] = new FloatSink(diagnostics, m_statement.getConversionConfig());
              break;
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
              sinks[i] = new DoubleSink(diagnostics, m_statement.getConversionConfig());
              break;
            case java.sql.Types.DATE:
              sinks[i] = new DateSink(diagnostics, m_statement.getConversionConfig());
              break;
            case java.sql.Types.TIME:
              sinks[i] = new TimeSink(typeMetadata, diagnostics, m_statement.getConversionConfig());
              break;
            case java.sql.Types.TIMESTAMP:
              sinks[i] = new TimestampSink(typeMetadata, diagnostics, m_statement.getConversionConfig());
              break;
            case java.sql.Types.BINARY:
            case java.sql.Types.VARBINARY:
            case java.sql.Types.LONGVARBINARY:
              sinks[i] = new BinarySink(diagnostics, m_statement.getConversionConfig());
              break;
            default:
              // An input parameter of a type not listed here fails creation of the whole slicker.
              throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                  SCMessageKey.INCORRECT_TYPE.name(), typeMetadata.getTypeName());
          }
          break;
         // Parameters of any other kind keep a null slot, which every loop over m_dataSinks skips.
         default:
           break;
      }

    }
    return sinks;
  }

  private Int8ColumnContainer[] createFlagColumns(final List<SCParameterMetadata> paramMetadata) {
    assert paramMetadata.size() == m_dataSinks.length;
    final Int8ColumnContainer[] containers = new Int8ColumnContainer[m_dataSinks.length];
    for (int i = 0; i < m_dataSinks.length; i++) {
      if (m_dataSinks[i] != null) {
        containers[i] = new Int8ColumnContainer(false, m_statement.getLog());
      }
    }
    return containers;
  }

  /**
   * If we start streaming the data for the first param of several,
   * the previous params had not yet had any flags pushed in. We must fill in
   * that gap with flags set to PARAM_DATA: every column for the earlier rows,
   * and only the columns before the pushed param for the last row.
   *
   * [ c1_1 c2_1 c3_*NULL* ]
   * [ c1_2 c2_2 c3_*NULL* ]
   * [ c1_3 c2_3 c3_*NULL* ]
   * [ c1_4*** ***NULL**** ]
   *
   * will become:
   *
   * [ c1_1 c2_1 c3_1 ]
   * [ c1_2 c2_2 c3_2 ]
   * [ c1_3 c2_3 1* ***
   * [ c1_4 1 ***** ***
   */
  private void fillInFlagsForPreviousBatches(final int pushedParamIndex) {
    // Rows 0 to m_chunkSize-1 are complete and get a flag in every column. Row m_chunkSize is the
    // row being added, and it only gets flags for the columns before the pushed one, because
    // addBatch writes the rest. Example: 3 input params, 2 earlier rows, push at index 2 gives 2*3
    // + 2 = 8 PARAM_DATA flags.
    for (int row = 0; row <= m_chunkSize; row++) {
      final int flagCount = row == m_chunkSize ?  pushedParamIndex : m_dataSinks.length;
      for (int k = 0; k < flagCount; k++) {
        if (m_flagColumns[k] != null) {
          m_flagColumns[k].putUInt8(
              Razor.ParamSourceState.PARAM_DATA.getAsShort());
        }
      }
    }
  }

  private final SCStatement m_statement;

  private boolean m_hasPushedParam = false;

  private final ClientDataSink[] m_dataSinks;

  private final Int8ColumnContainer[] m_flagColumns;

  private int m_chunkSize = 0;

  private int m_nextChunkSize = INITIAL_CHUNK_SIZE;

  /**
   * Row count for the first chunk, before any serialized size is known.
   */
  private static final int INITIAL_CHUNK_SIZE = 101;

  /**
   * Chunk size used when rows average less than one byte.
   */
  private static final int UPPER_BOUND_CHUNK_SIZE = 10000;

  /**
   * Serialized byte size that each chunk is scaled toward.
   */
  private static final int TARGET_RQ_SIZE = 65536;
}
