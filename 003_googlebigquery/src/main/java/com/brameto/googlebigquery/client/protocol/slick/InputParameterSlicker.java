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
 * Class to accumulate input parameter values, per-entry-flag.
 *
 */
public class InputParameterSlicker implements ISqlDataSinkVector
{

    /**
     * Initial number of rows to send down with the first chunk.
     */
    private static final int INITIAL_CHUNK_SIZE = 101;

    /**
     * Preferred upper bound on the number of bytes to deliver in a single round trip.
     *
     * This is *strictly a best-effort number*; a chunk may go over it.
     */
    private static final int TARGET_RQ_SIZE = 64 * 1024;

    /**
     * Number of rows for the next chunk when rows average less than one byte each.
     */
    private static final int UPPER_BOUND_CHUNK_SIZE = 10000;

    public static InputParameterSlicker create(final SCStatement statement,
                                               List<SCParameterMetadata> parametersMetadata)
        throws ErrorException
    {
        if (hasInputParameters(parametersMetadata))
        {
            return new InputParameterSlicker(statement, parametersMetadata);
        }
        else
        {
            return null;
        }
    }

    /** The Statement that owns us. */
    private final SCStatement m_statement;

    /** Data sinks for each column. */
    private final ClientDataSink[] m_dataSinks;

    /** Int8 columns for each parameter set flag. */
    private final Int8ColumnContainer[] m_flagColumns;

    /**
     * Whether any parameter in the current chunk has been pushed as a stream.
     */
    private boolean m_hasPushedParam = false;

    /** Number of parameter sets we've buffered. */
    private int m_chunkSize = 0;

    /** Number of rows to send down next chunk. */
    private int m_nextChunkSize = INITIAL_CHUNK_SIZE;

    /**
     * Private constructor.
     *
     * @param statement
     * @throws ErrorException
     */
    private InputParameterSlicker(final SCStatement statement,
                                  List<SCParameterMetadata> parametersMetadata)
        throws ErrorException
    {
        m_statement = statement;
        m_dataSinks = createDataSinks(parametersMetadata);
        m_flagColumns = createFlagColumns(parametersMetadata);
    }

    /**
     * Add the current parameter values to the current batch.
     *
     * @param paramStreams Per parameter, a map from row key to the stream over which its data will be sent.
     * @param rowId Base row identifier for this chunk.
     * @return A full chunk, or null if the chunk isn't full yet.
     * @throws ErrorException
     */
    public IClientProtocol.InputParamDataSource addBatch(final List<Map<Long, StreamPartitioner>> paramStreams,
                                                         final long rowId) throws ErrorException
    {
        for (int i = 0; i < m_dataSinks.length; ++i)
        {
            if (null != m_dataSinks[i])
            {
                final ClientDataSink dataSink = m_dataSinks[i];

                StreamPartitioner rCS = wrap(dataSink.getCurrentStream());

                Razor.ParamSourceState sourceState;

                if (rCS != null)
                {
                    if (!m_hasPushedParam)
                    {
                        fillInFlagsForPreviousBatches(i);
                        m_hasPushedParam = true;
                    }

                    Object prevVal = paramStreams.get(i).put(m_chunkSize + rowId + 1, rCS);
                    assert prevVal == null;

                    sourceState = Razor.ParamSourceState.PARAM_PUSHED;
                }
                else
                {
                    sourceState = Razor.ParamSourceState.PARAM_DATA;
                }

                // Flags are only recorded once a parameter has been pushed.
                if (m_hasPushedParam)
                {
                    m_flagColumns[i].putUInt8(sourceState.getAsShort());
                }

                dataSink.addBatch();
            }
        }

        m_chunkSize++;

        return shouldFlush() ? flush() : null;
    }

    private static StreamPartitioner wrap(final Serializer.StreamPartitioner toWrap)
    {
        if (toWrap == null)
        {
            return null;
        }
        else
        {
            return new StreamPartitioner()
            {
                public ByteBuffer next() throws IOException
                {
                    return toWrap.next();
                }
            };
        }
    }

    /**
     * Serialize all accumulated data into a flat buffer and clear the accumulated data.
     *
     * Call serialize on the result to obtain the data.
     *
     * @return The slick chunk we accumulated so far, or null if we have no data.
     */
    public IClientProtocol.InputParamDataSource flush() throws ErrorException
    {
        if (m_chunkSize == 0)
        {
            return null;
        }

        // We serialize the data immediately so the Slicker is ready for more data immediately.
        return new IClientProtocol.InputParamDataSource()
        {
            // Captured before doFlush() clears the state.
            private final boolean hasPushedParams = m_hasPushedParam;
            private final ByteBuffer serializedInputParamChunk = doFlush();

            public void serialize(ResizableByteBuffer bb) throws ErrorException
            {
                bb.put(serializedInputParamChunk);
            }

            public boolean hasPushedParams()
            {
                return hasPushedParams;
            }
        };
    }

    /**
     * @return The number of parameter sets we have waiting to be sent.
     */
    public int getCurrentChunkSize()
    {
        return m_chunkSize;
    }

