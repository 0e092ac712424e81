package com.brameto.googlebigquery.googlebigquery.client.queryclient;

import com.google.api.services.bigquery.model.DatasetReference;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.QueryRequest;
import com.google.api.services.bigquery.model.QueryResponse;
import com.brameto.googlebigquery.googlebigquery.client.BQGetQueryResultsResponse;
import com.brameto.googlebigquery.googlebigquery.client.BQQueryResponse;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.SessionIdNotFoundException;
import com.brameto.googlebigquery.googlebigquery.client.requests.jobs.JobsQueryRequest;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Query client that executes queries through a jobs query request, polling for the results if the
 * query has not completed yet.
 */
public class JobsQueryClient extends QueryClient {
    //Limit for a single request
    private static final long REQUEST_TIMEOUT_MS_MAX = 10000L;

    /**
     * Constructor
     * @param builder : Builder pattern passing in all needed class instances
     */
    JobsQueryClient(Builder builder) {
        super(builder);
    }

    @Override
    public IBQResponse executeQuery() throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        //Send a query request
        QueryResponse queryResult = new JobsQueryRequest(logger, connectionOptions.m_timeout, bqClient)
                .setProjectId(executionContext.projectId)
                .setJob(setupQueryRequest())
                .executeWithRetry();
        // Checked only when assertions are enabled. Otherwise a null response fails on the next
        // line.
        assert(null != queryResult);
        //Assign jobId, location
        queryContext.setJobId(queryResult.getJobReference().getJobId());
        // Stored before polling, because pollQueryJob reads the job id and location from the query
        // context.
        queryContext.setLocation(queryResult.getJobReference().getLocation());
        //Save session information if needed
        if (connectionOptions.m_enableSession) {
            synchronized (sessionLock) {
                //If the session id is not yet found, save it
                if (queryContext.getSessionId().isEmpty()) {
                    // setupQueryRequest asked for a session under the same empty-id condition, so
                    // its absence is an error.
                    if (null == queryResult.getSessionInfo() || queryResult.getSessionInfo().getSessionId().isEmpty()) {
                        throw new SessionIdNotFoundException();
                    }
                    saveSessionInfo(queryResult.getSessionInfo().getSessionId());
                }
            }
        }
        //Determines whether the query has completed or not
        if (queryResult.getJobComplete()) {
            return new BQQueryResponse(queryResult);
        } else {
            // The server did not finish within the request's timeoutMs, so the job is polled until
            // it completes.
            GetQueryResultsResponse pollResult = pollQueryJob();
            return new BQGetQueryResultsResponse(pollResult);
        }
    }

    // Create a Query Request
    private QueryRequest setupQueryRequest() {
        // timeoutMs is capped at 10 seconds. A 30000 ms connection timeout sends 10000, and a 5000
        // ms one sends 5000.
        LogUtilities.logFunctionEntrance(logger);
        // Run a query
        QueryRequest newQueryReq = new QueryRequest()
                // Dry run not used
                .setDryRun(false)
                .setQuery(executionContext.query)
                .setMaxResults(connectionOptions.m_maxResults)
                .setUseQueryCache(connectionOptions.m_useQueryCache)
                .setTimeoutMs(Math.min(connectionOptions.m_timeout, REQUEST_TIMEOUT_MS_MAX))
                .setUseLegacySql(BQConnectionOptions.QueryDialect.BIG_QUERY == executionContext.queryDialect);

        // Update the query with parameters
        if (!executionContext.bqParameters.isEmpty()) {
            // Query parameters is an array, but it is treated as a map {1:"1", 2:"2"} thus need to set the parameter mode
            newQueryReq.setParameterMode(PARAMETERMODE_POSITIONAL).setQueryParameters(executionContext.bqParameters);
        }

        // Update the query with a defaultDataSet
        if (null != executionContext.defaultDataset) {
            // Only the dataset id is set on the reference.
            newQueryReq.setDefaultDataset(new DatasetReference().setDatasetId(executionContext.defaultDataset));
        }

        // Update the query with properties
        if (!connectionOptions.m_queryProperties.isEmpty()) {
            newQueryReq.setConnectionProperties(connectionOptions.m_queryProperties);
        }
        //If session is enabled and session Id is not yet created, create one
        if(connectionOptions.m_enableSession) {
            synchronized(sessionLock) {
                //Check if session id is obtained. If not get session id
                if(getQueryContext().getSessionId().isEmpty()) {
                    //See if session should be enabled
                    LogUtilities.logDebug("Enabling session.", logger);
                    newQueryReq.setCreateSession(true);
                }
            }
        }
        // This runs before executeQuery stores the new location, so only a location from an
        // earlier query on this context is sent.
        if(null != queryContext.getLocation() && !queryContext.getLocation().isEmpty()) {
            newQueryReq.setLocation(queryContext.getLocation());
        }
        return newQueryReq;
    }
}
