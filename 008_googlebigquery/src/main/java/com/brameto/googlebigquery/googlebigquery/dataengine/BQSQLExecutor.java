/*
 * Runs SQL statements against BigQuery and turns each into row-count results or result sets. The
 * constructor sorts each query by regex into DML, DDL, function, script or select, may prepare the
 * first query to learn its undeclared parameters, and seeds m_results with placeholder results
 * that show the result shape before anything runs. pushMappedParamTypes may then overwrite
 * parameter metadata and record NUMERIC positions. execute clears the placeholders, turns each
 * context's inputs into BigQuery query parameters, and runs them through the base class. It then
 * adds row counts or result sets, and expands script child jobs through processChildJobs.
 * m_bqParameters is filled and cleared once per context.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobList;
import com.google.api.services.bigquery.model.QueryParameter;
import com.google.api.services.bigquery.model.QueryParameterType;
import com.google.api.services.bigquery.model.QueryParameterValue;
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
import com.brameto.googlebigquery.googlebigquery.client.BQQueryInfo;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class handles sql query execution
 */
public class BQSQLExecutor extends BQAbstractExecutor {
    /**
     * Used to store the indices of parameters which are of NUMERIC types.
     * We are storing the indices of parameters to cast those parameters
     * with the type NUMERIC in the preparedstatements. We are doing this
     * as the getMetadata returns them as STRING altough their value is NUMERIC
     * and hence we have to send them back to BigQuery as they are
     */
    private ArrayList<Integer> m_hasNumericParameters;
    private static final String REGEX_DML_PATTERN = BQRegexUtils.buildDmlRegex();
    private static final String REGEX_DDL_PATTERN = BQRegexUtils.buildDdlRegex();
    private static final String REGEX_FUNC_PATTERN = BQRegexUtils.buildFuncRegex();
    private static final String REGEX_SCRIPT_PATTERN = BQRegexUtils.buildScriptRegex();
    private static Pattern m_dmlPattern = Pattern.compile(REGEX_DML_PATTERN);
    private static Pattern m_ddlPattern = Pattern.compile(REGEX_DDL_PATTERN);
    private static Pattern m_scriptPattern = Pattern.compile(REGEX_SCRIPT_PATTERN);
    /**
     * These flags apply only to m_funcPattern; the DML, DDL and script patterns compile with
     * default flags, so their case handling rests on the regex text that BQRegexUtils builds.
     */
    private static final int flags = Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
    /**
     * Child job ids are searched for this text, and the id from its position onward is what gets
     * passed to getJob, BQBufferManager and getQueryResults.
     */
    private static final String SCRIPT_JOB_ID = "script";
    /**
     * Child jobs whose script evaluation kind equals this value add no result in processChildJobs.
     */
    private static final String SCRIPT_JOB_TYPE_EXPRESSION = "EXPRESSION";
    private static Pattern m_funcPattern = Pattern.compile(REGEX_FUNC_PATTERN, flags);
    /**
     * Boolean holding true or false for each query as to whether or not they are dml queries or not
     * We need to know as to whether we have a select query or an insert, update or delete query.
     */
    private ArrayList<Boolean> m_DMLQueryFlags;
    /**
     * True whenever more than one query was given.
     */
    private boolean m_isBatch;

