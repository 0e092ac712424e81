package com.brameto.googlebigquery.googlebigquery.client.requests.jobs;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.JobList;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.JobExecutionErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Execute Job List Request.
 */
public class JobsListRequest
    extends AbstractRequestWithRetry<JobList>
{
    private String m_projectId;
    /**
     * Null or empty means top-level jobs are listed.
     */
    private String m_parentJobId;
    private String m_pageToken;
    /**
     * Defaults to 0 when never set. That 0 is sent as is.
     */
    private long m_maxResults;

    /**
     * Constructor.
     *
     * @param logger
     *            Instance of ILogger.
     * @param backoffTimout
     *            Backoff timeout value.
     * @param bigquery
     *            Bigquery service instance.
     */
    public JobsListRequest(ILogger logger,
        long backoffTimout,
        Bigquery bigquery)
    {
        super(
            logger,
            backoffTimout,
            bigquery);
    }

    /**
     * Execute the request and return the response.
     * 
     * @return JobList response received.
     */
    public JobList execute() throws Exception
    {
        // A null page token requests the first page.
        Bigquery.Jobs.List listRequest =
            getBigQueryClient()
                .jobs()
                .list(getProjectId())
                .setPageToken(getPageToken())
                .setMaxResults(getMaxResults());

        // An empty string is treated like null, so no parentJobId parameter is sent for it.
        if ((null != getParentJobId()) && !getParentJobId().isEmpty())
        {
            listRequest.setParentJobId(getParentJobId());
        }

        return listRequest.execute();
    }

    /**
     * Throws a more specific exception if one is thrown by execute method.
     * 
     * @param Exception
     *            exception that is thrown by execute method
     */
    public void throwException(Exception ex) throws ErrorException
    {
        // Every failure is wrapped in JobExecutionErrorException, including an ErrorException.
        throw new JobExecutionErrorException(ex);
    }

    /**
     * @return The m_projectId
     */
    public String getProjectId()
    {
        return m_projectId;
    }

    /**
     * @param projectId
     *            The m_projectId to set
     */
    public JobsListRequest setProjectId(String projectId)
    {
        this.m_projectId = projectId;
        return this;
    }

    /**
     * @return The m_parentJobId
     */
    public String getParentJobId()
    {
        return m_parentJobId;
    }

    /**
     * If set, show only child jobs of the specified parent. Otherwise, show all
     * top-level jobs.
     * 
     * @param parentJobId
     *            The m_parentJobId to set
     */
    public JobsListRequest setParentJobId(String parentJobId)
    {
        this.m_parentJobId = parentJobId;
        return this;
    }

    /**
     * @return The page token, of the next page to retrieve.
     */
    public String getPageToken()
    {
        return m_pageToken;
    }

    /**
     * Sets the page token, if any, specifying which page to retrieve.
     *
     * @param pageToken The page token; null to start paging from the beginning.
     * @return this.
     */
    public JobsListRequest setPageToken(String pageToken)
    {
        m_pageToken = pageToken;
        return this;
    }

    /**
     * @return The maximum number of jobs per page.
     */
    public long getMaxResults()
    {
        return m_maxResults;
    }

    /**
     * Sets the maximum number of jobs to list per page.
     *
     * @param maxResults The maximum number of jobs per page.
     * @return this.
     */
    public JobsListRequest setMaxResults(long maxResults)
    {
        m_maxResults = maxResults;
        return this;
    }
}
