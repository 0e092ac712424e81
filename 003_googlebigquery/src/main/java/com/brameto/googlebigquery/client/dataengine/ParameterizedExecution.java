package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.sources.ClientDataSource;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.InputParameterSlicker;
import com.brameto.googlebigquery.client.protocol.slick.OutputParameterSlicker;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSink;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers input parameter rows into serialized chunks. m_currentBatchOffset is the batch index of
 * the first row in the next chunk.
 */
public abstract class ParameterizedExecution extends Execution
{
    /**
     * The maximum number of data responses that can be outstanding.
     */
    protected static final int MAX_OUTSTANDING_DATA_RESPONSES = 100;

    /**
     * A list of dynamic data sources which the client can use to upload large
     * input parameter values.
     */
    private final List<Map<Long, StreamPartitioner>> m_inputParamStreams;

    /**
     * Serializer used to prepare input parameter data for transfer.
     */
    private final InputParameterSlicker m_inputParamSlicker;

    /**
     * A list of pending data source chunks which are to be sent to the server.
     */
    private final List<IClientProtocol.InputParamDataSource> m_inputParamChunks;

    /**
     * The next batch offset for serialized chunks.
     */
    private long m_currentBatchOffset = 0;

    /**
     * Deserializer used to receive output parameter data from the server.
     */
    private final OutputParameterSlicker m_outputParameterSlicker;

    /**
     * The response queue for the args request.
     */
    private final ResponseQueue m_argsRequestResponses;

    /**
     * Create a new instance.
     *
     * @param queryExecutor
     *            the parent.
     * @throws ErrorException
     *             if the query cannot be executed.
     */
    public ParameterizedExecution(SCQueryExecutor queryExecutor) throws ErrorException
    {
        super(queryExecutor);

        // This class is only for statements with at least one parameter. ParameterlessExecution
        // covers the rest.
        assert getQueryExecutor().getNumParams() > 0;
        List<SCParameterMetadata> paramMeta =
            getQueryExecutor().getMetadataForParameters();
        m_inputParamSlicker = InputParameterSlicker.create(
            getParentStatement(), paramMeta);
        m_inputParamStreams = createInputParamStreamArray(paramMeta);

        // createInputParamStreamArray never returns null, so in practice this branch depends on
        // the slicker. The singleton list cannot be changed, so addBatch, clearBatch and doExecute
        // touch m_inputParamChunks only when a slicker exists.
        if (m_inputParamStreams == null || m_inputParamSlicker == null)
        {
            m_inputParamChunks =
                Collections
                .<IClientProtocol.InputParamDataSource> singletonList(new IClientProtocol.InputParamDataSource()
                {
                    @Override
                    public void serialize(ResizableByteBuffer output)
                        throws ErrorException
                        {
                        ISerializer serializer =
                            getParentStatement().getProtocolTools()
                            .getSerializer();
                        serializer.serializeEmptySlickChunk(output);
                        serializer.serializeEmptySlickChunk(output);
                        }

                    @Override
                    public boolean hasPushedParams()
                    {
                        // There are no params.
                        return false;
                    }
                });
        }
        else
        {
            m_inputParamChunks = new ArrayList<IClientProtocol.InputParamDataSource>();
        }

        m_outputParameterSlicker = OutputParameterSlicker.create(
            getParentStatement(), queryExecutor);

        // The ARGS request is sent during construction. Its response is only waited for in
        // checkExecutionSucceeded.
        m_argsRequestResponses = sendArgsRequest();
    }

    /**
     * Sends the initial args request.
     *
     * @return a response queue for this request.
     * @throws ErrorException
     *             if the request cannot be sent.
     */
    private ResponseQueue sendArgsRequest() throws ErrorException
    {
        final SCStatement statement = getParentStatement();
        final ProtocolTools tools = statement.getProtocolTools();
        final ResizableByteBuffer rbb = new ResizableByteBuffer();
        tools.getProtocol().writeArgsMessage(rbb, statement.getHandle(),
            getQueryExecutor().getMetadataForParameters());
        rbb.flip();
        // Uses the newest ARGS opcode known to the protocol tools.
        return statement.sendRequest(rbb, tools.getLatest(Razor.OpCode.ARGS), true);
    }

