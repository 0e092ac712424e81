package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.core.SCConnection;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.cache.RowCache;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.DiagRecord;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.ResultSetDataSource;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSIErrorResult;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResults;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.Pair;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IResults implementation that keeps track of and returns multiple ExecutionResults. Each ExecutionResults
 * contains a result of the Execution. These ExectuionResults are returned by next, and it will return null
 * once the Execution is exhausted.
 * For batch queries, one ExecutionResult is returned for each parameter set.
 */
public class SCResults implements IResults
{
	// Indicates what kind of result should be returned for statements that fail
	// to produce a paramset level error.
	public enum ErrorResultType
	{
		/**
		 * Decides the second flag passed to ExecutionResult in getErrorForParamSet; only RESULTSET
		 * sets it to true.
		 */
		ROWCOUNT,
		RESULTSET,
	}
	
	// Enumerates state for possible previous result handled
	private enum ResultState
	{
		/**
		 * Stays BEFORE_RESULT until the first RESULT, RESULTSET or ROWCOUNTS message, and is used
		 * to reject messages that arrive out of order.
		 */
		BEFORE_RESULT,
		ROWCOUNTS,
		RESULTSET
	}

	private final SCStatement	   m_statement;	  // Statement associated
												  // with this result
	private final SCConnection	m_connection;	 // Connection associated
												  // with this result
	private final ProtocolTools   m_protocol;		  // Protocol tools
												  // associated with this
												  // result
	private final ErrorResultType m_errorResultType;  // What type of result
													  // should we return in
													  // the case of an error
													  // that doesn't have an
													  // associated parameter
													  // set.
	private int					  m_currentResult = 0;

	/**
	 * Holds one entry per parameter set, in order. For batches, addResult and fillInErrorResults
	 * keep the list index equal to the 0-based set index.
	 */
	private final List<ExecutionResult> m_results			   = new ArrayList<ExecutionResult>();
	/**
	 * Holds 0-based indexes of failed sets, unlike the 1-based set numbers used by the server and
	 * the consumer.
	 */
	private final Set<Integer>		  m_failedParameterSets   = new HashSet<Integer>();
	/**
	 * Keyed by the same 0-based index. Later diagnostics for a set are chained as suppressed
	 * exceptions on the first one.
	 */
	private final Map<Integer,ErrorException> m_executionErrors		= new HashMap<Integer,ErrorException>();

	private final long m_batchCount;
	private boolean	   m_done		   = false;
	private final Execution m_parentExecution;

	/**
	 * Constructor.
	 * 
	 * @param batchCount  Number of entries in the batch to return results for
	 * @param parentExecution  Execution that produced this set of results
	 * @param errorResultType  Indicates what type of result to return for
	 *            unknown errors
	 * @param warningListener  Listener for warnings
	 * @param responseQueue  Queue from which to grab responses
	 * @param consumer  Consumer for parameter level responses
	 * @throws ErrorException
	 */
	public SCResults(final long batchCount, final Execution parentExecution, final ErrorResultType errorResultType, IWarningListener warningListener, ResponseQueue responseQueue, IOutputConsumer consumer) throws ErrorException
	{
		m_parentExecution = parentExecution;

		m_statement = m_parentExecution.getParentStatement();
		
		// Get the connection
		m_connection = m_statement.getParentConnection();
		m_errorResultType = errorResultType;

		// Get the protocol
		m_protocol = m_connection.getProtocolTools();
		// m_protocol and m_batchCount must be set before getFirstResults runs, because it reads
		// both.
		m_batchCount = batchCount;

		//getFirstResult uses state to tell us if we found all the results we were looking for...
        m_done = !getFirstResults(responseQueue, warningListener, consumer);
		
		// No more results will come, so add the errors for any trailing failed parameter sets.
		if (m_done)
			addTrailingErrorResults();
	}


	@Override
	public void close()
	{
	}
		
	@Override
	public Boolean hasNext() throws ErrorException
	{
		// Returns one of three answers: null means nothing is buffered yet but the server may
		// still send more, and only next() can find out.
		if(m_currentResult < m_results.size())
			return Boolean.TRUE;
		else if(!m_done)
			return null;
		else
			return Boolean.FALSE;
	}
	
