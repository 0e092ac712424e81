/*
 * Runs one or more SQL statements against BigQuery and turns each into a row-count result or a
 * BQResultSet. The constructor classifies every query with DML and script regexes, and checks
 * single statements against a DDL regex as well. It can also prepare the first query to learn its
 * parameter types, and it registers placeholder results. execute then binds each execution
 * context's inputs, runs every query through the base executor, and rebuilds the results from the
 * responses. A script statement is expanded into its child jobs; transaction-control and
 * expression children are dropped, and each remaining child is fetched and reported as its own
 * result.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobList;
import com.google.api.services.bigquery.model.QueryParameter;
import com.google.api.services.bigquery.model.QueryParameterType;
import com.google.api.services.bigquery.model.QueryParameterValue;
import com.google.api.services.bigquery.model.ScriptStatistics;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSIEmptyResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterType;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.BadDefaultParamException;
import com.brameto.googlebigquery.dsi.exceptions.ExecutingException;
import com.brameto.googlebigquery.dsi.exceptions.OperationCanceledException;
import com.brameto.googlebigquery.dsi.exceptions.ParsingException;
import com.brameto.googlebigquery.googlebigquery.client.BQGetQueryResultsResponse;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.googlebigquery.utils.BQRegexUtils;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BQSQLExecutor extends BQAbstractExecutor {
	/**
	 * The regex sources are built once and compiled into shared static patterns used by every
	 * instance.
	 */
	private static final String REGEX_DML_PATTERN = BQRegexUtils.buildDmlRegex();
	private static final String REGEX_DDL_PATTERN = BQRegexUtils.buildDdlRegex();
	private static final String REGEX_SCRIPT_PATTERN = BQRegexUtils.buildScriptRegex();
	private static Pattern m_dmlPattern = Pattern.compile(REGEX_DML_PATTERN);
	private static Pattern m_ddlPattern = Pattern.compile(REGEX_DDL_PATTERN);
	private static Pattern m_scriptPattern = Pattern.compile(REGEX_SCRIPT_PATTERN);

	/**
	 * parseChildJobId keeps the part of a child job id that begins at the first occurrence of this
	 * marker.
	 */
	private static final String SCRIPT_JOB_ID = "script";
	private static final String SCRIPT_JOB_TYPE_EXPRESSION = "EXPRESSION";
	private static final String SCRIPT_JOB_TYPE_BEGIN_TRANSACTION = "BEGIN_TRANSACTION";
	private static final String SCRIPT_JOB_TYPE_COMMIT_TRANSACTION = "COMMIT_TRANSACTION";
	private static final String SCRIPT_JOB_TYPE_ROLLBACK_TRANSACTION = "ROLLBACK_TRANSACTION";

	/**
	 * Maps a 0-based parameter index to the BigQuery type name that prepare reported for an exact
	 * numeric parameter. In execute, that name takes precedence over the type converted from the
	 * bound value.
	 */
	private Map<Integer, String> m_numericParameters = new HashMap<Integer, String>();
	/**
	 * One flag per query, in m_queries order, so index i of each list describes m_queries.get(i).
	 */
	private ArrayList<Boolean> m_DMLQueryFlags = new ArrayList<Boolean>();
	private ArrayList<Boolean> m_scriptFlags = new ArrayList<Boolean>();
	/**
	 * True when more than one query is given. Batches report only row counts, never result sets.
	 */
	private boolean m_isBatch;

	public BQSQLExecutor(ILogger logger, BQConnection connection, List<String> queries, boolean isDirectExecute,
			boolean isMetadataSource) throws ErrorException {
		super(logger, connection, queries);
		LogUtilities.logFunctionEntrance(logger, connection, queries.get(0), isDirectExecute, isMetadataSource);

		if (1 == m_queries.size()) { // false for single statement execution.
			m_isBatch = false;
		} else {
			m_isBatch = true;
			// A batch is forced into row-count mode before classification.
			m_isRowCount = true;
		}

		m_isDirectExecute = isDirectExecute;

		// Direct execution skips the prepare step.
		if (!m_isDirectExecute) {
			// Only the first query is prepared. That fills m_parameters, m_numericParameters and
			// m_preparedQueryInfoList.
			internalPrepare();
		}

		queries.forEach(new Consumer<String>() {
			@Override
			public void accept(String query) {
				Matcher dmlMatcher = m_dmlPattern.matcher(query);
				Matcher scriptMatcher = m_scriptPattern.matcher(query);
				m_DMLQueryFlags.add(dmlMatcher.find());
				m_scriptFlags.add(scriptMatcher.find());
			}
		});

		if (1 == m_queries.size()) { // single statement
			Matcher ddlPatternMatcher = m_ddlPattern.matcher(m_queries.get(0));

			// A single script statement gets an empty placeholder result set. Its real results
			// come from the child jobs during execute.
			if (m_scriptFlags.contains(true)) {
				m_results.addResultSet(new DSIEmptyResultSet());
			} else if (!m_DMLQueryFlags.contains(true) && !ddlPatternMatcher.find()) {
				// Neither DML nor DDL.
				if (m_isDirectExecute) {
					// Never prepared.
					m_results.addResultSet(new DSIEmptyResultSet());
				} else if (!m_isRowCount) {
					// Prepared: take the result metadata from the prepared job.
					BQResultSet resultObj = new BQResultSet(m_logger, m_connection,
							m_preparedQueryInfoList.get(0).getExecutedJob());
					// A prepared non-DML, non-DDL statement gets a result set built from the
					// prepared job, so column metadata is available before execution.
					m_results.addResultSet(resultObj);
				}
			} else { // DML or DDL statement.
				// A DML or DDL statement switches to row-count mode.
				m_isRowCount = true;
			}
		}
		if (m_isRowCount) {
			// The placeholder row count registered here is replaced when execute clears and
			// rebuilds the results.
			m_results.addRowCountResult(new BQRowCountResult());
		}
	}

	@Override
	public void execute(ExecutionContexts contexts, IWarningListener warningListener)
			throws BadDefaultParamException, ParsingException, ExecutingException, OperationCanceledException, ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, contexts, warningListener);

		Iterator<ExecutionContext> it = contexts.contextIterator();
		// Results are rebuilt from scratch on every execute, so placeholders from the constructor
		// disappear.
		m_results.getResults().clear(); // Clear out any existing results in
										// cases where execute/prepare was called
										// previously.
		while (it.hasNext()) {
			// Get bind parameters if there are any
			ExecutionContext executionContext = it.next();
			if (null != executionContext.getInputs() && !executionContext.getInputs().isEmpty()) {
				// if parameters exist for the query
				for (int index = 0; index < executionContext.getInputs().size(); index++) {
					ParameterInputValue paramInput = executionContext.getInputs().get(index);
					QueryParameter queryParameter = new QueryParameter();
					QueryParameterType parameterType = new QueryParameterType();
					QueryParameterValue parameterValue = new QueryParameterValue();

					String paramType = BQCoreUtils.convertSqlTypeToBigQueryType(paramInput.getMetadata().getTypeMetadata().getType());
					// The 0-based index lines up with the keys written by internalPrepare. If the
					// second undeclared parameter was exact numeric, key 1 holds its BigQuery type
					// name, and that name is sent instead of the converted one.
					if (m_numericParameters.containsKey(index)) {
						paramType = m_numericParameters.get(index); // Special
																	// case for
																	// exact
																	// numeric
																	// (decimal) type
					}

					parameterType.setType(paramType);
					queryParameter.setParameterType(parameterType);
					// Every parameter value is sent as text, whatever its type.
					parameterValue.setValue(BQCoreUtils.getParamValueAsText(paramInput));
					queryParameter.setParameterValue(parameterValue);
					// Parameters accumulate here for all queries of this context and are cleared
					// when the context finishes.
					m_bqParameters.add(queryParameter);
				}
			}

			// A destination table is only used for result sets with large results enabled.
			m_useDestinationTable = !m_isRowCount && m_connectionOptions.m_largeResultsEnabled;

			// Initialize list for multiple queries
			m_executedQueryInfoList = new Vector<IBQResponse>();
			for (int i = 0; i < m_queries.size(); i++) {
				// See if we should use cache
				boolean useCache = !m_isParameterized && !m_scriptFlags.get(i) && !m_useDestinationTable;
				// The cache is used only for unparameterized, non-script queries that write no
				// destination table.
				super.execute(m_queries.get(i), useCache);
			}

			// For multiple statements we will need to get update row counts for
			// each statement.
			if (m_isBatch) {
				// Each executed query adds at least one row count. A script adds one for every
				// child job that is kept and fetched successfully.
				for (int i = 0; i < m_executedQueryInfoList.size(); i++) {
					if (m_executedQueryInfoList.get(i).hasChildJobs()) {
						processChildJobs(i);
					} else {
						// If it is a DML statment, get the affected records.
						long affectedCount = 0;
						// Non-DML statements, such as DDL, report 0 affected rows.
						if (m_DMLQueryFlags.get(i)) {
							affectedCount = m_executedQueryInfoList.get(i).getNumDmlAffectedRows();
						}
						 m_results.addRowCountResult(new BQRowCountResult(affectedCount));
					}
				}
			} else {// single query case.
				// A single script statement may produce a mix of row counts and result sets,
				// depending on its children.
				if (m_executedQueryInfoList.get(0).hasChildJobs()) {
					processChildJobs(0);
				} else {
					IBQResponse queryInfo = m_executedQueryInfoList.get(0);
					if (m_isRowCount) {// Runs upadte command?
						// If it is a DML statment, get the affected records.
						long affectedCount = 0;
						if (m_DMLQueryFlags.get(0)) {
							affectedCount = queryInfo.getNumDmlAffectedRows();
						}
						m_results.addRowCountResult(new BQRowCountResult(affectedCount));
					} else // Runs select command, create result set to get the data.
					{
						// Passing false creates a buffer manager, so the rows of the SELECT can be
						// streamed.
						BQResultSet resultObj = new BQResultSet(m_logger, m_connection, queryInfo, false);
						m_results.addResultSet(resultObj);
					}
				}
			}

			// Drop the parameters bound for this context.
			m_bqParameters.clear();
		} // end while has next
	}

	@Override
	public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		return m_parameters;
	}

	/**
	 * Prepares the first query and collects its parameter metadata.
	 */
	@Override
	public void internalPrepare() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		// The prepare job's query statistics carry the parameters the statement uses without
		// declaring them.
		Job queryResponse = m_client.prepare(m_queries.get(0), m_connectionOptions.m_projectId,
				m_connectionOptions.m_defaultDataSet);

		// If the query is parameter then add all that.
		List<QueryParameter> undeclaredQueryParameters = queryResponse.getStatistics().getQuery()
				.getUndeclaredQueryParameters();
		if (null != undeclaredQueryParameters) {
			int parametersCount = undeclaredQueryParameters.size();
			// Parameter metadata is numbered from 1, while i, the key into m_numericParameters,
			// counts from 0.
			int index = 1;
			for (int i = 0; i < parametersCount; i++) {
				String type = undeclaredQueryParameters.get(i).getParameterType().getType();
				ParameterMetadata param = new ParameterMetadata(index++, ParameterType.INPUT, BQCoreUtils.bigqueryToSqlTypeConverter(type));
				m_parameters.add(param);

				// Get the numeric parameter list
				if (param.getTypeMetadata().isExactNumericType()) {
					m_numericParameters.put(i, type);
				}
			}
			// The flag is set whenever the list exists, even if it is empty. That alone disables
			// caching in execute.
			m_isParameterized = true;
		}

		m_preparedQueryInfoList = new Vector<IBQResponse>();
		// The prepared job is wrapped so the constructor can build result-set metadata from it.
		m_preparedQueryInfoList.add(new BQGetQueryResultsResponse(queryResponse, null));

	}

	// Update the parameters based on additional information passed by the app
	@Override
	public void pushMappedParamTypes(Map<Integer, TypeMetadata> paramTypes) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, paramTypes);
		ParameterMetadata newParameter = null;
		int type;

		for (Map.Entry<Integer, TypeMetadata> entry : paramTypes.entrySet()) {
			Integer paramNum = entry.getKey();
			TypeMetadata typeMetadata = entry.getValue();
			type = typeMetadata.getType();
			// A NUMERIC type from the application is recorded as VARCHAR.
			if (Types.NUMERIC == type) {
				type = Types.VARCHAR;
			}

			// Map keys are 0-based. Key 0 becomes parameter number 1 and replaces m_parameters
			// entry 0.
			newParameter = new ParameterMetadata(paramNum + 1, ParameterType.INPUT, (short) type);
			m_parameters.set(paramNum, newParameter);
		}
	}

	private void processChildJobs(int statementNum) throws ErrorException {
		// Statement num exceeds the size of m_executedQueryInfoList? Then we have a problem...
		if (m_executedQueryInfoList.size() < statementNum) {
			LogUtilities.logDebug("Error processing child jobs, aborting.", m_logger);
			return;
		}
		
		List<Job> childJobs = getChildren(statementNum);

		for (int i = 0; i < childJobs.size(); i++) {
			Job job = childJobs.get(i);
			// The trimmed id is used both for the buffer manager and for the results request.
			String jobId = parseChildJobId(job.getId());

			IBQResponse queryInfo = null;

			BQBufferManager bufferManager = null;
			try {
				// This buffer manager serves only the getQueryResults call. The finally block
				// cleans it up on both success and failure.
				bufferManager = new BQBufferManager(m_logger, m_connection, jobId,
						m_executedQueryInfoList.get(statementNum).getJobReference().getLocation(), null);
				GetQueryResultsResponse response = m_client.getQueryResults(jobId, m_connectionOptions.m_projectId,
						m_executedQueryInfoList.get(statementNum).getJobReference().getLocation(), null,
						m_connectionOptions.m_timeout, m_connectionOptions.m_maxResults, bufferManager);
				queryInfo = new BQGetQueryResultsResponse(job, response, null);
			} catch (ErrorException e) {
				// If we don't throw, we still have a chance of getting a proper
				// result from another child job.
				// But if it happens on the last child, just throw it.
				if (1 + i == childJobs.size()) {
					// A failing child is skipped unless it is the last one. With three children, a
					// failure on the second is skipped, but a failure on the third is thrown.
					throw e;
				}
				continue;
			} finally {
				if (bufferManager != null) {
					bufferManager.cleanUp();
				}
			}

			Long numDmlAffectedRows = queryInfo.getNumDmlAffectedRows();
			// A missing DML count counts as 0 affected rows.
			long affectedRowCount = null != numDmlAffectedRows ? numDmlAffectedRows.longValue() : 0;

			// For batch statements there will always be row counts
			if (m_isBatch) {
				// In a batch, every successfully fetched child becomes a row count, even one that
				// returned rows.
				m_results.addRowCountResult(new BQRowCountResult(affectedRowCount));
				continue;
			}

			// For non batch, we check total rows and DML count
			BigInteger rowCount = queryInfo.getTotalRows();
			// A DML count, or a missing total-row figure, means a row count. For example, a child
			// with 5 total rows and no DML count becomes a result set.
			boolean dmlResponse = (null != numDmlAffectedRows || null == rowCount) ? true : false;

			// A DML count or missing total rows means a row count result
			if (dmlResponse) {
				m_results.addRowCountResult(new BQRowCountResult(affectedRowCount));
			} else {
				// The result set builds its own buffer manager from the child response, separate
				// from the one already cleaned up above.
				BQResultSet resultObj = new BQResultSet(m_logger, m_connection, queryInfo, false);
				m_results.addResultSet(resultObj);
			}
		}
	}

	private Job getChildJob(String jobId, String location) throws ErrorException {
		Job job = null;
		try {
			// The child id is trimmed to its marker part before the job is requested.
			job = m_client.getJob(m_connectionOptions.m_projectId, parseChildJobId(jobId), location, m_connectionOptions.m_timeout);
		} catch (GoogleJsonResponseException e) {
			LogUtilities.logDebug("Error getting child job: " + e.getMessage(), m_logger);
			// An API error is logged and rethrown as a driver error carrying the untrimmed id.
			throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_GET_CHILD_JOB_ID_ERR.name(), jobId);
		}
		return job;
	}

	private String parseChildJobId(String childJobId) throws ErrorException {
		// For example, the id "x.script_1" becomes "script_1". An id without the marker is an
		// error.
		int jobId = childJobId.indexOf(SCRIPT_JOB_ID);
		if (0 <= jobId) {
			return childJobId.substring(jobId);
		} else {
			throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_GET_CHILD_JOB_ID_ERR.name(), childJobId);
		}
	}

	private List<Job> getChildren(int statementNum) throws ErrorException {
		String location = m_executedQueryInfoList.get(statementNum).getJobReference().getLocation();
		List<Job> childJobs = new ArrayList<Job>();

		// Child job listings exist only on BQGetQueryResultsResponse, so the response is cast to
		// it.
		for (JobList.Jobs job : ((BQGetQueryResultsResponse) m_executedQueryInfoList.get(statementNum))
				.getChildJobs()) {
			Job currentJob = getChildJob(job.getId(), location);
			String queryType = currentJob.getStatistics().getQuery().getStatementType();
			ScriptStatistics scriptStats = currentJob.getStatistics().getScriptStatistics();

			// Each child is fetched in full, because its statement type and script statistics
			// decide whether it is kept.
			if (isTransactionType(queryType)) {
				// Transaction type. Don't do anything
			} else if (null != scriptStats && scriptStats.getEvaluationKind().equals(SCRIPT_JOB_TYPE_EXPRESSION)) {
				// EXPRESSION jobs are skipped.
			} else {
				// Otherwise prepare the job
				childJobs.add(currentJob);
			}
		}
		return childJobs;
	}

	private boolean isTransactionType(String statementType) {
		// Statement types are compared exactly, so a type in a different letter case does not
		// match.
		return (statementType.equals(SCRIPT_JOB_TYPE_BEGIN_TRANSACTION)
				|| statementType.equals(SCRIPT_JOB_TYPE_COMMIT_TRANSACTION)
				|| statementType.equals(SCRIPT_JOB_TYPE_ROLLBACK_TRANSACTION)) ? true : false;
	}
}
