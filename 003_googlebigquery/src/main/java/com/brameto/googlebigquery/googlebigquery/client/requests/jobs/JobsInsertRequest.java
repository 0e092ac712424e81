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

import java.net.SocketTimeoutException;
import java.util.List;

/**
 * Represents a jobs.insert request.<br>
 * This request executes a query job on Bigquery.
 * If the inserted job reports an error result, a JobExecutionErrorException
 * is thrown with the job's error message.
 */
public class JobsInsertRequest extends AbstractRequestWithRetry<Job> {

  /**
   * We should be retrying the request if we see this error from the Bigquery
   * API.
   */
  private static final String ERROR_REASON_RATE_LIMIT_EXCEEDED =
    "rateLimitExceeded";

  /**
   * We should be retrying the request if we see this error from the Bigquery
   * API.
   */
  private static final String ERROR_REASON_TABLE_UNAVAILABLE =
    "tableUnavailable";

  /**
   * The project ID.
   */
  private String projectId;

  /**
   * The job to insert.
   */
  private Job jobToInsert;

  /**
   * The inserted job resource.
   */
  private Job insertedJob;

  /**
   * If a job is retried, this contains the error from the last attempt.
   */
  private ErrorProto lastJobError = null;

  /**
   * The constructor.
   *
   * @param in_logger         The logger.
   * @param in_backoffTimeout The backoff wait timeout.
   * @param in_bigQueryClient The native Bigquery client.
   */
  public JobsInsertRequest(ILogger in_logger,
                           long in_backoffTimeout,
                           Bigquery in_bigQueryClient) {
    super(in_logger, in_backoffTimeout, in_bigQueryClient);
  }

  /**
   * Executes the jobs.insert request.
   *
   * @return The job resource.
   *
   * @throws Exception If any error occurs during the request.
   */
  @Override
  public Job execute() throws Exception {
    // If an earlier attempt already inserted or located the job, return it
    // instead of making another request.
    if (null != insertedJob) {
      return insertedJob;
    }

    // insertedJob is assigned before the error check below. Any return from here on must go
    // through that check, or a failed job would be cached and returned by the early return above.
    insertedJob = getBigQueryClient().jobs().insert(getProjectId(),
                                                    getJobToInsert()).
      setProjectId(projectId).
      execute();

    // Only query jobs are expected here. The log reads the job reference, the query text and the
    // status of the returned job without null checks. A missing dryRun flag is logged as false.
    LogUtilities.logInfo(
      String.format(
        "executed request jobs.insert. id:%s, query:%s," +
        " dryRun:%s, status:%s ",
        insertedJob.getJobReference().getJobId(),
        insertedJob.getConfiguration().getQuery().getQuery(),
        getJobToInsert().getConfiguration().getDryRun() != null
          ? getJobToInsert().getConfiguration().getDryRun() : false,
        insertedJob.getStatus().getState()),
      getLogger());

    if (null != insertedJob.getStatus().getErrorResult()) {
      // Kept so shouldRetry can inspect the job's error reason. A rate-limit or table-unavailable
      // reason makes the insert retryable even though the HTTP call itself succeeded.
      lastJobError = insertedJob.getStatus().getErrorResult();
      // Cleared so that the next attempt submits the job again instead of returning this failed
      // job from the early return.
      insertedJob = null;

      // Report the job's error result.
      throw new JobExecutionErrorException(
        lastJobError.getMessage(),
        lastJobError.getMessage());
    }
    return insertedJob;
  }

