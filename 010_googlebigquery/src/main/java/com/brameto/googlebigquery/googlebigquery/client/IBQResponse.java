package com.brameto.googlebigquery.googlebigquery.client;

import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobReference;
import com.google.api.services.bigquery.model.TableRow;
import com.google.api.services.bigquery.model.TableSchema;

import java.math.BigInteger;
import java.util.List;

/**
 * A container for the response objects provided by the Google BigQuery service.
 */
public interface IBQResponse {
  /**
   * Return the Job object which was executed in order to create the request.
   *
   * @return The executed Job object.
   */
  public Job getExecutedJob();

  /**
   * Returns the job reference associated with the request.
   *
   * @return The request job reference.
   */
  public JobReference getJobReference();

  /**
   * Returns information about the number DML affected rows.
   *
   * @return Number of DML affected rows.
   */
  public Long getNumDmlAffectedRows();

  /**
   * Returns the page token of the request.
   *
   * @return The request page token.
   */
  public String getPageToken();

  /**
   * Returns the data rows for the request.
   *
   * @return The request data rows.
   */
  public List<TableRow> getRows();

  /**
   * Returns the schema of the request.
   *
   * @return The request schema.
   */
  public TableSchema getSchema();

  /**
   * Returns the total number of data rows for the request.
   *
   * @return The total number of data rows.
   */
  public java.math.BigInteger getTotalRows();

  /**
   * Returns whether or not the request has children jobs.
   *
   * @return Whether the request has children jobs.
   */
  public boolean hasChildJobs();
}
