/*
 * Base for query executors: it takes the client and settings from the connection, builds an
 * execution context from those settings, and supplies shared handling for cancellation, result
 * closing and parameters. execute sends the context to the client together with a cancel flag and
 * its lock, and records the response so cancelExecute can later cancel that job on the server.
 * Parameter data is rejected and the related callbacks do nothing, so getNumParams reports only
 * what subclasses place in m_parameters. execute appends to m_executedQueryInfoList, which starts
 * null here, so that list must be created before execute runs.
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

public abstract class BQAbstractExecutor implements IQueryExecutor {

	protected ILogger m_logger;
	protected BQClient m_client;

	protected BQConnection m_connection;
	protected BQConnectionOptions m_connectionOptions;
	protected BQExecutionContext m_executionContext;

	protected boolean m_isRowCount;
	protected boolean m_isDirectExecute;
	protected boolean m_isParameterized;

	/**
	 * Passed to the client in execute so a cancel request can reach a running query; writes here
	 * happen under m_isCancelledFlagLock, the same lock handed to the client.
	 */
	protected AtomicBoolean m_isCancelledFlag = new AtomicBoolean(false);
	protected final Object m_isCancelledFlagLock = new Object();

	protected ArrayList<ParameterMetadata> m_parameters = new ArrayList<>();
	protected ExecutionResults m_results = new ExecutionResults();

	protected List<String> m_queries;
	/**
	 * Starts null; execute appends to it, so it must exist before the first execute call, and
	 * cancelExecute reads only its first element.
	 */
	protected Vector<IBQResponse> m_executedQueryInfoList = null;
	protected Vector<IBQResponse> m_preparedQueryInfoList = null;

	/**
	 * The connection must be non-null, since its client and settings are read at once and kept for
	 * the executor's lifetime.
	 */
	public BQAbstractExecutor(final ILogger in_log, final BQConnection in_connection, final List<String> in_sql) {
		LogUtilities.logFunctionEntrance(in_log, in_connection, in_sql);

		this.m_logger = in_log;
		this.m_connection = in_connection;
		this.m_client = in_connection.getClient();
		this.m_queries = in_sql;

		this.m_connectionOptions = in_connection.getSettings();
		this.m_executionContext = new BQExecutionContext(m_connectionOptions);
	}

	// ********************************************************************************************************
	// Begin - public override
	// *******************************************************************************************************
	@Override
	public void cancelExecute() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		// The flag is set before any server-side cancel, so it is already raised even when no job
		// has been recorded yet to cancel.
		synchronized (m_isCancelledFlagLock) {
			m_isCancelledFlag.set(true);
		}

		// The server is asked to cancel only when a response with a job reference has been
		// recorded; the request uses the configured project id plus that job's id and location,
		// and only the first recorded job is targeted.
		if (m_executedQueryInfoList != null && !m_executedQueryInfoList.isEmpty() && m_executedQueryInfoList.get(0).getJobReference() != null) {
			this.m_client.cancelQuery(this.m_connectionOptions.m_projectId, m_executedQueryInfoList.get(0).getJobReference().getJobId(),
					this.m_executedQueryInfoList.get(0).getJobReference().getLocation());
		}
	}

	@Override
	public void clearCancel() {
		LogUtilities.logFunctionEntrance(m_logger);
		// Resets the flag under the same lock, so a later execute is not treated as cancelled.
		synchronized (m_isCancelledFlagLock) {
			m_isCancelledFlag.set(false);
		}
	}

	/*
	 * No-op - DSI executor calls this function prior to pushing parameter data
	 * during prepare.
	 */
	@Override
	public void clearPushedParamData() {
		LogUtilities.logFunctionEntrance(m_logger);

		// no-op
	}

	@Override
	public void close() {
		LogUtilities.logFunctionEntrance(m_logger);
		// Only results that are BQResultSet instances are closed; other result kinds are left as
		// they are.
		if (!m_results.getResults().isEmpty()) {
			for (ExecutionResult res : m_results.getResults()) {
				// close the result sets if not already closed
				if (null != res.getResult() && res.getResult() instanceof BQResultSet) {
					((BQResultSet)res.getResult()).close();
				}
			}
		}
	}

	public void execute() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		// Each call appends one response, so repeated executes accumulate responses while
		// cancelExecute still targets the first.
		m_executedQueryInfoList.add(m_client.executeQuery(m_executionContext, m_isCancelledFlagLock, m_isCancelledFlag));
	}

	/*
	 * No-op - DSI executor calls this function after parameter data has been
	 * prepared.
	 */
	@Override
	public void finalizePushedParamData() {
		LogUtilities.logFunctionEntrance(m_logger);

		// no-op
	}

	@Override
	public int getNumParams() {
		LogUtilities.logFunctionEntrance(m_logger);

		// m_parameters starts empty and nothing in this class adds to it, so this reports zero
		// unless a subclass fills it.
		return m_parameters.size();
	}

	@Override
	public IResults getResults() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		// Returns the same ExecutionResults instance every time, so results added later by
		// subclasses show up through it.
		return m_results;
	}

	/*
	 * Template method,Child has to implement this
	 */
	public abstract void internalPrepare() throws ErrorException;
	
	@Override
	public void pushMappedParamTypes(Map<Integer, TypeMetadata> in_params) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		// no-op
	}

	@Override
	public void pushParamData(int in_paramIndex, ParameterInputValue in_DAEValue) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		// Parameter data is never accepted: every call throws the unsupported-parameter error.
		throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_PARAM_UNSUPPORTED_ERR.name());
	}
	// ********************************************************************************************************
	// End - public override
	// *******************************************************************************************************

}
