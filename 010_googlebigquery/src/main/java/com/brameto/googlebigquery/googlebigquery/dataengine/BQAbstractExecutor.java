/*
 * Provides the shared base for query executors. The constructor takes the client and settings from
 * the connection and builds an execution context from those settings. execute() hands that context
 * to the client together with the cancel flag and its lock, and appends each response to the
 * executed list. cancelExecute() sets the flag and asks the client to cancel the job of the first
 * recorded response. Results gather in an ExecutionResults, which close() walks to close any
 * BQResultSet entries; subclasses supply internalPrepare(), and pushed parameter data is rejected.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IResults;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionResults;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.googlebigquery.BQExecutionContext;
import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that handles the execution of a query.
 */
abstract public class BQAbstractExecutor implements IQueryExecutor {
	protected boolean m_isRowCount = false;
	protected boolean m_isParameterized;
	protected boolean m_isDirectExecute;
	
	protected List<String> m_queries;
	protected ArrayList<ParameterMetadata> m_parameters;
	protected ExecutionResults m_results;
	protected BQExecutionContext m_executionContext;

	protected ILogger m_logger;
	protected BQConnection m_connection;
	protected BQClient m_client;
	protected BQConnectionOptions m_connectionOptions;

	/**
	 * Cancellation state. Every write in this class happens while holding m_isCancelledFlagLock,
	 * and execute() passes this same flag and lock object to the client's executeQuery.
	 */
	protected AtomicBoolean m_isCancelledFlag = new AtomicBoolean(false);
	protected final Object m_isCancelledFlagLock = new Object();

	/** 
	 * List of queries that are already executed.
	 */
  protected Vector<IBQResponse> m_executedQueryInfoList = null;
	/** 
	 * List of queries that are prepared but not executed.
	 */
  protected Vector<IBQResponse> m_preparedQueryInfoList = null;

  /**
   * @param logger {@link ILogger}
   * @param connection {@link BQConnection}
   * @param query The SQL queries
   */
  public BQAbstractExecutor(
  	ILogger logger,
  	BQConnection connection,
  	List<String> query)
  {
    LogUtilities.logFunctionEntrance(logger, connection, query);
		
		m_parameters = new ArrayList<ParameterMetadata>();	
		m_results = new ExecutionResults();	

		m_logger = logger;
		m_connection = connection;
		// m_connection is assigned first because both the client and the settings lookups go
		// through it.
		m_client = m_connection.getClient();
		m_queries = query;
		m_connectionOptions = m_connection.getSettings();

		// The context is built from the settings, so m_connectionOptions must be set before this
		// line. getNumParams() reads its count from this context's bqParameters, not from
		// m_parameters.
		m_executionContext = new BQExecutionContext(m_connectionOptions);
  }

	/**
	 * {@inheritDoc}
	 */
  @Override
  public void cancelExecute() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
  	
		// The flag is set under the shared lock before the job cancel request is sent, so it is
		// already true when the server is asked to cancel.
		synchronized(m_isCancelledFlagLock){
    	m_isCancelledFlag.set(true);
    }

		// Only the first executed response is cancelled. The project comes from the connection
		// settings, and the job id and location come from that response's job reference. With no
		// executed response, only the flag changes and nothing is sent to the server.
		if(null != m_executedQueryInfoList && !m_executedQueryInfoList.isEmpty()) {
			m_client.cancelQuery(
				m_connectionOptions.m_projectId,
				m_executedQueryInfoList.get(0).getExecutedJob().getJobReference().getJobId(),
				m_executedQueryInfoList.get(0).getExecutedJob().getJobReference().getLocation());
		}
  }

	/**
	 * {@inheritDoc}
	 */
  @Override
  public void clearCancel() {
    LogUtilities.logFunctionEntrance(m_logger);
    // Resets the flag under the same lock, so the flag handed to a later execute() starts out
    // false.
    synchronized(m_isCancelledFlagLock){
    	m_isCancelledFlag.set(false);
    }
  }

	/**
	 * {@inheritDoc}
	 */
  @Override
  public void clearPushedParamData() {
    LogUtilities.logFunctionEntrance(m_logger);
  }

	/**
	 * {@inheritDoc}
	 */
  @Override
  public void close() {
    LogUtilities.logFunctionEntrance(m_logger);
		
		// Only entries whose result is a BQResultSet are closed; null results and other result
		// kinds are skipped.
		if (!m_results.getResults().isEmpty()) {
			for (ExecutionResult eResult : m_results.getResults()) {
				if (null != eResult.getResult() && eResult.getResult() instanceof BQResultSet) {
					((BQResultSet)eResult.getResult()).close();
				}
			}
		}
  }

	/**
	 * Executes the query and records the response in the executed query list.
	 */
  public void execute() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);

		// The response is appended so that cancelExecute() can later find the running job through
		// the first entry of this list.
		m_executedQueryInfoList.add(
			m_client.executeQuery(
					m_executionContext,
					m_isCancelledFlagLock,
					m_isCancelledFlag));
  }

	/**
	 * {@inheritDoc}
	 */
  @Override
  public void finalizePushedParamData() {
    LogUtilities.logFunctionEntrance(m_logger);
  }

	/**
	 * {@inheritDoc}
	 */
  @Override
  public int getNumParams() {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_executionContext.bqParameters.size();
  }

	/**
	 * {@inheritDoc}
	 */
  @Override
  public IResults getResults() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_results;
  }

	/**
	 * Prepares the query for execution.
	 */
  abstract public void internalPrepare() throws ErrorException;

	/**
	 * {@inheritDoc}
	 */
  @Override
  public void pushMappedParamTypes(Map<Integer, TypeMetadata> sqlTypMap)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
  }

	/**
	 * {@inheritDoc}
	 */
  @Override
  public void pushParamData(int paramID, ParameterInputValue paramInputVal)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    // Every call fails with EXEC_PARAM_UNSUPPORTED_ERR, while the matching clear and finalize
    // hooks only log.
    throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_PARAM_UNSUPPORTED_ERR.name());
  }

}
