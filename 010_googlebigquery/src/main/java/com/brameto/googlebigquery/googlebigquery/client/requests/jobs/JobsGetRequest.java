package com.brameto.googlebigquery.googlebigquery.client.requests.jobs;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.Job;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.GetJobErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Defines the Bigquery Jobs.get API.
 */
public class JobsGetRequest
    extends AbstractRequestWithRetry<Job>
{

    /**
     * Project and job ID must be set before execute. A null location is passed as is.
     */
    private String m_projectId;
    private String m_jobId;
    private String m_location;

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
    public JobsGetRequest(ILogger logger,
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
     * @return Job response received.
     */
    public Job execute() throws Exception
    {
        // Each call issues a new Jobs.get request built from the current field values.
        return getBigQueryClient()
            .jobs()
            .get(getProjectId(), getJobId())
            .setLocation(getLocation())
            .execute();
    }

    /**
     * Throws a more specific exception if one is thrown by execute method.
     * 
     * @param Throwable
     *            exception that is thrown by execute method
     */
    public void throwException(Exception ex) throws ErrorException
    {
        // An ErrorException is rethrown as is, so an already specific error is not wrapped a
        // second time. Any other exception becomes GetJobErrorException.
        if (ex instanceof ErrorException)
        {
            throw (ErrorException) ex;
        }
        throw new GetJobErrorException(ex);
    }

    /**
     * @return the m_projectId
     */
    public String getProjectId()
    {
        return m_projectId;
    }

    /**
     * @param projectId
     *            the m_projectId to set
     */
    public JobsGetRequest setProjectId(String projectId)
    {
        this.m_projectId = projectId;
        return this;
    }

    /**
     * @return the m_jobId
     */
    public String getJobId()
    {
        return m_jobId;
    }

    /**
     * @param jobId
     *            the m_jobId to set
     */
    public JobsGetRequest setJobId(String jobId)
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
    public JobsGetRequest setLocation(String location)
    {
        this.m_location = location;
        return this;
    }
}
