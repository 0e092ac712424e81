package com.brameto.googlebigquery.googlebigquery.client.requests.jobs;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.QueryRequest;
import com.google.api.services.bigquery.model.QueryResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.JobExecutionErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.net.SocketTimeoutException;

/**
 * Represents a jobs.query request.
 * This request retrieves query results from the service.
 */
public class JobsQueryRequest extends AbstractRequestWithRetry<QueryResponse> {

  /**
   * The project ID.
   */
  private String projectId;

  /**
   * The query request.
   */
  private QueryRequest job;

  /**
   * Headers for the request.
   */
  private HttpHeaders headers = null;

  /**
   * The constructor.
   *
   * @param in_logger         The logger.
   * @param in_backoffTimeout The backoff wait timeout.
   * @param in_bigQueryClient The native Bigquery client.
   */
  public JobsQueryRequest(ILogger in_logger,
                          long in_backoffTimeout,
                          Bigquery in_bigQueryClient) {
    super(in_logger, in_backoffTimeout, in_bigQueryClient);
  }

  /**
   * Executes the jobs.query request.
   *
   * @return The query response.
   *
   * @throws Exception If any error occurs during the request.
   */
  @Override
  public QueryResponse execute() throws Exception {
    // Might throw exception just let it caught on the outside level.
    Bigquery.Jobs.Query query =
      getBigQueryClient().jobs().query(getProjectId(), getJob());
    // headers stays null until setHeaders is first called. Only then are extra headers added to
    // the outgoing request.
    if (headers != null) {
      // Copies every header set so far onto the query's own request headers before the request is
      // sent.
      query.getRequestHeaders().putAll(headers);
    }
    QueryResponse response = query.execute();

    // Without a job ID, the query ID is read from the raw response fields.
    if (response.getJobReference() != null && response.getJobReference().getJobId() != null) {
      LogUtilities.logInfo(
        String.format(
          "executed request jobs.query. id:%s, queryId:%s, jobComplete:%s .",
          response.getJobReference().getJobId(),
          response.getQueryId(),
          response.getJobComplete()),
        getLogger());
    } else if (response.getJobComplete()) {
      LogUtilities.logInfo("No Job Id. Low latency was used.", getLogger());
      // With no job reference, the query ID is read by its raw key from the response map. The cast
      // below expects the value to be a String.
      Object queryId = response.get("queryId");
      if (queryId != null) {
        LogUtilities.logInfo(String.format("Query ID:%s", (String) queryId), getLogger());
      }
    }

    return response;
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
    // The message is passed through parseErrorMessage, and the original exception is still handed
    // to the wrapper.
    throw new JobExecutionErrorException(
      parseErrorMessage(in_exception.getMessage()),
      in_exception);
  }

  /**
   * Tells whether to retry this request or not.<br>
   * Don't retry if an invalid query was submitted.
   * This should be the case if there's a "400" error code in the
   * #GoogleJsonResponseException. If not, fall back on the parent's retry logic
   * to decide.
   *
   * @param in_attempt The attempt.
   *
   * @return Whether to retry.
   */
  @Override
  protected boolean shouldRetry(int in_attempt) {
    // As with jobs.insert, a socket timeout, direct or as the cause, ends retrying regardless of
    // the attempt count.
    if (null != getLastError() && getLastError() instanceof SocketTimeoutException ||
      null != getLastError() && null != getLastError().getCause() &&
      getLastError().getCause() instanceof SocketTimeoutException) {
      return false;
    }

    if (null != getLastError() &&
      getLastError() instanceof GoogleJsonResponseException) {
      GoogleJsonResponseException lastError =
        (GoogleJsonResponseException) getLastError();
      // A 400 means the query itself was rejected, so repeating it cannot succeed. Other codes,
      // and errors without details, go to the parent.
      if (null != lastError.getDetails() &&
        400 == lastError.getDetails().getCode()) {
        return false;
      }
    }

    return super.shouldRetry(in_attempt);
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
  public JobsQueryRequest setProjectId(String in_projectId) {
    projectId = in_projectId;
    return this;
  }

  /**
   * Gets the query request.
   *
   * @return The query request.
   */
  public QueryRequest getJob() {
    return job;
  }

  /**
   * Sets the query request.
   *
   * @param in_job The query request.
   *
   * @return The request instance itself.
   */
  public JobsQueryRequest setJob(QueryRequest in_job) {
    // The QueryRequest is stored by reference. Edits made before execute are what get sent.
    job = in_job;
    return this;
  }

  /**
   * Sets a request header.
   *
   * @param in_name The header name.
   * @param in_value The header value.
   *
   * @return The request instance itself.
   */
  public JobsQueryRequest setHeaders(String in_name, Object in_value) {
    if (headers == null) {
      headers = new HttpHeaders();
    }
    // Setting the same name again replaces its earlier value. Different names accumulate on the
    // same HttpHeaders object.
    headers.set(in_name, in_value);
    return this;
  }
}