    /**
     * Construcor for the class.
     * @param logger pointer to ILoggerObject
     * @param connection pointer to BQConnectionObject
     * @param queries all the queries that need to be executed
     * @param batchExecuteFlag All the executions should be batched
     * @param canalyzeFlag true iff the API call is prepareNative
     * @throws ErrorException
     */
    public BQSQLExecutor(ILogger logger, BQConnection connection, List<String> queries, boolean batchExecuteFlag, boolean canalyzeFlag) throws ErrorException {
        super(logger, connection, queries);
        m_hasNumericParameters = new ArrayList<>();
        m_DMLQueryFlags = new ArrayList<>();
        LogUtilities.logFunctionEntrance(logger, connection, queries.get(0), batchExecuteFlag, canalyzeFlag);
        // Several queries mean batch mode, which always reports row counts; for a single query
        // m_isRowCount keeps whatever value the base constructor left until the checks below.
        if(1 == m_queries.size()) {
            m_isBatch = false;
        } else {
            m_isBatch = true;
            m_isRowCount = true;
        }

        // With the batch flag set, no dry-run preparation happens and m_parameters gets no entries
        // from it. The select branch below is reached only when preparation ran, because the batch
        // flag otherwise diverts to the empty result set.
        if(!batchExecuteFlag) {
            internalPrepare();
        }

        // One flag per query, in order, so m_DMLQueryFlags.get(i) lines up with index i of
        // m_executedQueryInfoList in execute. find() lets the DML pattern match anywhere in the
        // text.
        queries.forEach(new Consumer<String>() {
            @Override
            public void accept(String s) {
                Matcher matcher = m_dmlPattern.matcher(s);
                m_DMLQueryFlags.add(matcher.find());
            }
        });

        // For a single query the placeholder chosen here predicts what execute yields: a row count
        // for DML, DDL or function statements, an empty result set for batch-flagged or script
        // queries, and for a plain select a result set backed by the prepared job.
        if(1 == m_queries.size()) {
            if(m_DMLQueryFlags.contains(true)) {
                m_isRowCount = true;
            } else {
                Matcher ddlMatcher = m_ddlPattern.matcher(m_queries.get(0));
                Matcher funcMatcher = m_funcPattern.matcher(m_queries.get(0));
                Matcher scriptMatcher = m_scriptPattern.matcher(m_queries.get(0));

                if(ddlMatcher.find() || funcMatcher.find()) {
                    m_isRowCount = true;
                } else if(batchExecuteFlag || scriptMatcher.find()) {
                    m_results.addResultSet(new DSIEmptyResultSet());
                } else if(!m_isRowCount){
                    //We have a select statement to execute which could return us a result
                    BQResultSet resultSet = new BQResultSet(m_logger, m_connection, m_preparedQueryInfoList.get(0).getExecutedJob());
                    m_results.addResultSet(resultSet);
                }
            }
        }

        // Covers batch mode and the single statements flagged above; one row-count placeholder is
        // added even when there are several queries.
        if(m_isRowCount) {
            m_results.addRowCountResult(new BQRowCountResult());
        }
    }