	@Override
	public ExecutionResult next(IOutputConsumer consumer) throws ErrorException
	{
		// Sends a NEXT request only after every buffered result has been returned.
		if(m_currentResult >= m_results.size() && !m_done)
		{
			m_done = !getNextResults(consumer);
			if (m_done)
				addTrailingErrorResults();
		}
		if(m_currentResult < m_results.size())
			return m_results.get(m_currentResult++);
		else
			return null;
	}
	
	/**
	 * Make sure any trailing parameters that are failed return the appropriate failure.
	 */
	private void addTrailingErrorResults(){
		// m_results.size() is the 0-based index of the next missing result. Example: with 2
		// results and sets 2, 3 and 5 failed, errors are added for 2 and 3, and the loop stops at
		// 4.
		while(m_failedParameterSets.contains(m_results.size()))
		{
			m_results.add(getErrorForParamSet(m_results.size()));
		}
	}
	
	/**
	 * Wraps an output consumer so that failed parameter sets are also recorded
	 * in m_failedParameterSets.
	 * @param toWrap Output consumer to wrap
	 * @return  The wrapped output consumer.
	 */
	private IOutputConsumer wrapOutputConsumer(final IOutputConsumer toWrap) 
	{
		return new IOutputConsumer() 
		{
			@Override
			public void notifyParameterSetSucceeded() throws ErrorException 
			{
				toWrap.notifyParameterSetSucceeded();
			}
			
			@Override
			public void notifyParameterSetNotExecuted() throws ErrorException 
			{
				toWrap.notifyParameterSetNotExecuted();
			}
			
			@Override
			public void notifyParameterSetFailed() throws ErrorException 
			{
				// The consumer has not advanced yet, so its next 1-based set is the one failing,
				// and subtracting one gives the 0-based index. On the first set
				// getNextParameterSet() returns 1, which records index 0.
				m_failedParameterSets.add(toWrap.getNextParameterSet() - 1);
				toWrap.notifyParameterSetFailed();
			}
			
			@Override
			public int getNextParameterSet() throws ErrorException {
				return toWrap.getNextParameterSet();
			}
		};
	}

	/**
	 * Gets results from the result queue and adds ExecutionResults to this SCResults.
	 * responseQueue contains the messages generated by the same IOE response.
	 * 
	 * @param queue the queue to get the messages from
	 * @param listener listens for warnings
	 * @param consumer consumer for parameter level responses
	 * @return a boolean indicating we found all queries which we expected to find.
	 * @throws ErrorException
	 */
	private boolean getFirstResults(ResponseQueue queue, IWarningListener listener, IOutputConsumer consumer) throws ErrorException {
		assert (m_results.isEmpty());
		// The consumer must be fresh, so the first status it receives belongs to index 0.
		assert (1 == consumer.getNextParameterSet());
		
		// How many results we expect to find.
		long batchCount = m_batchCount;
		
		// Whether the EXEC_V3 response reported a failure.
		boolean execFailed =  false;
		boolean execOccurred = false;

		long paramSetsFound = 0;

		IClientProtocol protocol = m_protocol.getProtocol();

		Message message;
		while (null != (message = queue.poll(0L))) 
		{
			// Checked before each message is handled, so it compares the count left by the
			// previous message.
			if (paramSetsFound > batchCount) {
				throw new RuntimeException("Server returned more parameter sets than expected.");
			}
			switch (message.m_opCode) {
			case INFO:
			case INFO_V2:
				handleInfoInExecResponse(message, listener);
				break;
			case EXEC_V3:
				execOccurred = true;
				execFailed   = !protocol.parseExecV3Response(message);
				break;
			case EXEC:
				execOccurred = true;
				assert (paramSetsFound == 0);
				// EXEC reports statuses for its sets in one go, so the count is assigned here;
				// PARAMS responses add to it.
				paramSetsFound = protocol.parseExecResponse(message, m_parentExecution, wrapOutputConsumer(consumer));
				break;
			case PARAMS:
				paramSetsFound += protocol.parseParamsResponse(message, m_parentExecution, wrapOutputConsumer(consumer));
				break;
			case RESULT:
			case RESULTSET:
			case ROWCOUNTS:
				//If EXEC_V3 has failed, there won't be any PARAMS packets, so those are only a completely reliable assumption if it hasn't failed.
				if (execFailed || paramSetsFound == batchCount) {
					boolean foundResult = getResults(listener, queue, message, consumer);
					assert (foundResult == true);
					// getResults reads the rest of this queue, and the first-set failure check
					// below is skipped.
					return true;
				} else {
					throw new RuntimeException("Server returned "+message.m_opCode.toString()+" before returning all parameters/statuses in <EXEC/<PARAMS responses.");
				}

			case TRANS:
				final Razor.TransactionState newState = protocol.parseTransResponse(message);
				m_statement.getParentConnection().notifyTransactionState(newState);
				break;
			default:
				protocol.handleDefaultMessages(message, listener, true);
				break;
			}
		}
		//if no EXEC response was seen, or EXEC_V3 failed without parameter statuses but with an error for the first set, the first parameter set is treated as failed.
		if (!execOccurred || (execFailed && paramSetsFound == 0 && m_executionErrors.containsKey(0))) {
			m_failedParameterSets.add(Integer.valueOf(0));
		}
		
		//fell out of the loop without finding results.
		return false;
	}