    /**
     * Clear all accumulated data.
     */
    public void clear() throws ErrorException
    {
        for (int i = 0; i < m_dataSinks.length; ++i)
        {
            if (null != m_dataSinks[i])
            {
                m_dataSinks[i].clear();
                m_flagColumns[i].clear();
            }
        }
        m_hasPushedParam = false;

        m_chunkSize = 0;
        m_nextChunkSize = INITIAL_CHUNK_SIZE;
    }

    /**
     * @return The sql data sink for the given ordinal.
     */
    public IJDBCDataSink getSqlDataSink(int ordinal) throws ErrorException
    {
        return m_dataSinks[ordinal];
    }

    /**
     * Flush a slick buffer.
     *
     * Clears the accumulated data and sets the size of the next chunk.
     *
     * @return {@link ByteBuffer} containing the serialized slick data.
     * @throws ErrorException
     */
    private ByteBuffer doFlush() throws ErrorException
    {
        assert m_chunkSize > 0;

        final ResizableByteBuffer bb = new ResizableByteBuffer();

        ISerializer serializer = m_statement.getProtocolTools().getSerializer();

        serializeData(serializer, bb);

        serializeFlags(serializer, bb);

        // Three important lines.  Flip, emit, and clear.
        final ByteBuffer result = bb.getBuffer();
        result.flip();

        // Size the next chunk from the size of this buffer.
        int nextBufferSize = computeNextChunkSize(bb.getBuffer().remaining());

        clear();

        // clear() resets the next chunk size, so apply the computed one afterwards.
        m_nextChunkSize = nextBufferSize;

        return result;
    }

    private void serializeData(ISerializer serializer, ResizableByteBuffer bb)
    {
        serializer.serializeEnslick(bb, new ISerializer.ISlickSerializer()
        {
            public void serialize(ResizableByteBuffer bb)
            {
                for (ClientDataSink outputCol : m_dataSinks)
                {
                    if (outputCol != null)
                    {
                        outputCol.serialize(bb);
                    }
                }
            }

            public long getNumRows()
            {
                return m_chunkSize;
            }
        });
    }

    private void serializeFlags(ISerializer serializer, ResizableByteBuffer bb)
    {
        if (m_hasPushedParam)
        {
            serializer.serializeEnslick(bb, new ISerializer.ISlickSerializer()
            {
                public void serialize(ResizableByteBuffer bb)
                {
                    for (Int8ColumnContainer container : m_flagColumns)
                    {
                        if (container != null)
                        {
                            container.compress(bb);
                        }
                    }
                }

                public long getNumRows()
                {
                    return m_chunkSize;
                }
            });
        }
        else
        {
            serializer.serializeEmptySlickChunk(bb);
        }
    }

    private int computeNextChunkSize(int bufferLength)
    {
        int averageBytesPerRow = bufferLength / m_chunkSize;

        // Aim for TARGET_RQ_SIZE bytes per round trip, based on the average row size.
        if (0 < averageBytesPerRow)
        {
            return TARGET_RQ_SIZE / averageBytesPerRow;
        }

        return UPPER_BOUND_CHUNK_SIZE;
    }

    /*
     * @return true if enough input parameter sets have been accumulated for a complete round trip to be
     * justified, false otherwise.
     */
    private boolean shouldFlush()
    {
        return m_chunkSize >= m_nextChunkSize;
    }

    private static boolean hasInputParameters(List<SCParameterMetadata> paramMetaData)
    {
        for (SCParameterMetadata pmd : paramMetaData)
        {
            switch (pmd.getParameterType())
            {
                case INPUT:
                case INPUT_OUTPUT:
                    return true;

                default:
                    // next!
            }
        }

        return false;
    }

