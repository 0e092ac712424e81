package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Execution of a prepared query with parameters on the classic protocol: the first chunk of parameter data
 * goes with the EXEC request, the others with PARAMS requests. A value pushed as a stream is sent in DATA
 * requests when the server asks for it with a NEED reply, after which the server goes on with its reply.
 * The results are read from the first request whose replies hold more than diagnostics.
 */
public class ClassicExecution extends ParameterizedExecution
{
    /**
     * Takes the messages read before the results: diagnostics, the end of a reply and requests for
     * pushed values.
     */
    private static final ResponseQueue.Predicate s_beforeResults = new ResponseQueue.Predicate()
    {
        @Override
        public boolean shouldReturn(Message in_message)
        {
            switch (in_message.m_opCode)
            {
                case INFO:
                case INFO_V2:
                case DONE:
                case NEED:
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Constructor.
     *
     * @param in_queryExecutor The prepared query to run.
     * @throws ErrorException If the parameters cannot be described to the server.
     */
    public ClassicExecution(SCQueryExecutor in_queryExecutor) throws ErrorException
    {
        super(in_queryExecutor);
    }

    /**
     * Sends the EXEC request with the first chunk and a PARAMS request per other chunk, sends the values the
     * server asks for, and reads the results from the first request whose replies hold them; the replies to
     * the requests after it are read to their end.
     */
    @Override
    protected SCResults doExecute(
        IOutputConsumer in_consumer,
        List<IClientProtocol.InputParamDataSource> in_inputParamData,
        List<Map<Long, StreamPartitioner>> in_streams)
        throws ErrorException
    {
        // There is one reply queue per chunk, in the order the requests were sent.
        List<ResponseQueue> requests = new ArrayList<ResponseQueue>(in_inputParamData.size());
        for (IClientProtocol.InputParamDataSource chunk : in_inputParamData)
        {
            // Only the first chunk goes with EXEC and the batch count. All requests are sent
            // before any reply is read.
            requests.add(requests.isEmpty() ? sendExecRequest(getBatchCount(), chunk) : sendParamsRequest(chunk));
        }

        ResponseQueue results = null;
        for (ResponseQueue responses : requests)
        {
            // Once the results are found, the replies to the later requests are still read to
            // their end before the results are returned.
            if (null != results)
            {
                awaitDone(responses);
            }
            else if (awaitResults(responses, in_streams))
            {
                results = responses;
            }
        }

        // This is also reached when there were no chunks and so no request was sent.
        if (null == results)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.COMM_PROTOCOL_ERR.name(), "No <EXEC response returned!");
        }
        return doExecute(results, in_consumer);
    }

    /**
     * Reads the replies to a request up to its results, sending the values the server asks for.
     *
     * @param in_responses The replies.
     * @param in_streams    The pushed values, per parameter and 1-based parameter set.
     * @return True if the results follow in the replies; false if the reply ended without them.
     * @throws ErrorException If the reply holds an error, or a value cannot be sent.
     */
    private boolean awaitResults(ResponseQueue in_responses, List<Map<Long, StreamPartitioner>> in_streams)
        throws ErrorException
    {
        IClientProtocol protocol = getProtocol();
        while (true)
        {
            Message message = in_responses.poll(0, s_beforeResults);
            if (ResponseQueue.SENTINEL_VALUE == message)
            {
                // The sentinel means the results follow in this queue; doExecute(results,
                // in_consumer) reads them.
                return true;
            }
            if (null == message)
            {
                return false;
            }
            if (Razor.OpCode.NEED == message.m_opCode)
            {
                // The value is sent in full before more of this reply is read.
                pushValue(protocol.parseNeedResponse(message), in_streams);
            }
            else
            {
                protocol.handleDefaultMessages(message, getParentStatement().getWarningListener(), true);
            }
        }
    }

    /**
     * Sends the value the server asks for in DATA requests, one per chunk of the stream, then an empty one
     * that ends the value, and waits for their replies.
     *
     * @param in_need    The parameter and parameter set the server asks for.
     * @param in_streams The pushed values, per parameter and 1-based parameter set.
     * @throws ErrorException If no such value was pushed, or it cannot be read or sent.
     */
    private void pushValue(IClientProtocol.RequestedPushedParam in_need, List<Map<Long, StreamPartitioner>> in_streams)
        throws ErrorException
    {
        // NEED numbers the parameters from 1.
        int paramIndex = in_need.getParameter() - 1;
        // NEED numbers parameters from 1, so parameter 3 is index 2. remove takes the stream out,
        // so a second NEED for the same value ends in the protocol error below.
        StreamPartitioner stream = (paramIndex < in_streams.size())
            ? in_streams.get(paramIndex).remove(in_need.getParameterSet())
            : null;
        if (null == stream)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.COMM_PROTOCOL_ERR.name(),
                "<NEED requests parameter " + in_need.getParameter() + " of parameter set "
                    + in_need.getParameterSet() + ", which was not pushed.");
        }