	/**
	 * Add more results to the result queue. And return boolean indicating that
	 * we found all queries which we expected to find. 
	 * 
	 * @param consumer
	 * @return
	 * @throws ErrorException
	 */
	private boolean getNextResults(IOutputConsumer consumer) throws ErrorException
	{
		// Write a NEXT request to get the result set.
		ResizableByteBuffer nextMsgBuffer = new ResizableByteBuffer();
		m_protocol.getProtocol().writeNextMessage(nextMsgBuffer, m_statement.getHandle());
		nextMsgBuffer.flip();

		// Send the NEXT request to the server and get a response queue.
		ResponseQueue respQueue = m_statement.sendRequest(nextMsgBuffer, Razor.OpCode.NEXT, true);
		return getResults(m_statement.getWarningListener(), respQueue, null, consumer);
	}

	/**
	 * Reads result messages from the response queue and adds the corresponding
	 * ExecutionResults (either RowCount or ResultSet) to this SCResults.
	 * 
	 * @param warningListener  Listener for warnings
	 * @param responseQueue  Queue from which to grab responses
	 * @param firstResponse  The first message already retrieved from the queue, or null.
	 * @param consumer  Consumer for parameter level responses.
	 * @return  A boolean indicating whether we found all the results we should have found.
	 */
	private boolean getResults(IWarningListener warningListener, ResponseQueue responseQueue, Message firstResponse, IOutputConsumer consumer) {
		// Records whether the call came from getFirstResults, because firstResponse is cleared
		// once used and INFO handling depends on it.
		final boolean getFirstResponse = firstResponse!= null;
		boolean found = false;
		try {
			ResultState resultState = ResultState.BEFORE_RESULT;

			// State to hold one or more results of varying types.
			// Used to keep information about all kinds of results 'til we
			// ultimately decide what kind
			// of ExecutionResult we need to add.
			Long rowCount			= null;
			// rowCount, columns and paramSetIndex gather one result set across its
			// RESULT/RESULTSET, COLS and ROWS messages until it can be added.
			List<SCColumn> columns	= null;
			Integer paramSetIndex   = null;
			IClientProtocol protocol = m_protocol.getProtocol();
	
			while(true)
			{
				// Verify opCodes
				Message response;
				if (firstResponse != null) {
					response = firstResponse;
					firstResponse = null;
				} else {
					response = responseQueue.poll(0);
				}
	
				// The queue has ended. A result set whose columns arrived without ROWS is added
				// with no row data; one without columns is a communication error.
				if (null == response) {
					if (ResultState.RESULTSET == resultState) {
						if (null != columns) {
							addResultSet(columns, null, rowCount, null, paramSetIndex);
							found = true;
						} else {
							throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name());
						}
					}
					break;
				}
	
				switch (response.m_opCode) {
				case RESULT:
					//The <RESULT response indicates whether the result is ROWCOUNT (default) or RESULT_SET
					//The other RESULT stuff comes later (either <ROWS or <COUNT messages).
					if(ResultState.BEFORE_RESULT != resultState)
						throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name());
					
					Pair<Boolean,Long> resultInfo = protocol.parseResultResponse(response);
					
					// The key tells whether the result is a result set. The value is the row
					// count, kept for the result set or added now as a row count.
					rowCount = resultInfo.value();
					
					//set the the state to "ROWCOUNTS", but if the result was a result set, set the state to indicate that what we're waiting on is ROWS.
					if(resultInfo.key())
					{
						resultState = ResultState.RESULTSET;
					}
					else
					{
						//we've already seen the full ROWCOUNT,
						resultState = ResultState.ROWCOUNTS;
						addRowCount(rowCount, null);
						// Cleared so this count is not reused by a later result set.
						rowCount = null;
					}
					found = true;
					break;
	
				case RESULTSET:
					// got a ResultSet set of one or more queries...
					if(ResultState.RESULTSET == resultState)
						//if already in "RESULTSET" state, shouldn't be getting a new one message for RESULTSET opCode. need to get a COLS or COLS_V3 (one for each). 
						throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name());
					found = true;
					// The key is the row count and the value is the 1-based parameter set this
					// result set belongs to.
					Pair<Long, Integer> resultSetInfo = protocol.parseResultSetResponse(response);
					rowCount = resultSetInfo.key();
					paramSetIndex = resultSetInfo.value();
					resultState = ResultState.RESULTSET;
					break;
	
				case ROWCOUNTS:
					// got ROWCOUNTS at least, can get one per query in Execution
					if(ResultState.RESULTSET == resultState)
						throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name());

