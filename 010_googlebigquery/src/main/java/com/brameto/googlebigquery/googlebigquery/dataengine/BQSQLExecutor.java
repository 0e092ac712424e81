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
import com.brameto.googlebigquery.googlebigquery.BQExecutionContext;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SQL execution class.
 */
public class BQSQLExecutor extends BQAbstractExecutor {

    // SQL Statement type REGEXs
    private static final String REGEX_DML_PATTERN = BQRegexUtils.buildDmlRegex();
    private static final String REGEX_DDL_PATTERN = BQRegexUtils.buildDdlRegex();
    private static final String REGEX_SCRIPT_PATTERN = BQRegexUtils.buildScriptRegex();

    private static final Pattern m_dmlPattern = Pattern.compile( REGEX_DML_PATTERN );
    private static final Pattern m_ddlPattern = Pattern.compile( REGEX_DDL_PATTERN );
    private static final Pattern m_scriptPattern = Pattern.compile( REGEX_SCRIPT_PATTERN );

    // Various constants used when parsing script child jobs
    private static final String SCRIPT_JOB_ID = "script";
    private static final String SCRIPT_JOB_TYPE_EXPRESSION = "EXPRESSION";
    private static final String SCRIPT_JOB_TYPE_BEGIN_TRANSACTION = "BEGIN_TRANSACTION";
    private static final String SCRIPT_JOB_TYPE_COMMIT_TRANSACTION = "COMMIT_TRANSACTION";
    private static final String SCRIPT_JOB_TYPE_ROLLBACK_TRANSACTION = "ROLLBACK_TRANSACTION";

    // Maps query position to Query Parameter type.
    private final Map<Integer, String> m_queryParamType = new HashMap<>();

    // Keeps track of queries that are DML.
    private final ArrayList<Boolean> m_DMLQueryFlags = new ArrayList<>();
    // Keeps track of queries that are SCRIPTs.
    private final ArrayList<Boolean> m_scriptFlags = new ArrayList<>();

    // Whether query is batch
    private final boolean m_isBatch;

    public BQSQLExecutor(
        ILogger logger,
        BQConnection connection,
        List<String> queries,
        boolean isDirectExecute,
        boolean isRowCount) throws ErrorException {
        super(logger, connection, queries);

        // A list with no queries fails here.
        LogUtilities.logFunctionEntrance(logger, connection, queries.get(0), isDirectExecute, isRowCount);

        // If there is only one query, it is not a batch.
        if (1 == m_queries.size()) {
            m_isBatch = false;
        } else {
            // Batches always report row counts, one per query or one per filtered child job of a
            // script.
            m_isBatch = true;

            // If batch, all queries should update rows.
            m_isRowCount = true;
        }

        m_isDirectExecute = isDirectExecute;

        if (!isDirectExecute) {
            // Prepare runs before the statement types are matched, so m_isParameterized is already
            // known when execute runs.
            internalPrepare();
        }

        // Determine for each query whether it is DML and whether it is a script.
        queries.forEach((query) -> {
            Matcher dmlMatcher = m_dmlPattern.matcher(query);
            Matcher scriptMatcher = m_scriptPattern.matcher(query);

            m_DMLQueryFlags.add(dmlMatcher.find());
            m_scriptFlags.add(scriptMatcher.find());
        });

        // The result shape is fixed ahead of time only for a single query, in this order: script,
        // then DML or DDL, then direct execute, then prepared result set.
        if (1 == m_queries.size()) {
            // Use the ddlPattern to determine if the query represents a DDL
            final Matcher ddlMatcher = m_ddlPattern.matcher(m_queries.get(0));

            if (m_scriptFlags.contains(true)) {
                // A script's real results come from its child jobs in execute, so only an empty
                // placeholder is added here.
                m_results.addResultSet(new DSIEmptyResultSet());

            } else if (m_DMLQueryFlags.contains(true) || ddlMatcher.find()) {
                m_isRowCount = true;

            } else if (m_isDirectExecute) {
                // If we used a prepare, we should return a queue backed result set.
                // Otherwise we should add an empty result set to the result
                m_results.addResultSet(new DSIEmptyResultSet());

            } else if (!m_isRowCount) {
                // Built from the prepared job, so column metadata is available before execute.
                BQResultSet resultSet =
                    new BQResultSet(m_logger, m_connection, m_preparedQueryInfoList.get(0).getExecutedJob());
                m_results.addResultSet(resultSet);
            }
        }

        if (m_isRowCount) {
            m_results.addRowCountResult(new BQRowCountResult());
        }
    }

