package com.brameto.googlebigquery.googlebigquery.client.requests.jobs;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.JobCancelResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.CancelFailureException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Request the Bigquery Jobs.Cancel API request.
 */
public class JobsCancelRequest extends AbstractRequestWithRetry<JobCancelResponse>
{

    /**
     * The project and job IDs are null until set and are passed unchanged to the cancel call, so
     * set both before executing. Location may stay null.
     */
    private String m_projectId;
    private String m_jobId;
    private String m_location;

    /**
     * Constructor
     *
     * @param logger
     *            The ILogger instance.
     * @param backoffTimeout
     *            Backoff timeout of the current connection.
     * @param queryService
     *            Bigquery service instance.
     */
    public JobsCancelRequest(ILogger logger,
        long backoffTimeout,
        Bigquery queryService)
    {
        super(
            logger,
            backoffTimeout,
            queryService);
    }

    /**
     * Execute the request and return the response.
     * 
     * @return JobCancelResponse response received.
     */
    public JobCancelResponse execute() throws Exception
    {
        // Each call builds a new cancel request from the current field values, so setters called
        // between calls take effect on the next call.
        return getBigQueryClient()
            .jobs()
            .cancel(getProjectId(), getJobId())
            .setLocation(getLocation())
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
        // Every failure, whatever its type, is wrapped in CancelFailureException. An
        // ErrorException is not passed through unchanged, unlike in JobsGetRequest.
        throw new CancelFailureException(ex);
    }

    /**
     * Provides the ID of the project containing this job.
     * 
     * @return the ID for the project containing the job.
     */
    public String getProjectId()
    {
        return m_projectId;
    }

    /**
     * Sets the ID of the project containing this job.
     * 
     * @param projectId
     *            the ID of the project containing this job.
     * @return this.
     */
    public JobsCancelRequest setProjectId(String projectId)
    {
        this.m_projectId = projectId;
        // Returning this lets the setters be chained on a newly constructed request.
        return this;
    }

    /**
     * Gets the ID for this job.
     * 
     * @return the job ID.
     */
    public String getJobId()
    {
        return m_jobId;
    }

    /**
     * Sets the ID of this job.
     * 
     * @param jobId
     *            the job ID that will be set as job ID.
     * @return this.
     */
    public JobsCancelRequest setJobId(String jobId)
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
    public JobsCancelRequest setLocation(String location)
    {
        this.m_location = location;
        return this;
    }
}
