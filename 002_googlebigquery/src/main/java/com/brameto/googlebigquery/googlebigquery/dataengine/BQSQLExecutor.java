/*
 * Classifies each SQL statement with regexes as DML, DDL or script when the executor is built, and
 * for non-direct execution prepares the first query to learn its undeclared parameters and their
 * types. On execute, it either sends all parameter rows through a bulk-insert client or binds each
 * execution context's inputs and runs every query through the inherited execute path. The
 * per-query flag lists are indexed in step with m_queries and with the executed responses, and
 * they decide whether each result is a row count or a result set. A response that has child jobs
 * is expanded into one result per kept child job, after transaction-control and expression-only
 * jobs are dropped. The constructor calls internalPrepare before classifying, because the
 * single-query prepared branch reads the prepared response.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobList;
import com.google.api.services.bigquery.model.QueryParameter;
import com.google.api.services.bigquery.model.QueryParameterType;
import com.google.api.services.bigquery.model.QueryParameterValue;
import com.google.api.services.bigquery.model.ScriptStatistics;
import com.google.api.services.bigquery.model.TableReference;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSIEmptyResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterType;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.googlebigquery.BQExecutionContext;
import com.brameto.googlebigquery.googlebigquery.client.BQBulkInsertClient;
import com.brameto.googlebigquery.googlebigquery.client.BQGetQueryResultsResponse;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.QueryCancelledException;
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
 *  Executes SQL queries.
 */
public class BQSQLExecutor extends BQAbstractExecutor
{
    // === REGEXes to help identify SQL statements type
    private static final String REGEX_DML_PATTERN = BQRegexUtils.buildDmlRegex();
    private static final String REGEX_DDL_PATTERN = BQRegexUtils.buildDdlRegex();
    private static final String REGEX_SCRIPT_PATTERN = BQRegexUtils.buildScriptRegex();

    /**
     * Compiled once and shared by all instances; classification uses find(), so a match anywhere
     * in the query text counts, not only at its start.
     */
    private static final Pattern m_dmlPattern = Pattern.compile( REGEX_DML_PATTERN );
    private static final Pattern m_ddlPattern = Pattern.compile( REGEX_DDL_PATTERN );
    private static final Pattern m_scriptPattern = Pattern.compile( REGEX_SCRIPT_PATTERN );

    /**
     * parseChildJobId keeps a full child job id from the first occurrence of this text onward, and
     * raises an error when the text is absent.
     */
    private static final String SCRIPT_JOB_ID = "script";
    /**
     * Evaluation kind of script statements that only evaluate expressions; processChildJobs drops
     * child jobs with this kind from the results.
     */
    private static final String SCRIPT_JOB_TYPE_EXPRESSION = "EXPRESSION";


    /**
     * Statement types of transaction-control child jobs; isTransactionType matches them exactly
     * and case-sensitively, so these jobs are skipped.
     */
    private static final String SCRIPT_JOB_TYPE_BEGIN_TRANSACTION= "BEGIN_TRANSACTION";
    private static final String SCRIPT_JOB_TYPE_COMMIT_TRANSACTION = "COMMIT_TRANSACTION";
    private static final String SCRIPT_JOB_TYPE_ROLLBACK_TRANSACTION = "ROLLBACK_TRANSACTION";

    /**
     * Maps the zero-based parameter position to the BigQuery type name found by internalPrepare;
     * execute reads it by input index, and a position that prepare did not report yields a null
     * type.
     */
    private final Map<Integer, String> m_queryParamType = new HashMap<>();
    /*
     * Indicates that the object was created with a single query (non-multi) and that it is DDL
     */
    private boolean m_isQueryDdl;
    /*
     * Internal list that contains the query type in the correspondant index of the query.
     * Is true when i is a DML query, false otherwise
     */
    private final ArrayList<Boolean> m_DMLQueryFlags = new ArrayList<Boolean>();
   
    /*
     * Internal list that contains the query type in the correspondant index of the query.
     * Is true when i is a script query, false otherwise
     */
    private final ArrayList<Boolean> m_scriptFlags = new ArrayList<Boolean>();
    /*
     * True when 'm_queries.size() > 1' ie. when executing batch queries
     */
    private final boolean m_isBatch;

