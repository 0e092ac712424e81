package com.brameto.googlebigquery.googlebigquery.client.requests.tables;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.Table;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.TableOperationsErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Represents a tables.get request.
 */
public class TablesGetRequest extends AbstractRequestWithRetry<Table> {

  /**
   * The project ID.
   */
  private String projectId;

  /**
   * The dataset ID.
   */
  private String datasetId;

  /**
   * The table ID.
   */
  private String tableId;

  /**
   * Whether a failed request is logged as an error, defaults to true. Callers
   * that expect the table may be missing turn it off.
   */
  private boolean logError = true;

  /**
   * The constructor.
   *
   * @param in_logger         The logger.
   * @param in_backoffTimeout The backoff wait timeout.
   * @param in_bigQueryClient The native Bigquery client.
   */
  public TablesGetRequest(ILogger in_logger,
                          long in_backoffTimeout,
                          Bigquery in_bigQueryClient) {
    super(in_logger, in_backoffTimeout, in_bigQueryClient);
  }

  /**
   * Executes the tables.get request.
   *
   * @return The table resource.
   *
   * @throws Exception If any error occurs during the request.
   */
  @Override
  public Table execute() throws Exception {
    // The IDs are passed to the client as set and are not checked here.
    Table table =
      getBigQueryClient().tables().get(getProjectId(), getDatasetId(), getTableId()).execute();

    // This runs only after success. A failed lookup is logged only by throwException, as an error
    // or as a debug line.
    LogUtilities.logDebug(
      String.format("executed request tables.get for project %s, dataset %s and table %s.",
                    getProjectId(),
                    getDatasetId(),
                    getTableId()),
      getLogger());

    return table;
  }

  /**
   * Turns the given exception into an ErrorException for external
   * consumption. The original exception is kept as the cause, so that callers
   * can recognize a missing table (404). It is logged as an error unless
   * error logging was turned off, in which case it is logged for debugging only.
   *
   * @param in_exception The original exception.
   *
   * @throws ErrorException The new ErrorException.
   */
  @Override
  public void throwException(Exception in_exception) throws ErrorException {
    // The log entry is written before the throw, so every failure handled here is logged once
    // whatever the caller does next.
    if (isLogError()) {
      LogUtilities.logError(in_exception, getLogger());
    } else {
      // Only the message is logged, at debug level, because callers that turned error logging off
      // expect the table may be missing.
      LogUtilities.logDebug(
        String.format("request tables.get for project %s, dataset %s and table %s failed: %s",
                      getProjectId(),
                      getDatasetId(),
                      getTableId(),
                      in_exception.getMessage()),
        getLogger());
    }
    // The original exception stays the cause, which is what lets callers recognize a 404 for a
    // missing table.
    throw new TableOperationsErrorException(in_exception);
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
  public TablesGetRequest setProjectId(String in_projectId) {
    projectId = in_projectId;
    return this;
  }

  /**
   * Gets the dataset ID.
   *
   * @return The dataset ID.
   */
  public String getDatasetId() {
    return datasetId;
  }

  /**
   * Sets the dataset ID.
   *
   * @param in_datasetId The dataset ID.
   *
   * @return The request instance itself.
   */
  public TablesGetRequest setDatasetId(String in_datasetId) {
    datasetId = in_datasetId;
    return this;
  }

  /**
   * Gets the table ID.
   *
   * @return The table ID.
   */
  public String getTableId() {
    return tableId;
  }

  /**
   * Sets the table ID.
   *
   * @param in_tableId The table ID.
   *
   * @return The request instance itself.
   */
  public TablesGetRequest setTableId(String in_tableId) {
    tableId = in_tableId;
    return this;
  }

  /**
   * Gets whether a failed request is logged as an error.
   *
   * @return True if a failure is logged as an error.
   */
  public boolean isLogError() {
    return logError;
  }

  /**
   * Sets whether a failed request is logged as an error. Turn it off where a
   * missing table is expected.
   *
   * @param in_logError True to log a failure as an error.
   *
   * @return The request instance itself.
   */
  public TablesGetRequest setLogError(boolean in_logError) {
    // This only changes how throwException logs. The exception is thrown either way.
    logError = in_logError;
    return this;
  }
}