    @Override
    public void execute(ExecutionContexts executionContexts,
                        IWarningListener warningListener)
            throws BadDefaultParamException,
                   ParsingException,
                   ExecutingException,
                   OperationCanceledException,
                   ErrorException {

        LogUtilities.logFunctionEntrance( m_logger, executionContexts, warningListener );

        Iterator iterator = executionContexts.contextIterator();

        // Drops the results added in the constructor. Results are then rebuilt from the executed
        // jobs and build up across all contexts in this call.
        m_results.getResults().clear();
        ExecutionContext ctx;
        // Associate the parameter value list with each ExecutionContext
        while (iterator.hasNext()) {
            ctx = (ExecutionContext)iterator.next();
            if ((null != ctx.getInputs()) && (!ctx.getInputs().isEmpty())) {
                // Get the current list of parameter values
                for (int i = 0; i < ctx.getInputs().size(); i++) {
                    ParameterInputValue inputVal = (ParameterInputValue) ctx.getInputs().get(i);
                    QueryParameter queryParameter = new QueryParameter();

                    // SetQueryParameterType
                    QueryParameterType queryParameterType = new QueryParameterType();
                    QueryParameterValue queryParameterValue = new QueryParameterValue();


                    // Type keys are the 0-based positions filled by internalPrepare, so input i
                    // takes the type of the i-th undeclared parameter. Without a prepare the map
                    // is empty and the type is set to null.
                    queryParameterType.setType(m_queryParamType.get(i));

                    queryParameter.setParameterType(queryParameterType);
                    queryParameterValue.setValue(BQCoreUtils.getParamValueAsText(inputVal));

                    queryParameter.setParameterValue(queryParameterValue);

                    // Parameters build up on the shared execution context for every query in this
                    // context and are cleared after its results are processed.
                    m_executionContext.bqParameters.add(queryParameter);
                }
            }
            // Results are read back below by query index, so each context starts with an empty
            // list of executed queries.
            m_executedQueryInfoList = new Vector<>();

            for (int i = 0; i < m_queries.size(); i++) {
                // A destination table is only used for non-script result set queries
                // when large results are enabled
                if (m_isRowCount || m_scriptFlags.get(i)) {
                    // Row-count statements and scripts never get a destination table, whatever the
                    // large-results option says.
                    m_executionContext.useDestinationTable = false;
                } else {
                    m_executionContext.useDestinationTable = m_connectionOptions.m_largeResultsEnabled;
                }

                // The jobs.query path is taken only for plain statements: not parameterized, not a
                // script, and not writing to a destination table.
                m_executionContext.useJobsQuery = (!m_isParameterized) && (!m_scriptFlags.get(i)) && (!m_executionContext.useDestinationTable);
                m_executionContext.query = m_queries.get(i);
                super.execute();
            }
            // Process Results
            if (m_isBatch) {
                for (int i = 0; i < m_executedQueryInfoList.size(); i++) {
                    if (!m_executedQueryInfoList.get(i).hasChildJobs()) {
                        long rowCount = 0;
                        // Non-DML statements in a batch, such as DDL, report 0 rows.
                        if (m_DMLQueryFlags.get(i)) {
                            rowCount = m_executedQueryInfoList.get(i).getNumDmlAffectedRows();
                        }
                        m_results.addRowCountResult(new BQRowCountResult(rowCount));

                    } else {
                        processChildJobs(i);
                    }
                }
            } else {
                // Not a batch so we need to process the single query
                if (m_executedQueryInfoList.get(0).hasChildJobs()) {
                    processChildJobs(0);
                } else {
                    IBQResponse response = m_executedQueryInfoList.get(0);

                    // Row count statements return a row count
                    if (m_isRowCount) {
                        long rowCount = 0;
                        // A single DDL statement gets a row count of 0.
                        if (m_DMLQueryFlags.get(0)) {
                            rowCount = response.getNumDmlAffectedRows();
                        }
                        m_results.addRowCountResult(new BQRowCountResult(rowCount));
                    } else {
                        // Retrieve result set from query results
                        m_results.addResultSet(new BQResultSet(m_logger, m_connection, response, false));
                    }
                }
            }

            // Reset the BQParameter list
            m_executionContext.bqParameters.clear();
        }
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() {
        LogUtilities.logFunctionEntrance( m_logger );
        return m_parameters;
    }

    @Override
    public void internalPrepare() throws ErrorException {
        LogUtilities.logFunctionEntrance( m_logger );

        // Set the query in a prepare execution context
        BQExecutionContext prepareContext = new BQExecutionContext(m_connectionOptions);
        // Only the first query is prepared, so parameter metadata always comes from the first
        // query.
        prepareContext.query = m_queries.get(0);

        // Submit the prepare job and wait for execution.
        Job job = m_client.prepare(prepareContext);

        // Retrieve and process the undeclared query parameters
        List<QueryParameter> undeclaredQueryParams =
            job.getStatistics().getQuery().getUndeclaredQueryParameters();

        if (null != undeclaredQueryParams) {
            int numParams = undeclaredQueryParams.size();
            // Parameter metadata is numbered from 1, while m_queryParamType uses the 0-based
            // position i.
            int index = 1;
            for (int i = 0; i < numParams; i++) {
                // Get the SQL type of the parameter at this position
                String bigqueryType = undeclaredQueryParams.get(i).getParameterType().getType();
                ParameterMetadata
                    parameterMetadata =
                    new ParameterMetadata(index++, ParameterType.INPUT, BQCoreUtils.bigqueryToSqlTypeConverter(bigqueryType));
                m_parameters.add(parameterMetadata);

                final String paramType = undeclaredQueryParams.get(i).getParameterType().getType();

                m_queryParamType.put(i, paramType);
            }
            // Mark the statement as parameterized.
            m_isParameterized = true;
        }

        // Create the QueryInfo and add it to the vector.
        m_preparedQueryInfoList = new Vector<>();
        // Holds the prepared job with no query results. The constructor builds the result set
        // metadata from this job.
        m_preparedQueryInfoList.add(new BQGetQueryResultsResponse(job, (GetQueryResultsResponse)null));
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> typeMetadata) throws ErrorException {
        LogUtilities.logFunctionEntrance( m_logger, typeMetadata );

        ParameterMetadata parameterMetadata;
        for (Map.Entry<Integer, TypeMetadata> entry : typeMetadata.entrySet()) {
            Integer i = entry.getKey();
            short type = entry.getValue().getType();

            // NUMERIC parameters are passed as VARCHAR.
            if (Types.NUMERIC == type) {
                type = Types.VARCHAR;
            }
            parameterMetadata = new ParameterMetadata(i + 1, ParameterType.INPUT, type);

            // This replaces an entry from internalPrepare, so key i must be below the number of
            // prepared parameters. Keys are 0-based while the stored metadata index is 1-based
            // (key 0 gives parameter 1).
            m_parameters.set(i, parameterMetadata);
        }
    }

    /**
     * Retrieves child jobs from a script job and processes them.
     *
     * @param parentJobIndex index of parent script job
     */
    private void processChildJobs( int parentJobIndex ) throws ErrorException {

        if (m_executedQueryInfoList.size() < parentJobIndex) {
            LogUtilities
                .logDebug( "Error processing child jobs, aborting.", m_logger );
            return;
        }

        // Child jobs are looked up in the parent script's location.
        String location = m_executedQueryInfoList.get( parentJobIndex ).getJobReference().getLocation();

        // Build a list of jobs that are valid child jobs of script
        List<Job> filteredJobs = new ArrayList<Job>();
        Iterator<JobList.Jobs> jobIterator = ( ( BQGetQueryResultsResponse ) m_executedQueryInfoList
            .get( parentJobIndex ) ).getChildJobs().iterator();
        while ( jobIterator.hasNext() ) {
            String currChildJobId = jobIterator.next().getId();

            // Retrieve job from BigQuery
            Job curChildJob = getChildJob(currChildJobId, location);
            // getChildJob returns null only when the lookup failed with a
            // GoogleJsonResponseException. That child is left out of the results.
            if (null == curChildJob) {
                // The job could not be retrieved, skip to the next one.
                continue;
            }
            String statementType = curChildJob.getStatistics().getQuery().getStatementType();

            // Skip transaction statements and jobs whose Evaluation Kind is Expression.
            ScriptStatistics scriptStats = curChildJob.getStatistics().getScriptStatistics();

            // Some Transaction statements return expression kinds
            if (!isTransactionType(statementType) && (scriptStats == null
                || !scriptStats.getEvaluationKind().equals(SCRIPT_JOB_TYPE_EXPRESSION))) {
                filteredJobs.add( curChildJob );
            }
        }

        for ( int i = 0; i < filteredJobs.size(); i++ ) {
            Job currJob = filteredJobs.get( i );
            long rowCount;
            String jobID = parseChildJobId(currJob.getId());
            BQBufferManager scriptBufferManager = null;
            BQGetQueryResultsResponse response;
            try {
                GetQueryResultsResponse queryResults = null;
                scriptBufferManager = new BQBufferManager(m_logger, m_connection, jobID,
                    m_executedQueryInfoList.get(parentJobIndex).getJobReference().getLocation(),
                    null);
                queryResults = m_client.getQueryResults(jobID, // jobID
                    m_connectionOptions.m_projectId, // projectID
                    m_executedQueryInfoList.get(parentJobIndex).getJobReference().getLocation(), // location
                    null, // pageToken
                    m_connectionOptions.m_timeout, //timeout
                    m_connectionOptions.m_maxResults, // maxResults
                    scriptBufferManager); // IBQDataHandler*
                response =
                    new BQGetQueryResultsResponse(currJob, queryResults,
                        null);
            }
            catch ( ErrorException exception ) {
                // If the job is not the last job, ignore the error
                if ((filteredJobs.size() - 1) != i) {
                    continue;

                } else {
                    throw exception;
                }
            } finally {
                if (scriptBufferManager != null) {
                    scriptBufferManager.cleanUp();
                }
            }

            Long numAffectedRows = response.getNumDmlAffectedRows();
            rowCount = 0;

            if ( null != numAffectedRows ) {
                rowCount = numAffectedRows;
            }

            // If this statement is not a select, we have to update the row count
            boolean isUpdateCount;
            // In a batch every child reports a row count, even one that returned rows.
            if (m_isBatch) {
                // If this is a batch, we don't care about the query type, forcing
                // DML handling
                isUpdateCount = true;

            } else {
                // If this is not a batch and the child job returned results,
                // we return a result set.
                BigInteger totalRows = response.getTotalRows();

                // A child gives a result set only when it has a total row count and no DML row
                // count. Otherwise it gives a row count, which is 0 when the affected rows are
                // null.
                isUpdateCount = numAffectedRows != null || totalRows == null;
            }

            if ( isUpdateCount ) {
                m_results.addRowCountResult( new BQRowCountResult( rowCount ) );

            } else {
                BQResultSet resultSet =
                    new BQResultSet(m_logger, m_connection, response, false);
                m_results.addResultSet( resultSet );
            }
        }
    }

    /**
     * Queries BigQuery for a child job given the job id and a job location
     * @param jobID job id of the child job
     * @param jobLocation location of the requested job
     * @return Job
     * @throws ErrorException
     */
    private Job getChildJob( String jobID, String jobLocation ) throws ErrorException {
        Job curJob = null;
        // Send request to get job
        try {
            curJob =
                m_client.getJob(m_connectionOptions.m_projectId,
                    parseChildJobId(jobID), jobLocation);
        } catch (ErrorException e) {
            // In the event that a script job cannot be retrieved, ignore error.
            // Skip to the next child job in BigQuery.
            if (e.getCause() instanceof GoogleJsonResponseException) {
                e.printStackTrace();
                return curJob;
            } else {
                throw e;
            }
        }

        return curJob;
    }

    /**
     * Parses out the normalized job id from a child job of the script statement.
     * @param jobID A child job of a script job
     * @return substring of childJob that starts on "script"
     * @throws ErrorException
     */
    private String parseChildJobId( String jobID ) throws ErrorException {
        // This keeps the text from the first "script" onward, e.g. "proj:US.script_job_7_0" gives
        // "script_job_7_0". Ids without "script" raise an error.
        int scriptPosition = jobID.indexOf(SCRIPT_JOB_ID);
        if ( 0 <= scriptPosition ) {
            return jobID.substring( scriptPosition );
        }
        throw BQDriver.s_BQMessages.createGeneralException(
            BQMessageKey.EXEC_GET_CHILD_JOB_ID_ERR.name(), jobID );
    }

    private boolean isTransactionType(String statementTypeValue) {
        return (statementTypeValue.equals(SCRIPT_JOB_TYPE_BEGIN_TRANSACTION))
            || (statementTypeValue.equals(SCRIPT_JOB_TYPE_COMMIT_TRANSACTION))
            || (statementTypeValue.equals(SCRIPT_JOB_TYPE_ROLLBACK_TRANSACTION));
    }
}