    /*
     * Job created by prepare; null for direct execution.
     */
    private Job m_preparedJob;
    
    /**
     * Lazily created client for Storage Write API bulk inserts.
     */
    BQBulkInsertClient m_bulkInsertClient = null;

    /**
     * Direct execution skips preparation, so only queries built with in_isDirectExecute false have
     * parameter metadata and a prepared job for the bulk-insert check.
     */
    public BQSQLExecutor( ILogger logger,
                          BQConnection in_connection,
                          List<String> in_queries,
                          boolean in_isDirectExecute,
                          boolean in_isMetadataNeeded) throws ErrorException
    {
        super(logger, in_connection, in_queries);

        LogUtilities.logFunctionEntrance( logger,
                                          in_connection,
                                          in_queries.get(0),
                                          in_isDirectExecute,
                                          in_isMetadataNeeded );

        // A single query is classified further below; several queries form a batch that always
        // reports row counts and never carries the DDL flag.
        if ( 1 == this.m_queries.size() )
        {
            m_isBatch = false;
        }
        else
        {
            m_isBatch = true;
            m_isRowCount = true;
            m_isQueryDdl = false;
        }

        // Initialize values
        m_preparedJob = null;
        this.m_isDirectExecute = in_isDirectExecute;

        if( !in_isDirectExecute )
        {
            // Only the first query is prepared, and this must run before the classification below,
            // whose last branch reads m_preparedQueryInfoList.
            internalPrepare();
        }


        // Loop thru each query
        in_queries.forEach( iQuery -> {
            // Each query adds exactly one entry to both flag lists in order, so index i of the
            // lists matches index i of m_queries and of the executed responses.
            final Matcher dmlMatcher = m_dmlPattern.matcher( iQuery );
            final Matcher scriptMatcher = m_scriptPattern.matcher(iQuery);

            m_DMLQueryFlags.add( dmlMatcher.find() );
            m_scriptFlags.add(scriptMatcher.find());
        } );

        // In case there is only one query classify it accordingly
        if ( 1 == m_queries.size() )
        {
            // DDL detection runs only for a single query; in a batch, DDL statements report a row
            // count of 0 like any other non-DML statement.
            final Matcher ddlMatcher = m_ddlPattern.matcher( m_queries.get(0) );
            m_isQueryDdl = ddlMatcher.find();
            // Script detection is checked before DML and DDL, so a script gets an empty
            // placeholder result set and does not switch on the row-count result here.
            if ( m_scriptFlags.contains(true)){
                m_results.addResultSet(new DSIEmptyResultSet());
            }
            else if ( m_DMLQueryFlags.contains( true ) || m_isQueryDdl )
            {
                // Set flag to set row count result for DDL, DML query executions
                m_isRowCount = true;
            }
            else if ( m_isDirectExecute )
            {
                // Direct execute of a query always set empty result immediately. 
                // Execution results will be set when execute is called.
                m_results.addResultSet( new DSIEmptyResultSet() );
            }
            else 
            {
                 // Builds the result set from the prepared job's response; this branch runs only
                 // without direct execution, so internalPrepare has already filled that list.
                 if( !m_isRowCount )
                {
                    m_results.addResultSet( new BQResultSet(m_logger, m_connection, m_preparedQueryInfoList.get( 0 ).getExecutedJob() ) );
                }
            }
        }

        // Batches and single DML or DDL statements get a row-count placeholder until execute
        // replaces the results.
        if( this.m_isRowCount )
        {
            m_results.addRowCountResult( new BQRowCountResult() );
        }
    } // BQSQLExecutor