        Queue<ResponseQueue> dataResponses = new ArrayDeque<ResponseQueue>();
        // The offset counts the bytes sent so far; chunks of 100 and 50 bytes go at offsets 0 and
        // 100, and the empty end request at 150.
        long offset = 0;
        try
        {
            for (ByteBuffer data = stream.next(); null != data; data = stream.next())
            {
                // Empty chunks are skipped, so only the final empty request ends the value.
                if (data.hasRemaining())
                {
                    int size = data.remaining();
                    dataResponses.add(sendDataRequest(in_need.getParameter(), offset, data));
                    offset += size;
                    // At most MAX_OUTSTANDING_DATA_RESPONSES replies are pending; the oldest is
                    // read first, keeping the replies in send order.
                    if (dataResponses.size() >= MAX_OUTSTANDING_DATA_RESPONSES)
                    {
                        awaitDone(dataResponses.remove());
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }
        // The empty request at the final offset ends the value.
        dataResponses.add(sendDataRequest(in_need.getParameter(), offset, ByteBuffer.allocate(0)));

        // Every DATA reply is read before returning, so awaitResults goes on with the EXEC or
        // PARAMS replies only after the whole value has been answered.
        while (!dataResponses.isEmpty())
        {
            awaitDone(dataResponses.remove());
        }
    }

    /**
     * Sends one chunk of a pushed value, once the request before it has gone out.
     *
     * @param in_parameter The 1-based parameter.
     * @param in_offset    The offset of the chunk in the value.
     * @param in_data      The chunk; empty to end the value.
     * @return The replies to the request.
     * @throws ErrorException If the request cannot be sent.
     */
    private ResponseQueue sendDataRequest(int in_parameter, long in_offset, ByteBuffer in_data) throws ErrorException
    {
        SCStatement statement = getParentStatement();
        ResizableByteBuffer request = new ResizableByteBuffer();
        getProtocol().writeDataMessage(request, statement.getHandle(), in_offset, in_parameter, in_data);
        request.flip();
        ResponseQueue responses = statement.sendRequest(request, Razor.OpCode.DATA, true);
        // This returns only once the request has gone out, so the next chunk is sent after it.
        responses.waitUntilAssociatedRequestSentToServer();
        return responses;
    }

    /**
     * Reads the replies to a request that answers with diagnostics only.
     *
     * @param in_responses The replies.
     * @throws ErrorException If the reply holds an error.
     */
    private void awaitDone(ResponseQueue in_responses) throws ErrorException
    {
        ResponseQueue.DefaultLoop.loop(in_responses, getProtocol(), getParentStatement().getWarningListener());
    }

    /**
     * @return The protocol of the statement's connection.
     */
    private IClientProtocol getProtocol()
    {
        return getParentStatement().getProtocolTools().getProtocol();
    }
}