    @Override
    public void execute(ExecutionContexts contexts, IWarningListener warningListener) throws BadDefaultParamException, ParsingException, ExecutingException, OperationCanceledException, ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, contexts, warningListener);
        Iterator<ExecutionContext> contextIterator = contexts.contextIterator();
        // The constructor's placeholders are discarded. Results from each context are appended, so
        // several contexts leave their results in context order.
        m_results.getResults().clear();
        while(contextIterator.hasNext()) {
            ExecutionContext context = contextIterator.next();
            // Inputs are matched by position i, the same zero-based key that pushMappedParamTypes
            // stored in m_hasNumericParameters.
            if(null != context.getInputs() && !context.getInputs().isEmpty()) {
                for(int i = 0; i < context.getInputs().size(); ++i) {
                    ParameterInputValue input = context.getInputs().get(i);
                    QueryParameter queryParameter = new QueryParameter();
                    QueryParameterType queryParameterType = new QueryParameterType();
                    QueryParameterValue queryParameterValue = new QueryParameterValue();
                    short parameterSqlType = input.getMetadata().getTypeMetadata().getType();
                    String bigQueryParameterType = BQCoreUtils.convertSqlTypeToBigQueryType(parameterSqlType);

                    // A parameter reported as VARCHAR in the metadata goes back out as NUMERIC
                    // here. For example, mapped index 2 of type NUMERIC shows as VARCHAR to the
                    // caller, yet BigQuery receives it typed NUMERIC.
                    if(m_hasNumericParameters.contains(i)) {
                        bigQueryParameterType = BQCoreUtils.convertSqlTypeToBigQueryType(Types.NUMERIC);
                    } 

                    queryParameterType.setType(bigQueryParameterType);
                    queryParameter.setParameterType(queryParameterType);
                    // The value always travels as text; the type set above tells BigQuery how to
                    // read it.
                    queryParameterValue.setValue(BQCoreUtils.getParamValueAsText(input));
                    queryParameter.setParameterValue(queryParameterValue);
                    m_bqParameters.add(queryParameter);
                }
            }

            super.execute(m_isRowCount);
            if(m_isBatch) {
                //If the result sets are empty, then we will still have this in the executed query info list.
                //Repeat for every query
                for(int i = 0; i < m_executedQueryInfoList.size(); ++i) {
                    if(m_executedQueryInfoList.get(i).hasChildJobs()) {
                        processChildJobs(i);
                    } else {
                        long numAffectedRows = 0;
                        // The flag index assumes the executed query list keeps the same order as
                        // m_queries.
                        if(m_DMLQueryFlags.get(i)) {
                            numAffectedRows = m_executedQueryInfoList.get(i).getQueryResultsResponse().getNumDmlAffectedRows();
                        }

                        m_results.addRowCountResult(new BQRowCountResult(numAffectedRows));
                    }
                }
            } else {
                if(m_executedQueryInfoList.get(0).hasChildJobs()) {
                    processChildJobs(0);
                } else {
                    if (m_isRowCount) {
                        long numAffectedRows = 0;
                        if (m_DMLQueryFlags.get(0)) {
                            numAffectedRows = m_executedQueryInfoList.get(0).getQueryResultsResponse().getNumDmlAffectedRows();
                        }
                        m_results.addRowCountResult(new BQRowCountResult(numAffectedRows));
                    } else {
                        // Built from the executed query's results response, unlike the
                        // constructor's placeholder, which uses the prepared job.
                        m_results.addResultSet(new BQResultSet(m_logger, m_connection, m_executedQueryInfoList.get(0).getQueryResultsResponse(), false));
                    }
                }
            }

            // Clearing after each context keeps one context's parameters from being sent with the
            // next.
            m_bqParameters.clear();
        }
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // The returned list is the same object that internalPrepare fills and pushMappedParamTypes
        // updates in place.
        return m_parameters;
    }
    /**
     * Helper function to prepare a passes on query.
     * @throws ErrorException
     */
    @Override
    public void internalPrepare() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Only the first query is prepared. The returned Job's query statistics list the
        // parameters the SQL uses without declaring them.
        Job preparedJob = m_client.prepare(m_queries.get(0), m_connectionOptions.m_projectId, m_connectionOptions.m_defaultDataSet);
        //We will have the metadata in this list.
        List<QueryParameter> parametersList = preparedJob.getStatistics().getQuery().getUndeclaredQueryParameters();
        //We have input parameters
        if(null != parametersList) {
            int numberOfParameters = parametersList.size();
            // Metadata indices are 1-based: the third undeclared parameter gets index 3 and sits
            // at list position 2.
            int currentParameterIndex = 1;
            for(int i = 0; i < numberOfParameters; ++i) {
                String bqParamType = parametersList.get(i).getParameterType().getType();
                ParameterMetadata metadata = new ParameterMetadata(currentParameterIndex++, ParameterType.INPUT, BQCoreUtils.bigqueryToSqlTypeConverter(bqParamType));
                m_parameters.add(metadata);
            }
        }

        // The prepared job becomes the single entry of a fresh list, and the constructor reads it
        // back at index 0 for a select.
        m_preparedQueryInfoList = new Vector<>();
        m_preparedQueryInfoList.add(new BQQueryInfo(preparedJob, null));
    }

    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> mappedTypes) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, mappedTypes);
        ParameterMetadata metadata = null;
        Iterator<Map.Entry<Integer, TypeMetadata>> iterator = mappedTypes.entrySet().iterator();
        // Keys are zero-based positions in m_parameters, so the metadata receives key + 1 to match
        // internalPrepare's 1-based numbering. set replaces the existing entry and needs that
        // position to already exist.
        while(iterator.hasNext()) {
            Map.Entry<Integer, TypeMetadata> pair = iterator.next();
            Integer parameterIndex = pair.getKey();
            TypeMetadata mappedVal = pair.getValue();
            short bqParamType = mappedVal.getType();
            //NUMERIC parameters are reported here as VARCHAR, and their indices are tracked
            //so that execute() sends them to BigQuery with the NUMERIC type.
            if (Types.NUMERIC == bqParamType) {
                bqParamType = Types.VARCHAR;
                // Pushing the same index twice adds a duplicate entry, which does not matter
                // because execute only calls contains.
                m_hasNumericParameters.add(parameterIndex);
            }

            metadata = new ParameterMetadata(parameterIndex + 1, ParameterType.INPUT, bqParamType);
            m_parameters.set(parameterIndex, metadata);
        }
    }

    /**
     * Private function to handle the child jobs of the jobs executed
     * @param index index of the executed query whose child jobs are processed
     * @throws ErrorException
     */
    private void processChildJobs(int index) throws ErrorException {
        // Each child id must contain the script marker; an id without it throws
        // EXEC_GET_CHILD_JOB_ID_ERR and ends the loop.
        long numChildJobs = m_executedQueryInfoList.get(index).getNumChildJobs();
        for(int j = 0; j < numChildJobs; ++j) {
            String childJobId = m_executedQueryInfoList.get(index).getChildJobs().get(j).getId();
            int scriptJobIdIndex = childJobId.indexOf(SCRIPT_JOB_ID) ;
            if(0 <= scriptJobIdIndex){
                //The externally visible job IDs have a "script:" prefix.
                Job jobDetails = null;
                // A GoogleJsonResponseException is only printed. jobDetails then stays null, so
                // the child is treated as a non-expression job and its results are fetched.
                try {
                    jobDetails = m_client.getJob(m_connectionOptions.m_projectId,
                            childJobId.substring(scriptJobIdIndex),
                            m_executedQueryInfoList.get(index).getQueryResultsResponse().getJobReference().getLocation(),
                            m_connectionOptions.m_timeout);
                } catch (GoogleJsonResponseException e) {
                    e.printStackTrace();
                }
                // A child evaluated as an expression adds no result.
                if(null != jobDetails && jobDetails.getStatistics().getScriptStatistics().getEvaluationKind().equals(SCRIPT_JOB_TYPE_EXPRESSION)){
                    continue;
                }
                //Else we here execute this job
                GetQueryResultsResponse queryResultsResponse = null;
                BQBufferManager bufferManager = null;
                try {
                    // A buffer manager is made per child job and released in the finally block,
                    // whether the fetch succeeds or fails.
                    bufferManager = new BQBufferManager(m_logger, m_connection, childJobId.substring(scriptJobIdIndex),
                            m_executedQueryInfoList.get(index).getQueryResultsResponse()
                                    .getJobReference().getLocation());
                    queryResultsResponse = m_client.getQueryResults(childJobId.substring(scriptJobIdIndex),
                            m_connectionOptions.m_projectId,
                            m_executedQueryInfoList.get(index).getQueryResultsResponse().getJobReference().getLocation(), null, m_connectionOptions.m_timeout,
                            m_connectionOptions.m_maxResults, bufferManager);
                } catch (ErrorException e) {
                    // A failure on any child but the last is skipped, while the last child's
                    // failure propagates. With three children, an error in child 0 or 1 is
                    // ignored, but an error in child 2 aborts execute.
                    if (numChildJobs - 1 == j) {
                        throw e;
                    } else {
                        continue;
                    }
                } finally {
                    if (null != bufferManager) {
                        bufferManager.cleanUp();
                    }
                }

                Long numDMLAffectedRows = queryResultsResponse.getNumDmlAffectedRows();
                long numAffectedRows = 0;
                // A missing DML count counts as 0 affected rows.
                if(null != numDMLAffectedRows) {
                    numAffectedRows = numDMLAffectedRows.longValue();
                }

                // In batch mode every child becomes a row count. A single query gives a row count
                // when a DML count is present or total rows is null, and a result set otherwise.
                // For example, a child SELECT with totalRows 5 and no DML count yields a result
                // set.
                if (m_isBatch) {
                    m_results.addRowCountResult(new BQRowCountResult(numAffectedRows));
                } else {
                    BigInteger totalRows = queryResultsResponse.getTotalRows();
                    if (null != numDMLAffectedRows || null == totalRows) {
                        m_results.addRowCountResult(new BQRowCountResult(numAffectedRows));
                    } else {
                        BQResultSet resultSet = new BQResultSet(m_logger, m_connection, queryResultsResponse, false);
                        m_results.addResultSet(resultSet);
                    }
                }
            }else {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_GET_CHILD_JOB_ID_ERR.name(), childJobId);
            }
        }
    }
}