    /**
     * Create a sql data sink object for each input parameter.
     *
     * The sqlDataSink is the object responsible for converting from the application representation
     * to the representation that matches the server (and slick buffer).
     */
    private ClientDataSink[] createDataSinks(List<SCParameterMetadata> paramMetaData) throws ErrorException
    {
        ClientDataSink[] sinks = new ClientDataSink[paramMetaData.size()];

        Plugin serverDSIIPlugin = m_statement.getParentConnection().getServerDSIIPlugin();

        IWarningListener iWarningListener = m_statement.getWarningListener();

        ILogger log = m_statement.getLog();

        for (int i = 0; i < paramMetaData.size(); ++i)
        {
            final SCParameterMetadata paramMD = paramMetaData.get(i);

            if (serverDSIIPlugin != null)
            {
                try
                {
                    PluginDataSink pluginDataSink =
                        PluginDataSink.tryToCreate(serverDSIIPlugin, paramMD, log, iWarningListener);
                    if (pluginDataSink != null)
                    {
                        sinks[i] = pluginDataSink;
                        continue;
                    }
                }
                catch (PluginException pex)
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(pex.getMessage(), pex.getCause());
                }
            }

            ConversionDiagnostics diagnostics =
                new ConversionDiagnostics(
                    "Parameter " + (i + 1),
                    iWarningListener,
                    log,
                    true);

            switch (paramMD.getParameterType())
            {
                case INPUT:
                case INPUT_OUTPUT:
                    break; // just go handle this

                default:
                    continue; // next, please!
            }

            TypeMetadata paramTypeMD = paramMD.getTypeMetadata();
            switch (paramTypeMD.getType())
            {
                case java.sql.Types.LONGVARCHAR:
                case java.sql.Types.NVARCHAR:
                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                case -10:
                case -8:
                    sinks[i] = new StringSink(paramMD.getEncoding(), diagnostics, m_statement.getConversionConfig());
                    break;

                case java.sql.Types.VARBINARY:
                case java.sql.Types.BINARY:
                case java.sql.Types.LONGVARBINARY:
                    sinks[i] = new BinarySink(diagnostics, m_statement.getConversionConfig());
                    break;

                case java.sql.Types.NUMERIC:
                case java.sql.Types.DECIMAL:
                    sinks[i] = new DecimalSink(paramTypeMD, diagnostics, m_statement.getConversionConfig());
                    break;

                case java.sql.Types.TINYINT:
                    if (paramTypeMD.isSigned())
                    {
                        sinks[i] = new SignedTinyIntSink(diagnostics, m_statement.getConversionConfig());
                    }
                    else
                    {
                        sinks[i] = new UnsignedTinyIntSink(diagnostics, m_statement.getConversionConfig());
                    }
                    break;

                case java.sql.Types.BIGINT:
                    if (paramTypeMD.isSigned())
                    {
                        sinks[i] = new SignedBigIntSink(diagnostics, m_statement.getConversionConfig());
                    }
                    else
                    {
                        sinks[i] = new UnsignedBigIntSink(diagnostics, m_statement.getConversionConfig());
                    }
                    break;

                case java.sql.Types.SMALLINT:
                    if (paramTypeMD.isSigned())
                    {
                        sinks[i] = new SignedSmallIntSink(diagnostics, m_statement.getConversionConfig());
                    }
                    else
                    {
                        sinks[i] = new UnsignedSmallIntSink(diagnostics, m_statement.getConversionConfig());
                    }
                    break;

                case java.sql.Types.INTEGER:
                    if (paramTypeMD.isSigned())
                    {
                        sinks[i] = new SignedIntSink(diagnostics, m_statement.getConversionConfig());
                    }
                    else
                    {
                        sinks[i] = new UnsignedIntSink(diagnostics, m_statement.getConversionConfig());
                    }
                    break;

                case java.sql.Types.DOUBLE:
                case java.sql.Types.FLOAT:
                    sinks[i] = new DoubleSink(diagnostics, m_statement.getConversionConfig());
                    break;

                case java.sql.Types.REAL:
                    sinks[i] = new FloatSink(diagnostics, m_statement.getConversionConfig());
                    break;

                case java.sql.Types.BIT:
                case java.sql.Types.BOOLEAN:
                    sinks[i] = new BitBooleanSink(diagnostics, m_statement.getConversionConfig());
                    break;

                case java.sql.Types.DATE:
                    sinks[i] = new DateSink(diagnostics, m_statement.getConversionConfig());
                    break;

                case java.sql.Types.TIME:
                    sinks[i] = new TimeSink(paramTypeMD, diagnostics, m_statement.getConversionConfig());
                    break;

                case java.sql.Types.TIMESTAMP:
                    sinks[i] = new TimestampSink(paramTypeMD, diagnostics, m_statement.getConversionConfig());
                    break;

                case -11:
                    sinks[i] = new GuidSink(diagnostics, m_statement.getConversionConfig());
                    break;

                case java.sql.Types.STRUCT:
                case java.sql.Types.ARRAY:
                case java.sql.Types.OTHER:
                    default:
                        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                            SCMessageKey.INCORRECT_TYPE.name(),
                            paramTypeMD.getTypeName());
            }
        }

        return sinks;
    }

    private Int8ColumnContainer[] createFlagColumns(List<SCParameterMetadata> paramMetaData)
    {
        assert paramMetaData.size() == m_dataSinks.length;

        Int8ColumnContainer[] flagColumns = new Int8ColumnContainer[m_dataSinks.length];

        // Create a flag column if and only if we also have a param in that column.
        for (int i = 0; i < m_dataSinks.length; ++i)
        {
            if (m_dataSinks[i] != null)
            {
                flagColumns[i] = new Int8ColumnContainer(false, m_statement.getLog());
            }
        }

        return flagColumns;
    }

    /**
     * Initialize all earlier flags to indicate that the parameter data is present, with the exception
     * of the current parameter set, which is only initialized up to just before the given index.
     *
     * @param flagsUpToIndex Stop initializing in the current parameter set here.
     */
    private void fillInFlagsForPreviousBatches(final int flagsUpToIndex)
    {
        for (int i = 0; i <= m_chunkSize; ++i)
        {
            int numFlagsThisBatch = i == m_chunkSize ? flagsUpToIndex : m_dataSinks.length;
            for (int j = 0; j < numFlagsThisBatch; ++j)
            {
                if (null != m_flagColumns[j])
                {
                    m_flagColumns[j].putUInt8(Razor.ParamSourceState.PARAM_DATA.getAsShort());
                }
            }
        }
    }
}
