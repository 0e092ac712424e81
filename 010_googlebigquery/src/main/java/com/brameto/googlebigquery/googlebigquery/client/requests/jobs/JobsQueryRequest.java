package com.brameto.googlebigquery.googlebigquery.client.requests.jobs;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.QueryRequest;
import com.google.api.services.bigquery.model.QueryResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.JobExecutionErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Defines the Bigquery Jobs.query API.
 */
public class JobsQueryRequest
    extends AbstractRequestWithRetry<QueryResponse>
{

    private String m_projectId;

    /**
     * This query body is sent unchanged on each call and must be set before execute.
     */
    private QueryRequest m_job;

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
    public JobsQueryRequest(ILogger logger,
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
     * @return QueryResponse response received.
     */
    public QueryResponse execute() throws Exception
    {
        // Each call issues a new jobs.query request from the current project ID and body.
        return getBigQueryClient().jobs().query(getProjectId(), getJob())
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
        throw new JobExecutionErrorException(parseErrorMessage(ex.getMessage()),
                ex);
    }

    /**
     * Specifies if the job should be retried.
     * 
     * @param retryCount
     *            used to keep track of number of times retried
     * @return true if job should be retried else false.
     */
    protected boolean shouldRetry(int retryCount)
    {
        /*
         * For 400 error for jobs.query, we should not retry.
         */
        if ((null != getLastError()) &&
            (getLastError() instanceof GoogleJsonResponseException))
        {
            // A 400 from jobs.query is never retried, even below the retry limit. Non-JSON errors,
            // errors without details and all other codes go to the base decision.
            GoogleJsonResponseException gjre =
                (GoogleJsonResponseException) getLastError();
            if ((null != gjre.getDetails()) &&
                (400 == gjre.getDetails().getCode()))
                return false;
        }

        return super.shouldRetry(retryCount);
    }

    /**
     * Gets the ID of the project.
     * 
     * @return the projectId.
     */
    public String getProjectId()
    {
        return m_projectId;
    }

    /**
     * Sets the ID of the project.
     * 
     * @param projectId
     *            the projectId to set.
     * @return this.
     */
    public JobsQueryRequest setProjectId(String projectId)
    {
        this.m_projectId = projectId;
        return this;
    }

    /**
     * Gets the query request to be executed.
     * 
     * @return the query request.
     */
    public QueryRequest getJob()
    {
        return m_job;
    }

    /**
     * Sets the query request to be executed.
     * 
     * @param job
     *            the new query request.
     * @return this.
     */
    public JobsQueryRequest setJob(QueryRequest job)
    {
        this.m_job = job;
        return this;
    }
}