    @Override
    public void execute( ExecutionContexts in_executionContexts, IWarningListener warningListener ) throws ErrorException
    {
        LogUtilities.logFunctionEntrance( m_logger, in_executionContexts, warningListener );

        // Drops the placeholders added by the constructor and any results of a previous execute
        // call before new results are added.
        m_results.getResults().clear();

        // The bulk path handles every context at once and reports the total inserted rows as one
        // row-count result.
        if (useWriteStorageApiForBulkInsert(in_executionContexts)) {
            long rowCount = executeBatchInsertQueryUsingWriteApi(in_executionContexts);
            m_results.addRowCountResult( new BQRowCountResult(rowCount));
        } else {
            final Iterator<ExecutionContext> itr = in_executionContexts.contextIterator();

            while( itr.hasNext() )
            {
                final ExecutionContext execContext = itr.next();

                // Each input becomes a QueryParameter whose type comes from m_queryParamType at
                // the same zero-based index and whose value is sent as text; for two inputs,
                // positions 0 and 1 are read.
                if (null != execContext.getInputs() && !execContext.getInputs().isEmpty() ){
                    for ( int i= 0; i<execContext.getInputs().size(); i++ ){
                        ParameterInputValue inputValue = execContext.getInputs().get(i);
                        QueryParameter jobParameter = new QueryParameter();
                        QueryParameterType jobParameterType = new QueryParameterType();
                        QueryParameterValue jobParameterValue = new QueryParameterValue();
                        jobParameterType.setType(m_queryParamType.get(i));
                        jobParameter.setParameterType(jobParameterType);
                        jobParameterValue.setValue(BQCoreUtils.getParamValueAsText(inputValue));
                        jobParameter.setParameterValue(jobParameterValue );
                        // Parameters accumulate on the shared context and are cleared at the end
                        // of each loop pass, so every context sends only its own inputs.
                        m_executionContext.bqParameters.add( jobParameter );
                    }
                }
                
                final int numQueries = m_queries.size();
                // A new list per context; the loop below reads its entries by query index, which
                // matches the flag lists.
                m_executedQueryInfoList = new Vector<IBQResponse>();

		for( int queryIt = 0; queryIt < numQueries; ++queryIt )
                {
                    // Set necessary flags
                    m_executionContext.useDestinationTable = m_connectionOptions.m_largeResultsEnabled && !m_isRowCount && !m_scriptFlags.get(queryIt);
                    
                    // A non-empty KMS key name rules out the jobs.query call unless the query is
                    // DDL; for example, a parameterized SELECT also sets useJobsQuery to false.
                    final boolean useClient = m_executionContext.KMSKeyName != null && !m_executionContext.KMSKeyName.isEmpty() && !m_isQueryDdl;
                    m_executionContext.useJobsQuery = !useClient && !m_isParameterized && !m_scriptFlags.get(queryIt) && !m_executionContext.useDestinationTable;

                    // The shared context carries the current query text into the inherited execute
                    // call, so it must be set before each call.
                    m_executionContext.query = m_queries.get(queryIt);
                    // Execute query
                    super.execute();
                }

                // Cancellation is checked under the lock after all queries of this context ran,
                // and it throws before any result of this context is added.
                synchronized( m_isCancelledFlagLock )
                {
                    if( m_isCancelledFlag.get() )
                    {
                        throw new QueryCancelledException();
                    }
                }

                if( m_isBatch )
                {
                    // Each executed query adds one row count, which is 0 for non-DML statements; a
                    // response with child jobs adds one row count per kept child instead.
                    for( int i = 0; i < m_executedQueryInfoList.size(); ++i )
                    {
                        // Creates a BQRowCountResult and add it to results
                        if (!m_executedQueryInfoList.get(i).hasChildJobs() )
                        {
                            long numAffectedRows = 0;
                            if ( m_DMLQueryFlags.get( i ) )
                            {
                                numAffectedRows = m_executedQueryInfoList.get( i ).getNumDmlAffectedRows();
                            }
                            m_results.addRowCountResult( new BQRowCountResult( numAffectedRows ) );
                        }
                        else
                        {
                            processChildJobs(i);
                        }
                    }
                }
                else 
                {
                    // For a single query, child jobs expand into several results; otherwise the
                    // result type follows the row-count flag set in the constructor.
                    if (m_executedQueryInfoList.get(0).hasChildJobs())
                    {
                        processChildJobs(0);
                    }
                    else
                    {
                        IBQResponse responder = m_executedQueryInfoList.get( 0 );

                        if( m_isRowCount )
                        {
                            long numAffectedRows = 0;
                            if ( m_DMLQueryFlags.get( 0 ) )
                            {
                                numAffectedRows = responder.getNumDmlAffectedRows();
                            }

                            m_results.addRowCountResult( new BQRowCountResult( numAffectedRows ) );
                        }
                        else
                        {
                            m_results.addResultSet( new BQResultSet(m_logger, m_connection, responder, false ) );
                        }
                    }
                }
                // Clearing here keeps one context's bound values out of the next context's
                // queries.
                m_executionContext.bqParameters.clear();
            }
        }
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters()
    {
        LogUtilities.logFunctionEntrance( m_logger );

        // Returns the live list, so later changes made by pushMappedParamTypes are visible to
        // callers holding it.
        return m_parameters;
    }

    @Override
    public void internalPrepare() throws ErrorException
    {
        LogUtilities.logFunctionEntrance( m_logger );

        // A new context built from the connection options, holding only the first query, is used
        // for preparation.
        BQExecutionContext bqExContext = new BQExecutionContext(m_connectionOptions);
        bqExContext.query = m_queries.get(0);
        m_preparedJob = m_client.prepare(bqExContext);
        
        // The prepared job's query statistics list the parameters BigQuery found undeclared; when
        // there are none the list is null and m_isParameterized is left unchanged.
        final List<QueryParameter> params = m_preparedJob.getStatistics().getQuery().getUndeclaredQueryParameters();

        if( null != params )
        {
            final int numParams = params.size();
            int i = 1;
            // For each param we should add a ParameterMetadata obj. Set positions and input type
            for( int paramIt = 0; paramIt < numParams; ++paramIt )
            {
                String type = params.get( paramIt ).getParameterType().getType();
                // Metadata positions are one-based while m_queryParamType keys are zero-based; the
                // second parameter gets position 2 and key 1.
                final ParameterMetadata metadata = new ParameterMetadata( i++, ParameterType.INPUT, BQCoreUtils.bigqueryToSqlTypeConverter( type ) );
                m_parameters.add( metadata );
                
                String paramType = params.get( paramIt ).getParameterType().getType();
                m_queryParamType.put( paramIt, paramType);
            }
            m_isParameterized = true;
        }

        m_preparedQueryInfoList= new Vector<IBQResponse>();
        // The prepared job is wrapped as the sole prepared response, which the constructor's
        // result-set branch reads at index 0.
        m_preparedQueryInfoList.add( new BQGetQueryResultsResponse( m_preparedJob, null ) );
    }


    @Override
    public void pushMappedParamTypes( Map<Integer, TypeMetadata> mappedParamTypes ) throws ErrorException
    {
        LogUtilities.logFunctionEntrance( m_logger, mappedParamTypes );

        for ( Map.Entry<Integer, TypeMetadata>  entry : mappedParamTypes.entrySet() )
        {
            final Integer paramId = entry.getKey();
            short paramOriginalType = entry.getValue().getType();

            // NUMERIC is reported as VARCHAR; all other mapped types keep their original SQL type.
            if( Types.NUMERIC == paramOriginalType )
            {
                paramOriginalType = Types.VARCHAR;
            }

            // Keys are zero-based, so the entry at key k becomes position k+1 and replaces
            // m_parameters at index k, which must already exist or set throws
            // IndexOutOfBoundsException.
            final ParameterMetadata metadata = new ParameterMetadata( paramId + 1, ParameterType.INPUT, paramOriginalType );

            m_parameters.set( paramId, metadata );
        }

    }
    private void processChildJobs(int index) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (m_executedQueryInfoList.size() < index) 
        {
            LogUtilities.logDebug("Error processing child jobs, aborting.", m_logger);
            return;
        }

        // The parent job's location is used for every child job lookup and result fetch below.
        String location = m_executedQueryInfoList.get(index).getJobReference().getLocation();
        final List<Job> jobs = new ArrayList<Job>();
        // This relies on the response at this index being a BQGetQueryResultsResponse, since only
        // that type exposes the child job list.
        List<JobList.Jobs> childJobs = ((BQGetQueryResultsResponse)m_executedQueryInfoList.get(index)).getChildJobs();
        
        // The first pass fetches every child job and keeps only those whose results should be
        // shown, in list order.
        for ( JobList.Jobs cj : childJobs )
        {
            final Job job = getChildJob(cj.getId(), location);
            final String statementType = job.getStatistics().getQuery().getStatementType();
            final ScriptStatistics scriptStats = job.getStatistics().getScriptStatistics();
            // JobList does not filter the transaction jobs so we have to do it manually here
            if (isTransactionType(statementType))
            {
                continue;
            }
            // We do not need to display intermediate commands as they assign internal state
            if (scriptStats != null && scriptStats.getEvaluationKind() != null && scriptStats.getEvaluationKind().equals(SCRIPT_JOB_TYPE_EXPRESSION) )
            {
                continue;
            }
            jobs.add(job);
        }

        // The second pass fetches the results of each kept child and adds one result per
        // successful fetch.
        for ( int i = 0; i < jobs.size(); ++i )
        {
            final Job job = jobs.get(i);
            final String jobId = parseChildJobId(job.getId());
            BQBufferManager bufferManager = null;
            BQGetQueryResultsResponse childJobResponse;

            try
            { 
                // A buffer manager is created for each child job and cleaned up in the finally
                // block whether or not the fetch succeeds.
                bufferManager = new BQBufferManager(m_logger, m_connection, jobId, m_executedQueryInfoList.get(index).getJobReference().getLocation(), null);
                GetQueryResultsResponse response = m_client.getQueryResults (jobId,
                    m_connectionOptions.m_projectId,
                    m_executedQueryInfoList.get(index).getJobReference().getLocation(),
                    null,
                    m_connectionOptions.m_timeout,
                    m_connectionOptions.m_maxResults,
                    bufferManager);
                childJobResponse = new BQGetQueryResultsResponse(job, response, null);
            }
            catch (ErrorException e)
            {
                // Only the last kept child's failure propagates; with three kept children, a
                // failure on the second is skipped and the third is still processed.
                if (jobs.size() - 1 == i)
                {
                    throw e;
                }
                continue;
            }
            finally
            {
                if (null != bufferManager)
                {
                    bufferManager.cleanUp();
                }
            }            
            final Long numAffectedRows = childJobResponse.getNumDmlAffectedRows();
            // A missing DML count is reported as 0 affected rows.
            final long rowsAffected = (null == numAffectedRows) ? 0 : numAffectedRows;
            // In a batch every child result is a row count, even for a child that returned rows.
            if (m_isBatch) // Children jobs treated as DML
            {    
                m_results.addRowCountResult( new BQRowCountResult( rowsAffected ) );
            }
            else // Single
            {
                final BigInteger totalRows = childJobResponse.getTotalRows();
                // Total rows without a DML count -> rows returned, otherwise row count
                final boolean isRowCount = !((null == numAffectedRows) && (null != totalRows));
                if( isRowCount )
                {
                    m_results.addRowCountResult( new BQRowCountResult( rowsAffected ) );
                }
                else
                {
                    m_results.addResultSet( new BQResultSet(m_logger, m_connection, childJobResponse, false) );
                }
            }
        }
    }
    private Job getChildJob( String childJobId, String jobLocation ) throws ErrorException 
    {
        LogUtilities.logFunctionEntrance( m_logger);
        Job childJob = null;
        try
        {
            // The child id is trimmed by parseChildJobId before lookup, and the project always
            // comes from the connection options.
            childJob = m_client.getJob( m_connectionOptions.m_projectId, parseChildJobId( childJobId ), jobLocation );
        }
        catch (ErrorException e)
        {
            throw e;
        }
        return childJob;
    }

