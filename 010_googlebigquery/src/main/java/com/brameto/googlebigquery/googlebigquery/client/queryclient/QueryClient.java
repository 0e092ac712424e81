package com.brameto.googlebigquery.googlebigquery.client.queryclient;

import com.google.api.client.util.Preconditions;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.ConnectionProperty;
import com.google.api.services.bigquery.model.DatasetReference;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobConfiguration;
import com.google.api.services.bigquery.model.JobConfigurationQuery;
import com.google.api.services.bigquery.model.JobReference;
import com.brameto.googlebigquery.googlebigquery.BQExecutionContext;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.JobExecutionErrorException;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.QueryCancelledException;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.QueryResultErrorException;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.RequestTimeoutException;
import com.brameto.googlebigquery.googlebigquery.client.requests.jobs.JobsCancelRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.jobs.JobsGetQueryResultsRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.jobs.JobsInsertRequest;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * This class will not be responsible for the actual execution of the query requests.
 * It's intended to manage the execution calls and the internal logic to assist in retrieving the results of a query
 */
public abstract class QueryClient {
    /**
     * Sent as parameterMode whenever query parameters are bound by position.
     */
    protected static final String PARAMETERMODE_POSITIONAL = "POSITIONAL";
    protected final Bigquery bqClient;
    protected final BQConnectionOptions connectionOptions;
    protected final ILogger logger;
    protected final BQExecutionContext executionContext;
    protected final QueryContext queryContext;
    //Lock for session information
    protected final Object sessionLock = new Object();
    /**
     * Key under which saveSessionInfo adds the session id to the connection's query properties.
     */
    private static final String SESSION_ID_KEY = "session_id";

    /**
     * Constructor, will assign all values from the passed in builder
     * @param builder : Builder pattern passing in all needed class instances
     */
    protected QueryClient(Builder builder) {
        // Only these three are checked. executionContext and queryContext may be null here and
        // fail only when first used.
        Preconditions.checkArgument(null != builder.bqClient);
        Preconditions.checkArgument(null != builder.connectionOptions);
        Preconditions.checkArgument(null != builder.logger);
        bqClient = builder.bqClient;
        connectionOptions = builder.connectionOptions;
        logger = builder.logger;
        executionContext = builder.executionContext;
        queryContext = builder.queryContext;
    }

    /** Execute a dry run request of a query
     * Dry run returns an Job instance with some context on the query.
     * @return : Job instance with some context on a query
     */
    public Job executeDryRun() throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        // Create a Job with a Job configuration
        Job newJob = new Job()
                .setJobReference(createJobReferenceBase());
        JobConfiguration newConf = new JobConfiguration();

        JobConfigurationQuery newQueryConf = new JobConfigurationQuery()
                .setQuery(executionContext.query)
                .setUseLegacySql(executionContext.queryDialect == BQConnectionOptions.QueryDialect.BIG_QUERY);

        // Positional mode is set for every non-legacy dry run, even without parameters.
        if(executionContext.queryDialect != BQConnectionOptions.QueryDialect.BIG_QUERY) {
            newQueryConf.setParameterMode(PARAMETERMODE_POSITIONAL);
        }

        if(executionContext.defaultDataset != null) {
            newQueryConf.setDefaultDataset(executionContext.defaultDataset);
        }

        if(!connectionOptions.m_queryProperties.isEmpty()) {
            newQueryConf.setConnectionProperties(connectionOptions.m_queryProperties);
        }

        // dryRun makes the server validate and describe the query without running it.
        newConf.setQuery(newQueryConf)
                .setDryRun(true);
        newJob.setConfiguration(newConf);

