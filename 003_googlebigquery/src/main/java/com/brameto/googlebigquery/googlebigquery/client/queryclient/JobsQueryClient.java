package com.brameto.googlebigquery.googlebigquery.client.queryclient;

import com.google.api.services.bigquery.model.QueryRequest;
import com.google.api.services.bigquery.model.QueryResponse;
import com.brameto.googlebigquery.googlebigquery.client.BQGetQueryResultsResponse;
import com.brameto.googlebigquery.googlebigquery.client.BQQueryResponse;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.QueryCancelledException;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.SessionIdNotFoundException;
import com.brameto.googlebigquery.googlebigquery.client.requests.jobs.JobsQueryRequest;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.UUID;

public class JobsQueryClient extends QueryClient
{

    // Timeout sent with each query request
    private static final long REQUEST_TIMEOUT_MS_MAX = 10000L;

    JobsQueryClient(Builder builder)
    {
        super(builder);
    }
   
    /**
    * --------------------------------------------------------------------------------
    * Create and execute the query job
    *
    * @return Object query result
    * --------------------------------------------------------------------------------
    */
    @Override
    public IBQResponse executeQuery() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger);
        synchronized (getQueryContext().getCancelLock())
        {
            if (getQueryContext().isCancelled())
            {
                throw new QueryCancelledException();
            }
        }

        QueryResponse queryResponse = new JobsQueryRequest(logger, connectionOptions.m_timeout, bqClient)
            .setProjectId(executionContext.projectId)
            .setJob(setupQueryRequest())
            .executeWithRetry();

        // The assert runs only with assertions enabled. Otherwise a null response fails at the
        // next dereference.
        assert (null != queryResponse);

        // Set jobId to the response jobId
        if (null != queryResponse.getJobReference() && null != queryResponse.getJobReference().getJobId())
        {
            queryContext.setJobId(queryResponse.getJobReference().getJobId());
            queryContext.setLocation(queryResponse.getJobReference().getLocation());
        }
        // If the user set SessionEnabled, grab the session info from the
        // previous results to use in the next request.
        if (connectionOptions.m_enableSession)
        {
            // Same one-session rule as in setupQueryRequest: only the first session id returned is
            // stored.
            synchronized (sessionLock)
            {
                // It should only create one session per BigQuery Connection.
                if (queryContext.getSessionId().isEmpty())
                {
                    if (null == queryResponse.getSessionInfo() || queryResponse.getSessionInfo().getSessionId().isEmpty())
                    {
                        throw new SessionIdNotFoundException();
                    }
                    saveSessionInfo(queryResponse.getSessionInfo().getSessionId());
                }
            }
        }

        // A complete response is wrapped directly. Otherwise the job is polled until it has
        // results.
        if (queryResponse.getJobComplete())
        {
            return new BQQueryResponse(queryResponse);
        }
        return new BQGetQueryResultsResponse(pollQueryJob());
    }
    
    private QueryRequest setupQueryRequest()
    {
        LogUtilities.logFunctionEntrance(logger);
        QueryRequest query = new QueryRequest()
            .setDryRun(false)
            .setQuery(executionContext.query)
            .setMaxResults(connectionOptions.m_maxResults)
            .setUseQueryCache(connectionOptions.m_useQueryCache)
            .setTimeoutMs(REQUEST_TIMEOUT_MS_MAX)
            .setUseLegacySql(BQConnectionOptions.QueryDialect.BIG_QUERY == executionContext.queryDialect);

        // Pass parameterized values if any
        if(!executionContext.bqParameters.isEmpty())
        {
            query.setParameterMode("POSITIONAL").setQueryParameters(executionContext.bqParameters);
        }

        // If the user sets DefaultDataset to the connection, send
        // the default dataset to the request.
        if (null != executionContext.defaultDataset)
        {
            query.setDefaultDataset(executionContext.defaultDataset);
        }
        
        if (!connectionOptions.m_queryProperties.isEmpty())
        {
            query.setConnectionProperties(connectionOptions.m_queryProperties);
        }
        
        // If Session flag is set, create a session for the connection using
        // the query request. The check is done under the session lock to avoid a
        // race condition.
        if (connectionOptions.m_enableSession)
        {
            synchronized (sessionLock)
            {
                if (getQueryContext().getSessionId().isEmpty())
                {
                    LogUtilities.logDebug("Enabling session.", logger);
                    query.setCreateSession(true);
                }
            }
        } 
        
        // If there's a location to supply, use it. Otherwise leave it up to BigQuery
        if (null != queryContext.getLocation() 
         && !queryContext.getLocation().isEmpty())
        {
            query.setLocation(queryContext.getLocation());
        }
        
        // Assign a requestId
        String requestId = "Simba-" + UUID.randomUUID();
        // "Simba-" plus a 36-character UUID is 42 characters. Cutting to 36 keeps the prefix and
        // the first 30 UUID characters.
        requestId = requestId.length() > 36 ? requestId.substring(0, 36) : requestId;
        query.setRequestId(requestId);

        // If HTAPI is forced on we must force the job creation to be REQUIRED.
        if (!connectionOptions.m_forceHTAPI && 
           (2 == connectionOptions.m_jobCreationMode))
        {
            query.setJobCreationMode("JOB_CREATION_OPTIONAL");
        }
        else 
        {
            query.setJobCreationMode("JOB_CREATION_REQUIRED");
        }

        return query;
    }
}
