package com.brameto.googlebigquery.googlebigquery.client.queryclient;

import com.google.api.services.bigquery.model.DataFormatOptions;
import com.google.api.services.bigquery.model.QueryRequest;
import com.google.api.services.bigquery.model.QueryResponse;
import com.brameto.googlebigquery.googlebigquery.client.BQGetQueryResultsResponse;
import com.brameto.googlebigquery.googlebigquery.client.BQQueryResponse;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.JobExecutionErrorException;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.QueryCancelledException;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.SessionIdNotFoundException;
import com.brameto.googlebigquery.googlebigquery.client.requests.jobs.JobsQueryRequest;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.UUID;

/**
 * Runs queries through jobs.query. The service may return finished rows directly, or an unfinished
 * job that is then polled.
 */
public class JobsQueryClient extends QueryClient {
    // Timeout passed for the BigQuery request
    private static final long REQUEST_TIMEOUT_MS_MAX = 10000;

    JobsQueryClient(Builder builder) {
        super(builder);
    }

    /**
     * Executes the query job using the JobsQuery API. It executes the query within a specified timeout
     * and if not completed returns a job reference which we further get results using getQueryResults.
     *
     * @return BQGetQueryResultsResponse or BQQueryResponse response
     * @throws ErrorException
     */
    @Override
    public IBQResponse executeQuery() throws ErrorException {

        LogUtilities.logFunctionEntrance(logger);

        QueryResponse response = null;

        synchronized(getQueryContext().getCancelLock()) {
            if(getQueryContext().isCancelled()){
                throw new QueryCancelledException();
            }
        }

        // Prepare and execute the Query request
        JobsQueryRequest request = new JobsQueryRequest(logger, connectionOptions.m_timeout, bqClient)
                .setProjectId(executionContext.projectId)
                .setJob(setupQueryRequest());
        try {
            response = request.executeWithRetry();
        } catch (Exception e) {
            // when enableTimestampPicos = true, try to give more information about incompatible handling of Standard and Legacy SQL new types
            if (connectionOptions.m_enableTimestampPicos && executionContext.queryDialect == BQConnectionOptions.QueryDialect.BIG_QUERY) {
                // With picosecond timestamps enabled and the legacy dialect, every failure is
                // rethrown as this message. The original exception is kept as the cause.
                throw new JobExecutionErrorException("Picosecond data is incompatible with Legacy SQL. " +
                    "To query your Picosecond data, please set QueryDialect to SQL and restructure your query as a Standard SQL query.", e);
            }
            throw e;
        }

        assert(null != response);
        // Capture job reference and location in the query context. Job ID and location is used in getQueryResults.
        if( (response.getJobReference() != null) && (response.getJobReference().getJobId() != null)) {
            // The response may carry no job reference. Job id and location are updated only when
            // one is present, and polling depends on them.
            queryContext.setJobId(response.getJobReference().getJobId());
            queryContext.setLocation(response.getJobReference().getLocation());
        }
        if(connectionOptions.m_enableSession) {
            synchronized (sessionLock) {
                // save session id, if current query context doesn't have a session id when enable session is enabled
                if(queryContext.getSessionId().isEmpty()) {
                    // This throws if a session was requested but the response has no session id.
                    if(null == response.getSessionInfo() || response.getSessionInfo().getSessionId().isEmpty()) {
                        throw new SessionIdNotFoundException();
                    }
                    saveSessionInfo(response.getSessionInfo().getSessionId());
                }
            }
        }
        // In case query job is completed return results, otherwise poll on the query.
        if (response.getJobComplete()) {
            return new BQQueryResponse(response);
        } else {
            // Polling uses the job id and location stored above.
            return new BQGetQueryResultsResponse(pollQueryJob());
        }
    }

    /**
     * Setup query request with job configuration containing all the parameters.
     *
     * @return QueryRequest
     */
    private QueryRequest setupQueryRequest() {

        LogUtilities.logFunctionEntrance(logger);
        QueryRequest jobRequest = new QueryRequest()
                .setDryRun(false)
                .setQuery(executionContext.query)
                .setMaxResults(connectionOptions.m_maxResults)
                .setUseQueryCache(connectionOptions.m_useQueryCache)
                .setTimeoutMs(REQUEST_TIMEOUT_MS_MAX)
                .setUseLegacySql(BQConnectionOptions.QueryDialect.BIG_QUERY == executionContext.queryDialect);

        if (connectionOptions.m_enableTimestampPicos) {
            // as per the QueryRequest class documentation, converting timestamps to strings
            DataFormatOptions dataFormatOptions = new DataFormatOptions();
            // With picosecond timestamps enabled, timestamps are requested as ISO 8601 strings.
            dataFormatOptions.setTimestampOutputFormat("ISO8601_STRING");
            jobRequest.setFormatOptions(dataFormatOptions);
        }

        // Set the parameters and parameter mode, if parameters set in executionContext.
        if(!executionContext.bqParameters.isEmpty()) {
            jobRequest.setParameterMode(PARAMETERMODE_POSITIONAL).setQueryParameters(executionContext.bqParameters);
        }

        // If destination dataset set the default dataset
        if (null != executionContext.defaultDataset) {
            jobRequest.setDefaultDataset(executionContext.defaultDataset);
        }

        // Set the query properties
        if (!connectionOptions.m_queryProperties.isEmpty()) {
            jobRequest.setConnectionProperties(connectionOptions.m_queryProperties);
        }

        // set CreateSession if requested.
        if (connectionOptions.m_enableSession) {
            synchronized (sessionLock) {
                if (getQueryContext().getSessionId().isEmpty()) {
                    LogUtilities.logDebug("Enabling session.", logger);
                    jobRequest.setCreateSession(true);
                }
            }
        }

        // If location was set, set the location field in QueryRequest
        if(null != queryContext.getLocation() && !queryContext.getLocation().isEmpty()) {
            // Reuses the location recorded by an earlier job, so later queries go to the same
            // region.
            jobRequest.setLocation(queryContext.getLocation());
        }

        // Set Request ID to Simba-UUID, cut to its first 36 characters if longer
        String requestId = "Simba-" + UUID.randomUUID().toString();
        // The 6-character prefix plus a 36-character UUID string makes 42 characters. Cutting to
        // 36 keeps only the first 30 UUID characters.
        requestId = requestId.length() > 36 ? requestId.substring(0, 36): requestId;
        jobRequest.setRequestId(requestId);

        // Set Job Creation
        if (!connectionOptions.m_forceHTAPI && connectionOptions.m_jobCreationMode ==2){
            // Optional job creation is used only when m_jobCreationMode is 2 and HTAPI is not
            // forced. Every other value requires a job.
            jobRequest.setJobCreationMode("JOB_CREATION_OPTIONAL");
        }else{
            jobRequest.setJobCreationMode("JOB_CREATION_REQUIRED");
        }
        return jobRequest;
    }
}
