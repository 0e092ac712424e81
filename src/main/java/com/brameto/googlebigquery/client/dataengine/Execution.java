package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IExecution;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResults;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * One execution of a query prepared by an {@link SCQueryExecutor}: counts the parameter sets of the batch,
 * sends the EXEC and PARAMS requests of the statement and reads the replies into {@link SCResults}. The
 * subclasses decide how the parameter data reaches the server.
 */
public abstract class Execution implements IExecution
{
    /**
     * The prepared query this execution runs.
     */
    private final SCQueryExecutor m_queryExecutor;

    /**
     * The number of parameter sets added with addBatch since the last clearBatch.
     */
    private long m_batchCount = 0;

    /**
     * Parameter data of an execution that sends no parameter values: an empty data chunk and an empty
     * flags chunk.
     */
    protected class EmptyInputParameterSource implements IClientProtocol.InputParamDataSource
    {
        /**
         * Writes the empty data chunk and the empty flags chunk.
         *
         * @param in_buffer The request being written.
         */
        @Override
        public void serialize(ResizableByteBuffer in_buffer)
        {
            // The data chunk and the flags chunk are both written even when there are no values,
            // so the request keeps the same layout it has when values are sent.
            ISerializer serializer = getParentStatement().getProtocolTools().getSerializer();
            serializer.serializeEmptySlickChunk(in_buffer);
            serializer.serializeEmptySlickChunk(in_buffer);
        }

        /**
         * @return False: no value is pushed.
         */
        @Override
        public boolean hasPushedParams()
        {
            // False, so the execution has no values to push after the request is sent.
            return false;
        }
    }

    /**
     * Constructor.
     *
     * @param in_queryExecutor The prepared query this execution runs.
     */
    protected Execution(SCQueryExecutor in_queryExecutor)
    {
        m_queryExecutor = in_queryExecutor;
    }

    /**
     * @return The statement the query was prepared on.
     */
    public SCStatement getParentStatement()
    {
        return m_queryExecutor.getParentStatement();
    }

    /**
     * @return The prepared query this execution runs.
     */
    protected SCQueryExecutor getQueryExecutor()
    {
        return m_queryExecutor;
    }

    /**
     * @return The number of parameter sets to execute: those added with addBatch, and at least one, since an
     *         execution without a batch runs the query once.
     */
    protected long getBatchCount()
    {
        // If addBatch was never called, the query runs once: 0 gives 1. After three calls to
        // addBatch it runs three times.
        return Math.max(1, m_batchCount);
    }

    /**
     * Ends the parameter set being bound: the batch holds one more.
     *
     * @throws ErrorException If a subclass cannot keep the parameter set.
     */
    @Override
    public void addBatch() throws ErrorException
    {
        // The count grows by one per call with no upper check. clearBatch is the only way back to
        // 0.
        ++m_batchCount;
    }

    /**
     * Drops the parameter sets added so far.
     *
     * @throws ErrorException If a subclass cannot drop them.
     */
    @Override
    public void clearBatch() throws ErrorException
    {
        m_batchCount = 0;
    }

    /**
     * Runs the query and returns its results. A failure of a request the execution made before (see
     * {@link #checkExecutionSucceeded()}) is reported before a failure of the run itself, as it is its cause.
     *
     * @param in_consumer Told of the outcome of each parameter set.
     * @return The results, in order.
     * @throws ErrorException If the query cannot be run.
     */
    @Override
    public IResults execute(IOutputConsumer in_consumer) throws ErrorException
    {
        SCResults results;
        try
        {
            // If the run fails, the earlier requests are checked first. Their error is thrown in
            // place of e. Only when they all succeeded is e rethrown.
            results = doExecute(in_consumer);
        }
        catch (ErrorException e)
        {
            checkExecutionSucceeded();
            throw e;
        }
        // The check also runs after a run that succeeded, because an earlier request may have
        // failed while the run itself reported nothing.
        checkExecutionSucceeded();
        return results;
    }

    /**
     * Reads the output parameter chunk of an EXEC or PARAMS reply.
     *
     * @param in_input The rest of the reply, starting at the output parameter chunk.
     * @throws ErrorException If the chunk cannot be read.
     */
    public abstract void provideOutputParameterData(ResizableByteBuffer in_input) throws ErrorException;

    /**
     * Sends the parameter sets and the request to execute them, and reads the start of the reply.
     *
     * @param in_consumer Told of the outcome of each parameter set.
     * @return The results.
     * @throws ErrorException If the query cannot be run.
     */
    protected abstract SCResults doExecute(IOutputConsumer in_consumer) throws ErrorException;

    /**
     * Reads the replies to an execution into results. The results are read up to the first one; the
     * rest are read as the caller asks for them.
     *
     * @param in_responses The replies to the request that carries the results.
     * @param in_consumer  Told of the outcome of each parameter set.
     * @return The results.
     * @throws ErrorException If the replies cannot be read.
     */
    protected SCResults doExecute(ResponseQueue in_responses, IOutputConsumer in_consumer) throws ErrorException
    {
        // A parameter set that fails without an error of its own is reported as the kind of result
        // the query gives.
        SCResults.ErrorResultType errorResultType = (null == m_queryExecutor.getPrepareMetadata())
            ? SCResults.ErrorResultType.ROWCOUNT
            : SCResults.ErrorResultType.RESULTSET;
        // The count passed here is at least 1, so SCResults always expects at least one parameter
        // set.
        return new SCResults(getBatchCount(), this, errorResultType, getParentStatement().getWarningListener(),
            in_responses, in_consumer);
    }

    /**
     * Checks that the requests the execution made before running succeeded. Nothing here; a subclass that
     * makes such requests reads their replies.
     *
     * @throws ErrorException The error a request failed with.
     */
    protected void checkExecutionSucceeded() throws ErrorException
    {
    }

    /**
     * Sends the request to execute the query, carrying the first parameter data.
     *
     * @param in_batchCount The number of parameter sets to execute.
     * @param in_parameters The first parameter data.
     * @return The replies to the request.
     * @throws ErrorException If the request cannot be sent.
     */
    protected ResponseQueue sendExecRequest(long in_batchCount, IClientProtocol.InputParamDataSource in_parameters)
        throws ErrorException
    {
        SCStatement statement = getParentStatement();
        ProtocolTools tools = statement.getProtocolTools();
        // The opcode is looked up once, so the message is written and sent under the same EXEC
        // opcode.
        Razor.OpCode opCode = tools.getLatest(Razor.OpCode.EXEC);
        ResizableByteBuffer request = new ResizableByteBuffer();
        tools.getProtocol().writeExecMessage(opCode, request, statement.getHandle(), in_batchCount, in_parameters);
        // Moves the buffer from writing to reading, so the send takes what was written from the
        // start.
        request.flip();
        return statement.sendRequest(request, opCode, true);
    }

    /**
     * Sends more parameter data of the execution.
     *
     * @param in_parameters The parameter data.
     * @return The replies to the request.
     * @throws ErrorException If the request cannot be sent.
     */
    protected ResponseQueue sendParamsRequest(IClientProtocol.InputParamDataSource in_parameters)
        throws ErrorException
    {
        SCStatement statement = getParentStatement();
        ProtocolTools tools = statement.getProtocolTools();
        ResizableByteBuffer request = new ResizableByteBuffer();
        tools.getProtocol().writeParamsMessage(request, statement.getHandle(), in_parameters);
        request.flip();
        // Unlike EXEC, the PARAMS opcode is only needed for the send, because writeParamsMessage
        // takes none.
        return statement.sendRequest(request, tools.getLatest(Razor.OpCode.PARAMS), true);
    }
}