    /**
     * Helper function for making initialized input parameter streams.
     *
     * @param params
     *            list of input parameters used to determine which of the
     *            cursors will have input parameter streams.
     * @return initialized storage for streams.
     */
    private static List<Map<Long, StreamPartitioner>> createInputParamStreamArray(
        List<SCParameterMetadata> params)
    {
        // One entry per parameter, in metadata order, so list indices match parameter positions.
        // Non-input parameters get an immutable empty map, and adding to it throws
        // UnsupportedOperationException.
        List<Map<Long, StreamPartitioner>> transferStreams =
            new ArrayList<Map<Long, StreamPartitioner>>(params.size());

        for (SCParameterMetadata param : params)
        {
            switch (param.getParameterType())
            {
                case INPUT:
                case INPUT_OUTPUT:
                    transferStreams.add(new HashMap<Long, StreamPartitioner>());
                    break;
                default:
                    // Only cursors which may be input parameters can have
                    // an associated stream for transferring data.
                    transferStreams.add(Collections
                            .<Long, StreamPartitioner> emptyMap());
                    break;
            }
        }
        return transferStreams;
    }

    /**
     * The slicker returns null while a chunk is still filling. The offset moves only when a chunk
     * is emitted, and then by its row count.
     */
    private void addInputParamChunk(
        IClientProtocol.InputParamDataSource chunk, int batchDelta)
    {
        if (chunk != null)
        {
            m_inputParamChunks.add(chunk);
            m_currentBatchOffset += batchDelta;
        }
    }

    @Override
    public void addBatch() throws ErrorException
    {
        super.addBatch();

        if (m_inputParamSlicker == null)
        {
            // There are no parameters so everything can be sent as one chunk.
            m_currentBatchOffset += 1;
        }
        else
        {
            // The size is read before addBatch, because addBatch may emit the current chunk. With
            // 2 rows pending, an emitted chunk holds 3 rows and the offset moves by 3.
            int chunkSize = m_inputParamSlicker.getCurrentChunkSize();
            // The row index within the current chunk starts at 0, so
            // increment the size to count the row being added.
            addInputParamChunk(m_inputParamSlicker.addBatch(
                m_inputParamStreams, m_currentBatchOffset), chunkSize + 1);
        }
    }

    @Override
    public void clearBatch() throws ErrorException
    {
        super.clearBatch();
        if (m_inputParamSlicker != null)
        {
            m_inputParamSlicker.clear();

            for (Map<Long, StreamPartitioner> cursorStreams : m_inputParamStreams)
            {
                cursorStreams.clear();
            }

            m_inputParamChunks.clear();
        }
        // Reset even without a slicker, where it is only a row count.
        m_currentBatchOffset = 0;
    }

    @Override
    public void clearParameters() throws ErrorException
    {
        // Nothing to clear here.
    }

    @Override
    public IJDBCDataSink getSqlDataSink(int parameterIndex)
    throws ErrorException
    {
        // With no slicker there is no sink for any index, so null is returned and no exception is
        // thrown.
        return m_inputParamSlicker == null ? null : m_inputParamSlicker
            .getSqlDataSink(parameterIndex);
    }

    @Override
    public ClientDataSource getSqlDataSource(
        int parameterIndex) throws ErrorException
    {
        return m_outputParameterSlicker == null ? null :
            m_outputParameterSlicker.getSqlDataSource(parameterIndex);
    }

    @Override
    public void provideOutputParameterData(ResizableByteBuffer input)
        throws ErrorException
    {
        if (m_outputParameterSlicker == null)
        {
            // No output parameters, so the chunk is expected to be empty.
            getParentStatement().getProtocolTools().getSerializer()
                .deserializeEmptySlickChunk(input);
        }
        else
        {
            m_outputParameterSlicker.provideOutputParameterData(input);
        }
    }

    @Override
    protected SCResults doExecute(IOutputConsumer sql)
        throws ErrorException
    {
        // Flushes the final partial chunk. No +1 here, because no new row is added.
        if (m_inputParamSlicker != null)
        {
            int currentChunkSize = m_inputParamSlicker.getCurrentChunkSize();
            addInputParamChunk(m_inputParamSlicker.flush(), currentChunkSize);
        }

        // The streams are passed along so data can be pushed to the server during execution.
        return doExecute(sql, m_inputParamChunks, m_inputParamStreams);
    }

    /**
     * Execute the query with the given input parameter data.
     *
     * @param inputParamData
     *            chunks of input parameter data.
     * @param streams
     *            streams used to push data to the server. Data may be pushed
     *            to the driver in the middle of this call.
     * @return the results from the server.
     * @throws ErrorException
     *             if there is an error.
     */
    protected abstract SCResults doExecute(IOutputConsumer sql,
        List<IClientProtocol.InputParamDataSource> inputParamData,
        List<Map<Long, StreamPartitioner>> streams)
        throws ErrorException;

    @Override
    protected void checkExecutionSucceeded() throws ErrorException
    {
        // Blocks until the ARGS response arrives, raising any server error and forwarding
        // warnings.
        final SCStatement statement = getParentStatement();
        ResponseQueue.DefaultLoop.loop(m_argsRequestResponses, statement.getProtocolTools()
                .getProtocol(), statement.getWarningListener());
    }
}
