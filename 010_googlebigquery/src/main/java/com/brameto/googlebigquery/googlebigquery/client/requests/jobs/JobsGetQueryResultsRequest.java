package com.brameto.googlebigquery.googlebigquery.client.requests.jobs;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.QueryResultErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Defines the Bigquery Jobs.get_query_results API.
 */
public class JobsGetQueryResultsRequest
    extends AbstractRequestWithRetry<GetQueryResultsResponse>
{
    /**
     * Upper bound, in milliseconds, on the timeoutMs sent with each call. The backoff timeout is
     * used instead only when it is smaller.
     */
    protected static final long REQUEST_TIMEOUT_MS_MAX = 10000L;

    private String m_projectId;
    private String m_jobId;
    private String m_location;
    /**
     * This is a primitive long, so it is 0 unless setMaxResults is called. That 0 is sent as a
     * value and is never left out of the request.
     */
    private long m_maxResults;
    /**
     * Null means the first page of results.
     */
    private String m_pageToken;

    /**
     * Constructor.
     *
     * @param logger
     *            Instance of ILogger.
     * @param backoffTimeout
     *            Backoff timeout value.
     * @param bigquery
     *            Bigquery service instance.
     */
    public JobsGetQueryResultsRequest(ILogger logger,
        long backoffTimeout,
        Bigquery bigquery)
    {
        super(
            logger,
            backoffTimeout,
            bigquery);
    }

    /**
     * Execute the request and return the response.
     * 
     * @return GetQueryResultsResponse response received.
     */
    public GetQueryResultsResponse execute() throws Exception
    {
        // timeoutMs is min(backoff timeout, 10000). A backoff of 60000 sends 10000, and a backoff
        // of 3000 sends 3000.
        return getBigQueryClient()
            .jobs()
            .getQueryResults(getProjectId(), getJobId())
            .setLocation(getLocation())
            .setMaxResults(getMaxResults())
            .setTimeoutMs(Math.min(getBackoffTimeout(),
                REQUEST_TIMEOUT_MS_MAX))
            .setPageToken(getPageToken())
            .execute();
    }

    /**
     * Throws a more specific exception if one is thrown by execute method.
     * 
     * @param Exception
     *            exception that is thrown by execute method
     */
    public void throwException(Exception ex) throws ErrorException
    {
        // The message is passed through parseErrorMessage before wrapping. The original exception
        // is kept as the cause.
        throw new QueryResultErrorException(parseErrorMessage(ex.getMessage()),
            ex);
    }

    /**
     * Gets the ID of the Project that owns the job.
     * 
     * @return the ID for the project that owns the job.
     */
    public String getProjectId()
    {
        return m_projectId;
    }

    /**
     * Sets the ID of the project that owns the job.
     * 
     * @param projectId
     *            the ID of the project that owns the job.
     * @return this.
     */
    public JobsGetQueryResultsRequest setProjectId(String projectId)
    {
        this.m_projectId = projectId;
        return this;
    }

    /**
     * Gets the ID for the job.
     * 
     * @return the job ID.
     */
    public String getJobId()
    {
        return m_jobId;
    }

    /**
     * Sets the ID of the job.
     * 
     * @param jobId
     *            The job ID.
     * @return this.
     */
    public JobsGetQueryResultsRequest setJobId(String jobId)
    {
        this.m_jobId = jobId;
        return this;
    }

    /**
     * Gets the geographic location for the Job.
     *
     * @return the geographic location for the Job, or null.
     */
    public String getLocation()
    {
        return m_location;
    }

    /**
     * Sets the geographic location for the Job. This property is required for
     * all jobs that are *not* in the US.
     *
     * @param location
     *            the geographic location for the Job.
     * @return this.
     */
    public JobsGetQueryResultsRequest setLocation(String location)
    {
        this.m_location = location;
        return this;
    }

    /**
     * @return The maximum number of results to be returned in a page.
     */
    public long getMaxResults()
    {
        return m_maxResults;
    }

    /**
     * @return The page token, of the next page to retrieve.
     */
    public String getPageToken()
    {
        return m_pageToken;
    }

    /**
     * Sets the page token, if any, referencing the pagination on the job's query
     * results.
     *
     * @param pageToken The page token; null to start paging from the beginning.
     * @return this.
     */
    public JobsGetQueryResultsRequest setPageToken(String pageToken)
    {
        m_pageToken = pageToken;
        return this;
    }

    /**
     * Sets the maximum number of items to return in a page.
     *
     * @param maxResults
     *            The maximum number of items to return in a page.
     * @return this.
     */
    public JobsGetQueryResultsRequest setMaxResults(long maxResults)
    {
        m_maxResults = maxResults;
        return this;
    }
}
