package com.brameto.googlebigquery.googlebigquery.client.requests.jobs;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.ErrorProto;
import com.google.api.services.bigquery.model.Job;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.JobExecutionErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.UUID;

/**
 * Executes Insert Job request.
 */
public class JobsInsertRequest
    extends AbstractRequestWithRetry<Job>
{
    /**
     * These reason strings are compared case-insensitively with the server's error reasons. They
     * are the only reasons that allow a retry on a 400 or a 403.
     */
    private static final String ERROR_REASON_TABLE_UNAVAILABLE =
        "tableUnavailable";
    private static final String ERROR_REASON_RATE_LIMIT_EXCEEDED =
        "rateLimitExceeded";

    private String m_projectId;
    /**
     * The job must carry a non-null job reference. execute writes the generated job ID into that
     * reference, which changes the caller's Job object.
     */
    private Job m_jobToInsert;

    /**
     * Prefix to append to the generated job IDs.
     */
    private static final String SIMBA_JOB_PREFIX = "SimbaJDBC_Job_";

    /**
     * If a job has been inserted successfully, its value is not null.
     */
    private Job m_insertedJob;

    /**
     * Used for retrying job. Retry when the error proto is not null and its
     * reason is 'rateLimitExceeded' or 'tableUnavailable'.
     */
    private ErrorProto m_lastJobError = null;

    /**
     * True when the next insert attempt needs a newly generated job ID.
     */
    private boolean m_needsNewJobId = true;

    /**
     * Constructor for Job.Insert request.
     * 
     * @param logger
     *            Instance of Logger.
     * @param backoffTimeout
     *            Backoff timeout value.
     * @param bigquery
     *            Bigquery service instance.
     */
    public JobsInsertRequest(ILogger logger,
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
     * If the inserted job reports an error result, the error is remembered
     * for the retry decision and an exception carrying its message is thrown.
     * 
     * @return Job response received.
     */
    public Job execute() throws Exception
    {
        //Job has been inserted successfully, return it.
        if (null != m_insertedJob)
        {
            // Once a job is held here, later calls return it and do not insert again. The 409 path
            // in shouldRetry also fills this field, so the next attempt returns the existing job.
            return m_insertedJob;
        }

        //set the id for the job to be inserted
        if (m_needsNewJobId)
        {
            // The ID is regenerated only when flagged. If the insert call throws before a response
            // arrives, the flag stays false. The retry then resends the same ID, and a 409
            // conflict means a job with that ID already exists.
            getJobToInsert()
                .getJobReference()
                .setJobId(SIMBA_JOB_PREFIX + UUID.randomUUID());
            // The flag is cleared before the request is sent, so a thrown insert keeps the current
            // ID for the next attempt.
            m_needsNewJobId = false;
        }
        m_insertedJob =
            getBigQueryClient()
                .jobs()
                .insert(getProjectId(), getJobToInsert())
                .setProjectId(m_projectId)
                .execute();

        // A job returned with an error result counts as a failed attempt, not a success.
        if (null != m_insertedJob.getStatus().getErrorResult())
        {
            // Retry based on the error proto
            m_lastJobError = m_insertedJob.getStatus().getErrorResult();
            // Dropping the failed job and flagging a new ID makes the next attempt insert a fresh
            // job. Without this, the next attempt would return the failed one.
            m_insertedJob = null;
            m_needsNewJobId = true;
            // m_lastJobError stays set after this throw, and shouldRetry reads it.
            throw new Exception(m_lastJobError.getMessage());
        }

        return m_insertedJob;
    }

    /**
     * Checks the last exception and whether the retry should occur.
     * 
     * @param retryCount
     *            current retryCount
     * @return true if need to retry again: retry count is less than the max
     *         retry count, or m_lastJobError has error reason of
     *         ERROR_REASON_RATE_LIMIT_EXCEEDED or ERROR_REASON_TABLE_UNAVAILABLE.
     *         otherwise, based(true or false) on exception
     */
    protected boolean shouldRetry(int retryCount)
    {
        // Null means no rule below decided, and the decision is then left to super.shouldRetry.
        Boolean shouldRetry = null;

        // A max of 0 means no limit. This preset true holds unless a later branch assigns a value.
        // So the base decision is used only once the limit is reached and no rule matches.
        if (0 == getMaxRetries() || retryCount < getMaxRetries())
        {
            shouldRetry = true;
        }

        // m_lastJobError is assigned only in execute and is never reset here. After one of these
        // reasons occurs, every later check retries regardless of retry count.
        if ((null != m_lastJobError) &&
            (null != m_lastJobError.getReason()) &&
            (m_lastJobError.getReason().equalsIgnoreCase(
                ERROR_REASON_RATE_LIMIT_EXCEEDED) ||
                m_lastJobError.getReason().equalsIgnoreCase(
                    ERROR_REASON_TABLE_UNAVAILABLE)))
        {
            /*
             * Retry job if the job has not started.
             */
            shouldRetry = true;
        }
        else
        {
            /*
             * call super shouldRetry() only when other more specific conditions
             * are not found.
             */
            if ((null != getLastError()) &&
                (getLastError() instanceof GoogleJsonResponseException))
            {
                GoogleJsonResponseException jsonException =
                    (GoogleJsonResponseException) getLastError();
                // Without details there is no code to classify, so retrying stops.
                if (null == jsonException.getDetails())
                {
                    shouldRetry = false;
                }
                else
                {
                    int errorCode = jsonException.getDetails().getCode();

                    /*
                     * For 409 error, do a jobs.get request to get the job
                     * information. For 500s and 417 error, retry directly.
                     * 
                     * 409 error means a conflict in the current state of the
                     * resource.
                     * 
                     * According to HTTP specs, when a client sends a request to
                     * the server with an 'Expect' field in the header and the
                     * server does not agree with any value, a 417 error would
                     * be returned.
                     * 
                     * For 403 'rateLimitExceeded' and 400 'tableUnavailable'
                     * error, we should keep retrying.
                     */
                    if (409 == errorCode)
                    {
                        // A 409 on a resent ID means the job may already exist. Caching it in
                        // m_insertedJob lets the next execute return it without inserting again.
                        try
                        {
                            //Fetch the existing job to get the job information.
                            m_insertedJob =
                                new JobsGetRequest(
                                    getLogger(),
                                    getBackoffTimeout(),
                                    getBigQueryClient())
                                    .setProjectId(getProjectId())
                                    .setJobId(
                                        getJobToInsert().getJobReference()
                                            .getJobId())
                                    .execute();
                            shouldRetry = true;
                        }
                        catch (Exception ex)
                        {
                            /*
                             * Stop retrying if the cause is not a
                             * GoogleJsonResponseException, has no details, or
                             * is a 404 'non-existence' error for Jobs.get.
                             */
                            if (ex.getCause() instanceof GoogleJsonResponseException)
                            {
                                GoogleJsonResponseException jsonException2 =
                                    (GoogleJsonResponseException) ex.getCause();
                                if (null == jsonException2.getDetails())
                                {
                                    // The Jobs.get failure replaces the last error before retrying
                                    // stops.
                                    setLastError(ex);
                                    shouldRetry = false;
                                }
                                else
                                {
                                    int errorCode2 =
                                        jsonException2.getDetails().getCode();
                                    // A 404 means no job with that ID exists, so retrying stops.
                                    // Other codes leave the value from the retry-count check, or
                                    // null for the base decision.
                                    if (404 == errorCode2)
                                    {
                                        shouldRetry = false;
                                    }
                                }
                            }
                            else
                            {
                                shouldRetry = false;
                            }
                        }
                    }
                    else if ((417 == errorCode) ||
                        ((500 <= errorCode) && (599 >= errorCode)))
                    {
                        // 417 and any 5xx are retried even after the retry limit is reached.
                        shouldRetry = true;
                    }
                    else if (400 == errorCode)
                    {
                        /*
                         * Only retry for ERROR_REASON_TABLE_UNAVAILABLE.
                         */
                        shouldRetry = containsErrorReasonOnly(jsonException,
                            ERROR_REASON_TABLE_UNAVAILABLE);
                    }
                    else if (403 == errorCode)
                    {
                        /*
                         * Only retry for ERROR_REASON_RATE_LIMIT_EXCEEDED.
                         */
                        shouldRetry = containsErrorReasonOnly(jsonException,
                            ERROR_REASON_RATE_LIMIT_EXCEEDED);
                    }
                }
            }
        }

        // Example: with a max of 3, retryCount 1 and a 401 give true from the count check. With
        // retryCount 3 and a 401, the base decision is used.
        return (null == shouldRetry) ?
            super.shouldRetry(retryCount) :
            shouldRetry;
    }

    /**
     * Handle any exceptions for insert job.
     * 
     * @param Exception
     *            exception that is thrown by execute method
     */
    public void throwException(Exception jsonException) throws ErrorException
    {
        // Only the message is carried over. The original exception is not attached as a cause.
        throw new JobExecutionErrorException(jsonException.getMessage());
    }

    /**
     * @return True if the error contains and contains ONLY the given error
     *         string in its reason error field.
     */
    private boolean containsErrorReasonOnly(GoogleJsonResponseException e,
        String errorReason)
    {
        LogUtilities.logFunctionEntrance(
            getLogger(),
            e,
            errorReason);

        // Returns false when there are no details or no error list. Entries with a null reason are
        // skipped, so an empty list, or one with only null reasons, gives true. [tableUnavailable,
        // null] gives true, and [tableUnavailable, invalid] gives false.
        if (null != e.getDetails() && (null != e.getDetails().getErrors()))
        {
            for (GoogleJsonError.ErrorInfo errorInfo : e.getDetails().getErrors())
            {
                if ((null != errorInfo.getReason()) &&
                    (!errorInfo.getReason().equalsIgnoreCase(errorReason)))
                {
                    return false;
                }
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Gets the project ID for the insert job.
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
    public JobsInsertRequest setProjectId(String projectId)
    {
        this.m_projectId = projectId;
        return this;
    }

    /**
     * Gets the job that will be insert into BigQuery.
     * 
     * @return the insertJob.
     */
    public Job getJobToInsert()
    {
        return m_jobToInsert;
    }

    /**
     * Sets the job that will be inserted into BigQuery.
     * 
     * @param jobToInsert
     *            the new jobToInsert.
     * @return this.
     */
    public JobsInsertRequest setJobToInsert(Job jobToInsert)
    {
        this.m_jobToInsert = jobToInsert;
        return this;
    }
}
