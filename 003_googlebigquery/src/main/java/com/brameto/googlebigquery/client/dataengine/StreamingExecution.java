/*
 * Sends a statement's parameter sets to the server and streams "pushed" input data when the server
 * asks for it. doExecute sends one EXEC request for the first parameter set and a PARAMS request
 * for each later set, keeping their response queues in order. Each queue is drained by
 * handleResponseFromExecOrParams; a NEED message there triggers handleNeed, which looks up the
 * matching StreamPartitioner and sends its chunks as DATA_V2 requests. The queue that ends up
 * holding the EXEC_V3 response is returned up the chain and handed to the two-argument doExecute,
 * which builds the results.
 */
package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IExecution;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Executor for commands that may require "pushed" parameters, represented by StreamDataObject input parameter data.
 */
public class StreamingExecution extends ParameterizedExecution implements IExecution
{

	
	public StreamingExecution(final SCQueryExecutor parentQueryExecutor) throws ErrorException
	{
		super(parentQueryExecutor);

	}

	@Override
	protected SCResults doExecute(final IOutputConsumer consumer, final List<IClientProtocol.InputParamDataSource> parameterSets, List<Map<Long, StreamPartitioner>> dataPartitioners) throws ErrorException
	{
        boolean execRequestSent = false;
		ResponseQueue respQueue = null; 
		// Holds one response queue per EXEC or PARAMS request sent, in send order, so responses
		// are consumed in the same order the requests went out.
		final Queue<ResponseQueue> execOrParamsRespQueues = new ArrayDeque<ResponseQueue>(parameterSets.size());
		for (final IClientProtocol.InputParamDataSource parameters : parameterSets) {
			// A non-null respQueue means the EXEC_V3 response was already seen while parameter
			// sets remained unsent, which the protocol treats as an error.
			if (respQueue != null) throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(), "Received <EXEC_V3 response before sending all input parameter data!");
			if (!execRequestSent) {
				// Only the first parameter set goes out in the EXEC request, which also carries
				// the total batch count; every later set follows as a PARAMS request.
				final ResponseQueue execQueue = sendExecRequest(getBatchCount(), parameters);
				execOrParamsRespQueues.add(execQueue);
				execRequestSent = true;
			} else {
				final ResponseQueue execQueue = sendParamsRequest(parameters);
				execOrParamsRespQueues.add(execQueue);
			}
			// Pending responses are drained here, because the server will ask for this set's
			// pushed data with a NEED and waits for it before answering further.
			if (parameters.hasPushedParams()) {
				respQueue = handleResponsesFromExecOrParams(execOrParamsRespQueues, dataPartitioners);
			}
		}
		if (respQueue == null) {
			// No set forced an early drain, or the drains found no EXEC_V3 yet, so the remaining
			// queues are processed now.
			respQueue = handleResponsesFromExecOrParams(execOrParamsRespQueues, dataPartitioners);
		}
		assert(execOrParamsRespQueues.isEmpty());
		if (respQueue == null) throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(), "No <EXEC_V3 response returned!");
		
		return doExecute(respQueue, consumer);
	}
	
	private ResponseQueue handleResponsesFromExecOrParams(final Queue<ResponseQueue> execOrParamsRespQueues, final List<Map<Long, StreamPartitioner>> dataPartitioners) throws ErrorException
	{
		while (!execOrParamsRespQueues.isEmpty()) {
			// Queues are handled oldest first; a non-null return is the queue holding the EXEC_V3
			// response.
			final ResponseQueue respQueue = handleResponseFromExecOrParams(execOrParamsRespQueues.poll(), dataPartitioners);
			if (respQueue != null) {
				// The EXEC_V3 response is only valid from the last outstanding request; if queues
				// remain after it, the exchange is out of order.
				if (!execOrParamsRespQueues.isEmpty()) throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(), "Unexpected <EXEC_V3 response!");
				return respQueue;
			}
		}
		return null;
	}
	
	private ResponseQueue handleResponseFromExecOrParams(ResponseQueue queue, final List<Map<Long, StreamPartitioner>> dataPartitioners) throws ErrorException
	{
		final SCStatement statement = getParentStatement();
		final IWarningListener warningListener = statement.getWarningListener();
		final IClientProtocol protocol = statement.getProtocolTools().getProtocol();
		
		IClientProtocol.RequestedPushedParam needRequest = null;
		while (true) {
			// The predicate keeps EXEC_V3 messages from being returned as ordinary messages, so
			// that response stays in the queue for the results reader.
			final Message message = queue.poll(0, new ResponseQueue.Predicate()
			{
				@Override
				public boolean shouldReturn(Message message)
				{
					return message.m_opCode != Razor.OpCode.EXEC_V3;
				}
			});
			// SENTINEL_VALUE stands for the EXEC_V3 response, so the whole queue is returned to
			// the caller.
			if (message == ResponseQueue.SENTINEL_VALUE) {
				return queue;
			} else if (message.m_opCode == Razor.OpCode.NEED) {
				// A request may trigger at most one NEED; it is only acted on once
				// handleDefaultMessages reports the response complete.
				if (needRequest != null) throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(), "Single request returned multiple <NEED responses.");
				
				needRequest = protocol.parseNeedResponse(message);
			} else if (protocol.handleDefaultMessages(message, warningListener, true)) {
				if (needRequest == null) {
					// The request finished without a NEED and without EXEC_V3, so the caller moves
					// on to the next queue.
					return null;
				} else {
					// The requested stream is sent; the returned queue is polled again and should
					// reach the sentinel, while null means the data exchange ended without
					// EXEC_V3.
					queue = handleNeed(needRequest, dataPartitioners);
					if (queue == null) return null;
					needRequest = null;
				}
			}
		}
	}
	
	private ResponseQueue handleNeed(IClientProtocol.RequestedPushedParam needRequest, final List<Map<Long, StreamPartitioner>> dataPartitioners) throws ErrorException
	{
		final Queue<ResponseQueue> dataRespQueues = new ArrayDeque<ResponseQueue>();
		do {
			// Restarts for each NEED round; dataOffset starts back at 0 because each NEED starts a
			// new stream.
			dataRespQueues.clear();
			final long[] dataOffset = new long[] {0L};

			final StreamPartitioner streamPartitioner = getStreamData(needRequest, dataPartitioners);
			
			
			try {
				ByteBuffer data = streamPartitioner.next();
				/*
				 * Even empty data sources expect one DATA_V2 PACKET with ISNULL set
				 */
				assert(data != null);

				// Every chunk is sent at the offset reached so far; for chunks of 65536 and 1000
				// bytes the offsets are 0 and 65536.
				do {
					dataRespQueues.add(sendDataRequest(needRequest, dataOffset, data));
					
					// Drain responses once too many data requests are outstanding.
					if (dataRespQueues.size() >= 100) {
						// Once 100 requests are outstanding, the oldest are drained until 49
						// remain, which bounds the queues in flight.
						while (dataRespQueues.size() >= 50) {
							ResponseQueue.DefaultLoop.loop(dataRespQueues.remove(), getParentStatement().getProtocolTools().getProtocol(), getParentStatement().getWarningListener());
						}
					}
				} while (null != (data = streamPartitioner.next()));

				// A final DATA_V2 with null data follows the last chunk; with the example above it
				// is sent at offset 66536.
				dataRespQueues.add(sendDataRequest(needRequest, dataOffset, null));
				
				final Object respMsgOrNeedRequest = handleResponsesFromData(dataRespQueues);
				// The server may answer the data with another NEED, which starts a new round in
				// this loop instead of returning.
				if (respMsgOrNeedRequest instanceof IClientProtocol.RequestedPushedParam) {
					//Server wants more data!
					needRequest = (IClientProtocol.RequestedPushedParam)respMsgOrNeedRequest;
				} else {
					// Either the queue holding EXEC_V3, or null when the data responses finished
					// without one.
					return (ResponseQueue)respMsgOrNeedRequest;
				}
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
		} while (true); //once we have a need request, need to get at least one more message (i.e.: from sending out a data request)
		
	}
	
	private Object handleResponsesFromData(final Queue<ResponseQueue> dataRespQueues) throws ErrorException
	{
		while (!dataRespQueues.isEmpty()) {
			final Object respMsgOrNeedRequest = handleResponseFromData(dataRespQueues.remove());
			if (respMsgOrNeedRequest != null) {
				// Only the last data response may carry EXEC_V3 or a NEED; one arriving earlier
				// means the exchange is out of order.
				if (!dataRespQueues.isEmpty()) throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(), (respMsgOrNeedRequest instanceof ResponseQueue)?"Unexpected <EXEC_V3 response!":"Unexpected <NEED response!");
				return respMsgOrNeedRequest;
			}
		}
		return null;
	}
	
	private Object handleResponseFromData(ResponseQueue queue) throws ErrorException
	{
		final SCStatement statement = getParentStatement();
		final IWarningListener warningListener = statement.getWarningListener();
		final IClientProtocol protocol = statement.getProtocolTools().getProtocol();
		
		IClientProtocol.RequestedPushedParam needRequest = null;
		while (true) {
			final Message message = queue.poll(0, new ResponseQueue.Predicate()
			{
				@Override
				public boolean shouldReturn(Message message)
				{
					return message.m_opCode != Razor.OpCode.EXEC_V3;
				}
			});
			if (message == ResponseQueue.SENTINEL_VALUE) {
				return queue;
			} else if (message.m_opCode == Razor.OpCode.NEED) {
				if (needRequest != null) throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(), "Single request returned multiple <NEED responses.");
				
				needRequest = protocol.parseNeedResponse(message);
			} else if (protocol.handleDefaultMessages(message, warningListener, true)) {
				// The response is complete; returns the recorded NEED, or null when none came.
				return needRequest;
			}
		}
	}
		
	private ResponseQueue sendDataRequest(IClientProtocol.RequestedPushedParam needRequest, long[] dataOffset, ByteBuffer data) throws ErrorException
	{
		final SCStatement statement = getParentStatement();
		final IClientProtocol protocol = statement.getProtocolTools().getProtocol();

		final ResizableByteBuffer msgBuffer = new ResizableByteBuffer();
		
		// The byte count is read before writeDataV2Message, because writing consumes the buffer
		// and remaining() would then be 0.
		int nextOffsetBump = ( data != null )? data.remaining() : 0; //can't prepare packet buffer because doing so will advance its position.
		protocol.writeDataV2Message(msgBuffer, statement.getHandle(), needRequest, dataOffset[0], data);
		msgBuffer.flip();
		final ResponseQueue respQueue = statement.sendRequest(msgBuffer, Razor.OpCode.DATA_V2, true);
		// The caller's offset only advances after the request has been sent; dataOffset is a
		// one-element array so the change persists across calls.
		respQueue.waitUntilAssociatedRequestSentToServer();
		dataOffset[0] += nextOffsetBump;
		
		return respQueue;			
	}
	
	private StreamPartitioner getStreamData(IClientProtocol.RequestedPushedParam needRequest, final List<Map<Long, StreamPartitioner>> dataPartitioners) throws ErrorException
	{
		//Allow needs to come as they will, simply return any stream data requested by a given need.
		
		//Need requests are one based.						 //dataPartitioners is 0 based.
		final int requestedDataParameterNumberIndex = needRequest.getParameter() - 1;
		
		// NEED parameter numbers are 1-based, so parameter 3 maps to index 2; an index past the
		// list is a protocol error.
		if (requestedDataParameterNumberIndex >= dataPartitioners.size()) throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(), "<NEED request references invalid parameter number "+needRequest.getParameter());
		
		final Map<Long, StreamPartitioner> parameterNumberData = dataPartitioners.get(requestedDataParameterNumberIndex);
		
		if (!parameterNumberData.containsKey(needRequest.getParameterSet())) throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(), "<NEED request references invalid parameter set number "+needRequest.getParameterSet());
		
		// The partitioner is removed as it is handed out, so a second NEED for the same parameter
		// and set fails the containsKey check above.
		return parameterNumberData.remove(needRequest.getParameterSet());
	}
}