  /**
   * Tells whether to retry this request or not.<br>
   * Request should be retried if the backend throws a 403 with a user rate
   * limit exceeded message, a tableUnavailable error, a 417 or other 5xx
   * errors. It should not be retried if the the query throws an error. All
   * other errors should fall back on this method in the parent to see if it's
   * retryable.
   *
   * @param in_attempt The attempt.
   *
   * @return Whether to retry.
   */
  @Override
  protected boolean shouldRetry(int in_attempt) {
    // Socket timeouts are never retried, whether thrown directly or as the cause. && binds tighter
    // than ||, so each side is its own null-checked test. This runs before the limit check, so it
    // also stops unlimited retries.
    if (null != getLastError() && getLastError() instanceof SocketTimeoutException ||
      null != getLastError() && null != getLastError().getCause() &&
      getLastError().getCause() instanceof SocketTimeoutException) {
      return false;
    }

    // If the max retry has not been set to "UNLIMITED" and the current attempt
    // is greater than the max retry limit, then no retry.
    if (0 != getMaxRetries() && getMaxRetries() < in_attempt) {
      // 0 means unlimited. With a maximum of 3, attempt 4 stops here.
      return false;
    }

    // False means no retry. True or null means the decision is left to the
    // parent's retry logic.
    Boolean retry;

    // The job's own error reason is checked before the HTTP error and takes precedence over it.
    // The reason is matched case-insensitively.
    if (null != lastJobError && null != lastJobError.getReason() &&
      (lastJobError.getReason().
        equalsIgnoreCase(ERROR_REASON_RATE_LIMIT_EXCEEDED) ||
      lastJobError.getReason().
        equalsIgnoreCase(ERROR_REASON_TABLE_UNAVAILABLE))) {
      // Rate limit and table unavailable should be retried
      retry = true;
    } else if (null != getLastError() &&
      getLastError() instanceof GoogleJsonResponseException) {
      GoogleJsonResponseException lastError =
        (GoogleJsonResponseException) getLastError();
      // Starts undecided. Codes not matched below, such as 401, leave it null so the parent
      // decides.
      retry = null;

      if (null == lastError.getDetails()) {
        // We don't have an error code, so don't retry.
        retry = false;
      } else {
        int errorCode = lastError.getDetails().getCode();

        // A 409 means a job with the same job ID already exists. That job is fetched and stored in
        // insertedJob, so the retried execute returns it through the early return instead of
        // inserting again.
        if (409 == errorCode) {
          // When we get this, it means our insert job is a duplicate.
          // We try to get the job using a jobs.get request.
          try {
            // The job to insert must carry a job reference with a job ID, or the lookup cannot be
            // built.
            insertedJob = new JobsGetRequest(getLogger(),
                                             getBackoffTimeout(),
                                             getBigQueryClient()).
              setProjectId(getProjectId()).
              setJobId(getJobToInsert().getJobReference().getJobId()).
              execute();

            // We located the actual job, so run execute again to return it.
            return true;
          } catch (Exception rethrow) {
            // We couldn't get the job, check the exception.

            if (rethrow.getCause() instanceof GoogleJsonResponseException) {
              GoogleJsonResponseException rethrowJsonException =
                (GoogleJsonResponseException) rethrow.getCause();

              if (null == rethrowJsonException.getDetails()) {
                // Make the last error represent the jobs.get failure so that
                // it is the one reported.
                setLastError(rethrow);

                // The jobs.get failure, not the 409, becomes the error reported to the caller.
                retry = false;
              } else {
                // JSON API get error code.
                int jsonErrorCode = rethrowJsonException.getDetails().getCode();

                // The get job request returned a 404, don't retry.
                if (404 == jsonErrorCode) {
                  // Other jobs.get error codes leave retry null, so the parent decides.
                  retry = false;
                }
              }
            } else {
              // we couldn't get the job
              retry = false;
            }
          }
        } else if (417 == errorCode ||
          (errorCode >= 500 && errorCode <= 599)) {
          // Retry for 417 and 5xx errors
          retry = true;
        } else if (400 == errorCode) {
          // Retry only for table not available.
          retry = containsErrorReasonOnly(lastError,
                                          ERROR_REASON_TABLE_UNAVAILABLE);
        } else if (403 == errorCode) {
          // Retry if rate limit exceeded
          retry = containsErrorReasonOnly(lastError,
                                          ERROR_REASON_RATE_LIMIT_EXCEEDED);
        } /* 404 should not be retried */
        else if (404 == errorCode) {
          retry = false;
        }
      }
    } else {
      // This should be the case where the last error is not a Google JSON
      // error or there was no last error and last job error is also null.
      retry = null;
    }

    // Fall back on the super's retry logic instead if we didn't make up our
    // mind.
    if (null == retry || retry) {
      // Only false is final. Both true and undecided go through the parent, which can still
      // refuse, for example when the backoff timeout has run out.
      retry = super.shouldRetry(in_attempt);
    }

    return retry;
  }

  /**
   * Turns the given exception into an ErrorException for external
   * consumption.
   *
   * @param in_exception The original exception.
   *
   * @throws ErrorException The new ErrorException.
   */
  @Override
  public void throwException(Exception in_exception) throws ErrorException {
    throw new JobExecutionErrorException(in_exception);
  }

  /**
   * Tells whether the Google JSON error contains "errors" with the given
   * reason.
   *
   * @param in_error The Google JSON error.
   * @param in_reason The reason in question.
   *
   * @return True if yes, false otherwise.
   */
  private boolean containsErrorReasonOnly(GoogleJsonResponseException in_error,
                                          String in_reason) {
    LogUtilities.logFunctionEntrance(getLogger(), in_error, in_reason);

    if (null == in_error.getDetails() || null == in_error.getDetails().getErrors()) {
      // With no details or no error list there is no reason to match, so the answer is false and
      // the request is not retried on that reason.
      return false;
    }

    // The cast is unchecked. True is returned as soon as any entry carries the reason, whatever
    // the other entries say.
    for (GoogleJsonError.ErrorInfo error : (List<GoogleJsonError.ErrorInfo>) in_error.getDetails().getErrors()) {
      if (null != error.getReason() &&
        error.getReason().equalsIgnoreCase(in_reason)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Gets the project ID.
   *
   * @return The project ID.
   */
  public String getProjectId() {
    return projectId;
  }

  /**
   * Sets the project ID.
   *
   * @param in_projectId The project ID.
   *
   * @return The request instance itself.
   */
  public JobsInsertRequest setProjectId(String in_projectId) {
    projectId = in_projectId;
    return this;
  }

  /**
   * Gets the job to insert.
   *
   * @return The job to insert.
   */
  public Job getJobToInsert() {
    return jobToInsert;
  }

  /**
   * Sets the job to insert.
   *
   * @param in_jobToInsert The job to insert.
   *
   * @return The request instance itself.
   */
  public JobsInsertRequest setJobToInsert(Job in_jobToInsert) {
    jobToInsert = in_jobToInsert;
    return this;
  }
}