        //Create a JobInsertRequest, execute it and return the result
        JobsInsertRequest req = new JobsInsertRequest(logger, connectionOptions.m_timeout, bqClient);
        return req
                .setProjectId(connectionOptions.m_projectId)
                .setJobToInsert(newJob)
                .executeWithRetry();
    }

    /**
     * Execute a query and return the results.  Use the response to get metadata on the results and to obtain a result cursor to step through the rows
     * @return : A Query Results response object
     */
    public abstract IBQResponse executeQuery() throws ErrorException;

    /**
     * Mark the query as cancelled and send a cancel request for its job
     */
    public void cancelQuery() throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        //JobId will be empty if query execution has not begun
        if (null == queryContext.getJobId() || queryContext.getJobId().isEmpty()) {
            return;
        }
        synchronized (queryContext.getCancelLock()) {
            // Set under the cancel lock so it is ordered with the cancelled checks in executeQuery
            // and pollQueryJob.
            queryContext.setCancelled(true);
        }
        JobsCancelRequest req = new JobsCancelRequest(logger, connectionOptions.m_timeout, bqClient);
        req
                .setProjectId(executionContext.projectId)
                .setJobId(queryContext.getJobId())
                .setLocation(connectionOptions.m_location)
                .executeWithRetry();
    }

    //region Helper functions

    /**
     * Create base version of a JobReference. Only populate with location
     * @return : base JobReference object
     */
    protected JobReference createJobReferenceBase() {
        JobReference base = new JobReference();
        // m_location must not be null. An empty value leaves the location unset.
        if(!connectionOptions.m_location.isEmpty()) {
            base.setLocation(connectionOptions.m_location);
        }
        return base;
    }

    /**
     * Method is intended to provide a synchronous approach to waiting for job completion
     *
     * Polls the server to keep track of the status of the query execution. If the query is cancelled, or the
     * GetQueryResultsRequest method times out, the query job will be cancelled.
     *
     * @return : A JobGetQueryResultsResponse object (polls a job based on its JobId)
     */
    protected GetQueryResultsResponse pollQueryJob() throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);

        // Get the Job ID and use it to check the job progress by getting the results via the API
        String jobId = getQueryContext().getJobId();
        String location = getQueryContext().getLocation();
        // PollRequest reports a request that fails all its retries as JobExecutionErrorException.
        JobsGetQueryResultsRequest request = new PollRequest(logger, connectionOptions.m_timeout, bqClient)
                .setProjectId(executionContext.projectId)
                .setJobId(jobId)
                .setLocation(location)
                .setMaxResults(connectionOptions.m_maxResults);

        GetQueryResultsResponse response;
        // Each pass checks the cancelled flag, then makes one results call with its own retries.
        // The loop ends only on jobComplete or an exception.
        do {
            //Query is thread safe, and barrier is added to prevent a cancelled statement
            //from being executed. It is held for the check only, so that a cancel can set the flag while polling.
            synchronized(queryContext.getCancelLock()) {
                // If the query was cancelled, attempt to cancel the job
                if (queryContext.isCancelled()) {
                    // The lock is reentrant, so cancelQuery can take it again while it is held
                    // here.
                    cancelQuery();
                    throw new QueryCancelledException();
                }
            }
            //Attempt to get the query results
            try {
                response = request.executeWithRetry();
            } catch (RequestTimeoutException requestTimedOut) {
                //If the GetQueryResultsRequest times out, make an attempt to cancel the job
                cancelQuery();
                // A cancel request is sent for the job before the timeout reaches the caller.
                throw requestTimedOut;
            } catch (QueryResultErrorException queryResultErr) {
                //Handles query errors
                throw new JobExecutionErrorException(request.getLastError());
            }
            // While we do not have results, continue to poll the job for status
        } while (!response.getJobComplete());
        // If we reached this point then we have results, return them back to the parent function
        return response;
    }

    /**
     * Save the session id in the query context
     * Save the session id in the queryproperties for usage in the next query
     * @param sessionId : String that represents the session that the query is using
     */
    protected void saveSessionInfo(String sessionId) {
        // Callers hold sessionLock and call this only while the session id is empty, so session_id
        // is added to the connection's properties once per session.
        LogUtilities.logFunctionEntrance(logger, sessionId);
        //Set the property that will be used in the next usage of the user's created connection
        ConnectionProperty newConnProperty = new ConnectionProperty();
        newConnProperty.setKey(SESSION_ID_KEY);
        newConnProperty.setValue(sessionId);
        //Add session to properties
        connectionOptions.m_queryProperties.add(newConnProperty);

        // Stored after the property is added, so a non-empty id means the property is already
        // present.
        queryContext.setSessionId(sessionId);
    }
    //endregion


    //region Getter functions
    public Bigquery getBigQueryClient() {
        return bqClient;
    }
    public QueryContext getQueryContext() {
        return queryContext;
    }
    //endregion

    public static class Builder {
        private ILogger logger = null;
        private BQExecutionContext executionContext = null;
        private QueryContext queryContext = null;
        private Bigquery bqClient = null;
        private BQConnectionOptions connectionOptions = null;

        /**
         * executionContext must be set. It picks JobsQueryClient or JobsInsertClient.
         */
        public QueryClient build() {
            LogUtilities.logFunctionEntrance(logger);
            QueryClient client;
            if(executionContext.useJobsQuery) {
                client = new JobsQueryClient(this);
            } else {
                client = new JobsInsertClient(this);
            }
            // reset the state in the builder for building the next client
            reset();
            return client;
        }

        private void reset() {
            logger = null;
            executionContext = null;
            queryContext = null;
            bqClient = null;
            connectionOptions = null;
        }

        public Builder setLogger(ILogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder setExecutionContext(BQExecutionContext executionContext) {
            this.executionContext = executionContext;
            return this;
        }

        public Builder setQueryContext(QueryContext queryContext) {
            this.queryContext = queryContext;
            return this;
        }

        public Builder setBigQueryClient(Bigquery bqClient) {
            this.bqClient = bqClient;
            return this;
        }

        public Builder setConnectionOptions(BQConnectionOptions connectionOptions) {
            this.connectionOptions = connectionOptions;
            return this;
        }
    }

    /**
     * Overrides the retry failure path so exhausted polls surface as JobExecutionErrorException
     * with a parsed message.
     */
    private static class PollRequest extends JobsGetQueryResultsRequest {

        public PollRequest(ILogger logger, long timeout, Bigquery bqClient) {
            super(logger, timeout, bqClient);
        }

        @Override
        public void throwException(Exception ex) throws ErrorException {
            // Get a more friendly error message
            String errorMessage = parseErrorMessage(ex.getMessage());
            throw new JobExecutionErrorException(errorMessage, ex);
        }
    }
}