					found = true;
					List<Pair<Long, Integer>> multiRowCount = protocol.parseRowCountsResponse(response);
					
					for(final Pair<Long, Integer> rowCountInfo : multiRowCount)
					{
						// Each count carries its own parameter set, so addResult checks the order
						// and fills in failed sets between counts.
						addRowCount(rowCountInfo.key(), rowCountInfo.value());
					}
					//state will remain ROWCOUNTS, but will reset it anyway
					resultState = ResultState.ROWCOUNTS;
					break;
	
				case COLS:
				case COLS_V2:
				case COLS_V3:
					// can only get COLS or COLS_V3 code in this state
					if (null == columns && ResultState.RESULTSET == resultState) {
						columns = protocol.parseColsResponse(response);
					} else {
						throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name());
					}
					
					break;
	
				case ROWS:
				case ROWS_V2:
					// can only get ROWS code in this state
					if (null != columns && ResultState.RESULTSET == resultState) {
						// Had columns and rows meta. should have data
						
						addResultSet(columns, response, rowCount, responseQueue, paramSetIndex);
						// Returns immediately because the queue and its remaining messages are
						// handed to the RowCache, which reads the rows.
						return true;
					} else {
						// error. got rows but no metadata...
						throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name());
					}
	
				// Statuses arriving among results still mark failed sets through the wrapped
				// consumer.
				case PARAMS:
					protocol.parseParamsResponse(response, m_parentExecution, wrapOutputConsumer(consumer));
					break;
						
				case INFO:
				case INFO_V2:
					if (getFirstResponse) {
						//If we are getting results from the first response, then we need the info method to track errors.
						//Otherwise, we leave the job of error handling to the ResultSet.
						handleInfoInExecResponse(response, warningListener);
						break;
					}
					//else drop through
				default:
					protocol.handleDefaultMessages(response, warningListener, true);
					break;
				}
			}
		}catch (final ErrorException e) {
			// Callers see protocol errors from here as unchecked RuntimeExceptions.
			throw new RuntimeException(e);
		}
		return found;
	}
	
	/**
	 * Handles info messages by either reporting them as a warning or associating
	 * them as an error so that when we produce the ExecutionResult, we 
	 * implicitly add the error.
	 * @param response the current message being handled
	 * @param warningListener listens for warnings
	 */
	private void handleInfoInExecResponse(final Message response, final IWarningListener warningListener) throws ErrorException 
	{
		List<DiagRecord> diagnostics = m_protocol.getProtocol().parseInfoResponse(response);
		for (final DiagRecord diagRecord : diagnostics)
		{
			// get the correct index for the exception.
			final Integer exceptionIndex = diagRecord.m_row > 0 ? (int)diagRecord.m_row - 1 : Integer.valueOf(0);
			
			//errors, and records for failed parameter sets, are kept as execution errors; the rest are posted as warnings.
			if(diagRecord.m_isError || diagRecord.m_row >= 1 && m_failedParameterSets.contains(exceptionIndex))
			{
				if (m_executionErrors.containsKey(exceptionIndex))
				{
					m_executionErrors.get(exceptionIndex).addSuppressedCustom(diagRecord.generateException());
				}
				else
				{
					m_executionErrors.put(exceptionIndex, diagRecord.generateException());
				}
			}
			else
				diagRecord.postWarning(warningListener);
		}
	}

	/**
	 * Add an ExecutionResult containing a result set to the results.
	 */
	private void addResultSet(final List<SCColumn> columns, final Message response, final Long rowCount, final ResponseQueue responseQueue, Integer parameterSet) throws ErrorException 
	{		
		// Get the DataSource for this result
		final WarningListenerProxy wlProxy  = new WarningListenerProxy();

		// Get number of rows in this result and create an ExecutionResult
		addResult(new ExecutionResult(new SCResultSet(new RowCache(m_statement, wlProxy, responseQueue, response), new ResultSetDataSource(m_statement, wlProxy, columns), wlProxy, rowCount)), parameterSet);
	}

	/**
	 * Add an ExecutionResult containing a rowcount count to the results.
	 * @param rowCount The number of rows affected.
	 * @param parameterSet Null if this row count corresponds to the first result from a non-batch execution, otherwise the parameter set (1-based) corresponding to this result.
	 * @note: Because the SCResultSet and the IOutputConsumer expect to use 1 base indexing, a null value will be used to indicate the first result instead of defaulting to 1.
	 */
	private void addRowCount(final Long rowCount, final Integer parameterSet)
	{
		addResult(new ExecutionResult(new DSISimpleRowCountResult(rowCount)), parameterSet);
	}

	/**Add a result, meant to be called by the utility methods.
	 * @param result the result to add.
	 * @param parameterSet null or the (1 based) index of the parameterSet corresponding to the result.
	 */
	private void addResult(final ExecutionResult result, final Integer parameterSet) 
	{
		// parameterSet is 1-based while m_failedParameterSets is 0-based, hence the subtraction.
		if (parameterSet != null) {
			if (m_failedParameterSets.contains(parameterSet - 1)) {
				throw new RuntimeException("Server sent result for failed (1-based) parameter set " + parameterSet);
			}
		}
		// Single executions just append. For batches, gaps are filled with error results, and the
		// new result must land at index parameterSet - 1.
		if (m_batchCount > 1) {
			fillInErrorResults(parameterSet);
			if (parameterSet != null && parameterSet.intValue() != m_results.size() + 1) {
				throw new RuntimeException("Server didn't send result for (1-based) parameter set " + parameterSet);
			}
		}
		m_results.add(result);
	}

	/**
	 * Fill in error results up until the indicated parameter set.
	 * @param parameterSet  If null, fill in error results for the failed parameter sets directly following the
	 * current results; if not null, fill in error results up to the specified (1 based) parameter set.
	 */
	private void fillInErrorResults(final Integer parameterSet)
	{
		if (null != parameterSet) {
			assert (parameterSet >= 1);

			// A set at or below the current size already has a result, so this one is a duplicate
			// or out of order.
			if (parameterSet <= m_results.size()) {
				throw new RuntimeException("Server sending results in incorrect order w.r.t. associated parameter set.");
			}
			// Add error results until the result before parameterSet (converted to a 0 based index).
			while (m_results.size() < parameterSet - 1) {
				if (!m_failedParameterSets.contains(m_results.size())) {
					throw new RuntimeException("Server sending results for failed parameter sets.");
				}
				m_results.add(getErrorForParamSet(m_results.size()));
			}
		} else {
			// With no parameter set, only the failed sets directly after the current results are
			// filled in.
			while (m_failedParameterSets.contains(m_results.size())) {
				m_results.add(getErrorForParamSet(m_results.size()));
			}
		}
	}

	/**
	 * Constructs an execution result that corresponds to an error result.
	 * @param paramSetIndex The 0-based index of the parameter set corresponding to the error.
	 * @return The error result.
	 */
	private ExecutionResult getErrorForParamSet(final int paramSetIndex) {
		// Get the ErrorException associated with the params index that produced
		// an error.
		final ErrorException paramError;

		// Use the error that we were associated with that element.
		if (m_executionErrors.containsKey(paramSetIndex)) {
			paramError = m_executionErrors.get(paramSetIndex);
		} else {
			// We expected an error for this result, but there was none, so insert an unknown batch error here.
			paramError = SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.UNKNOWN_BATCH_ERROR.name());
		}

		// The flag is true only for ErrorResultType.RESULTSET, which is fixed at construction.
		return new ExecutionResult(new DSIErrorResult(paramError), m_errorResultType == ErrorResultType.RESULTSET);
	}

}
