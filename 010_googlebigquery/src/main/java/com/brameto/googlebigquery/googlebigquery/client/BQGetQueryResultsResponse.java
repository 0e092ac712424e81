package com.brameto.googlebigquery.googlebigquery.client;

import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobList;
import com.google.api.services.bigquery.model.JobReference;
import com.google.api.services.bigquery.model.TableRow;
import com.google.api.services.bigquery.model.TableSchema;

import java.math.BigInteger;
import java.util.List;

/**
 * Wrapper implementation for GetQueryResultsResponse for Google BigQuery
 *
 */
public class BQGetQueryResultsResponse implements IBQResponse {
  /**
   * Details of the Job which was executed.
   */
  private final Job m_executedJob;

  /**
   * Different job objects which were created after executing a script. May be null when no child jobs were given.
   */
  private List<JobList.Jobs> m_childJobs;

  /**
   * An object from Google BigQuery service to wrap the results of a query.
   */
  private final GetQueryResultsResponse m_queryResultsResponse;

  /**
   * Instantiate a BQGetQueryResultsResponse with the given GetQueryResultsResponse and no child jobs
   *
   * @param queryResultsResponse
   *          The query results to use.
   */
  public BQGetQueryResultsResponse(GetQueryResultsResponse queryResultsResponse) {
    // Passing null child jobs makes hasChildJobs return false and getNumChildJobs return zero.
    this(null, queryResultsResponse, null);
  }

  /**
   * Instantiate a BQGetQueryResultsResponse with the given executed job and query results.
   *
   * @param executedJob
   *          The executed job to use.
   * @param queryResultsResponse
   *          The query results to use.
   */
  public BQGetQueryResultsResponse(Job executedJob, GetQueryResultsResponse queryResultsResponse) {
    // m_childJobs is left null here, so a response built this way reports no child jobs.
    m_executedJob = executedJob;
    m_queryResultsResponse = queryResultsResponse;
  }

  /**
   * Instantiate a BQGetQueryResultsResponse with the given executed job, query results, and child jobs.
   *
   * @param executedJob
   *          The executed job to use.
   * @param queryResultsResponse
   *          The query results to use.
   * @param childJobs
   *          The child jobs to use.
   */
  public BQGetQueryResultsResponse(Job executedJob, GetQueryResultsResponse queryResultsResponse, List<JobList.Jobs> childJobs) {
    m_executedJob = executedJob;
    m_queryResultsResponse = queryResultsResponse;
    m_childJobs = childJobs;
  }

  @Override
  public Job getExecutedJob() {
    return m_executedJob;
  }

  /**
   * @return to get child jobs of passed job script
   */
  public List<JobList.Jobs> getChildJobs() {
    return m_childJobs;
  }

  @Override
  public JobReference getJobReference() {
    // Every delegating getter reads m_queryResultsResponse, so it must not be null or the first
    // call throws NullPointerException.
    return m_queryResultsResponse.getJobReference();
  }

  /**
   * @return to get the number of child jobs
   */
  public long getNumChildJobs() {
    // A null list counts as zero, and so does a non-null empty list.
    return m_childJobs != null ? m_childJobs.size() : 0;
  }

  @Override
  public Long getNumDmlAffectedRows() {
    return m_queryResultsResponse.getNumDmlAffectedRows();
  }

  @Override
  public String getPageToken() {
    return m_queryResultsResponse.getPageToken();
  }

  @Override
  public List<TableRow> getRows() {
    return m_queryResultsResponse.getRows();
  }

  @Override
  public TableSchema getSchema() {
    return m_queryResultsResponse.getSchema();
  }

  @Override
  public java.math.BigInteger getTotalRows() {
    return m_queryResultsResponse.getTotalRows();
  }

  @Override
  public boolean hasChildJobs() {
    // True for any non-null list, even an empty one, so this can be true while getNumChildJobs
    // returns zero.
    return m_childJobs != null;
  }
}