    private String parseChildJobId(String fullJobId ) throws ErrorException
    {
        String jobId = null;
        // For a full id "p:loc.script_abc", the index of the marker text gives the result
        // "script_abc".
        int index = fullJobId.indexOf(SCRIPT_JOB_ID);
        if (0 <= index )
        {
            jobId = fullJobId.substring( index );
        }
        else
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_GET_CHILD_JOB_ID_ERR.name(), fullJobId);

        return jobId;
    }

    private boolean isTransactionType( String jobType )
    {
        // Exact, case-sensitive comparisons against the three transaction statement types.
        return jobType.equals(SCRIPT_JOB_TYPE_BEGIN_TRANSACTION) ||
               jobType.equals(SCRIPT_JOB_TYPE_COMMIT_TRANSACTION) ||
               jobType.equals(SCRIPT_JOB_TYPE_ROLLBACK_TRANSACTION);
    }
    /**
     * Method to check if we can use write storage API or no.
     * @param in_executionContexts the contexts holding the parameter rows
     * @return true when the Storage Write API can be used for the bulk insert
     */
    private boolean useWriteStorageApiForBulkInsert( ExecutionContexts in_executionContexts)
    {
        // Check 1) if its enabled in config, 2) if queries size is 1 and 3) we have enough data to execute via storage API
        if(!m_connectionOptions.m_enableWriteAPI || m_queries.size() > 1 || in_executionContexts.getCount() < m_connectionOptions.m_WriteAPIActivationRowCount){
            // Cheap checks come first: the feature must be enabled, there must be exactly one
            // query, and the context count must reach the configured activation row count.
            return false;
        }
        
        // Check the query is valid Insert query
	if (m_preparedJob==null || m_preparedJob.getStatistics()==null || m_preparedJob.getStatistics().getQuery()==null || 
                m_preparedJob.getStatistics().getQuery().getStatementType()==null || !m_preparedJob.getStatistics().getQuery().getStatementType().equals("INSERT") ||
                m_preparedJob.getStatistics().getQuery().getSchema()==null) {
            // Only a prepared INSERT whose statistics include a schema qualifies; a directly
            // executed query has no prepared job and always falls back.
            return false;
        }
            
         // Check the query has valid destination table
        if (m_preparedJob.getConfiguration()==null || m_preparedJob.getConfiguration().getQuery()==null || m_preparedJob.getConfiguration().getQuery().getDestinationTable()==null) {
            // The prepared job's configuration must name a destination table for the bulk client
            // to write to.
            return false;
        }
           
        TableReference destinationTable= m_preparedJob.getConfiguration().getQuery().getDestinationTable();
           
        // All three parts of the table reference are needed to address the target table.
        if (destinationTable.getProjectId()==null || destinationTable.getDatasetId()==null || destinationTable.getTableId()==null ) {
            return false;
        }
           
        // Check all params in incoming sql has corresponding column in insert query
        ExecutionContext exContext= in_executionContexts.contextIterator().next();
        // Only the first context is inspected, and its input count must equal the number of schema
        // fields, so each input maps to one column.
        if (exContext.getInputs().size()  != m_preparedJob.getStatistics().getQuery().getSchema().getFields().size()) {
            LogUtilities.logWarning("Can't use Write Storage API because number of parameters are not same as number of columns.",m_logger);
            return false;
        }
        return true;
    }

    /**
    * This method is used to execute insert query via storage and to 
    * return total number of inserted rows.
    * @param in_executionContexts the contexts holding the rows to insert
    * @return the number of inserted rows
    * @throws ErrorException
    */
    public long executeBatchInsertQueryUsingWriteApi( ExecutionContexts in_executionContexts) throws ErrorException {
            // The prepared job's query text is used here only for the log message.
            String query = m_preparedJob.getConfiguration().getQuery().getQuery();
            LogUtilities.logInfo(String.format("Loading data Using Storage write API for query '%s'.", query), m_logger);

            // The client is created on first use and reused by later execute calls on this
            // executor, with the configured append row count.
            if (m_bulkInsertClient==null){
                m_bulkInsertClient = new BQBulkInsertClient(m_logger, m_client.getBigQueryStorageWriteClient(), m_preparedJob, m_connectionOptions.m_WriteAPIAppendRowCount);
            }

            // The cancel lock and flag are passed along so the client can observe cancellation
            // while it inserts rows.
            long insertedRows = m_bulkInsertClient.executeBatchInsertQuery(in_executionContexts, m_isCancelledFlagLock, m_isCancelledFlag);
            LogUtilities.logDebug(String.format("%d rows inserted Using storage write api.", insertedRows), m_logger);
            return insertedRows;
    }
        
}
