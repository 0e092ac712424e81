package com.brameto.googlebigquery.googlebigquery.client;

import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobReference;
import com.google.api.services.bigquery.model.QueryResponse;
import com.google.api.services.bigquery.model.TableRow;
import com.google.api.services.bigquery.model.TableSchema;

import java.math.BigInteger;
import java.util.List;

/**
 * Wrapper implementation for QueryResponse for Google BigQuery
 *
 */
public class BQQueryResponse implements IBQResponse {
  /**
   * An object from Google BigQuery service to wrap the results of a query.
   */
  private QueryResponse m_queryResponse;

  /**
   * Instantiate a BQQueryResponse with the given QueryResponse.
   *
   * @param queryResponse
   *          The query response to use.
   */
  public BQQueryResponse(QueryResponse queryResponse) {
    // Stored as given. Every getter except getExecutedJob and hasChildJobs reads it, so it must
    // not be null.
    m_queryResponse = queryResponse;
  }

  /**
   * Callers must be ready for null here, unlike a BQGetQueryResultsResponse built with an executed
   * job.
   */
  @Override
  public Job getExecutedJob() {
    // This information is not available in QueryResponse.
    // Only return null.
    return null;
  }

  @Override
  public JobReference getJobReference() {
    return m_queryResponse.getJobReference();
  }

  @Override
  public Long getNumDmlAffectedRows() {
    return m_queryResponse.getNumDmlAffectedRows();
  }

  @Override
  public String getPageToken() {
    return m_queryResponse.getPageToken();
  }

  @Override
  public List<TableRow> getRows() {
    return m_queryResponse.getRows();
  }

  @Override
  public TableSchema getSchema() {
    return m_queryResponse.getSchema();
  }

  @Override
  public java.math.BigInteger getTotalRows() {
    return m_queryResponse.getTotalRows();
  }

  /**
   * Always false, so callers never look for child jobs on a direct query response.
   */
  @Override
  public boolean hasChildJobs() {
    // This information is not available in QueryResponse.
    // Only return false.
    return false;
  }
}
