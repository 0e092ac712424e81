package com.brameto.googlebigquery.googlebigquery.client.requests.routines;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.Routine;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.FunctionOperationsErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Represents a routines.get request.
 */
public class RoutinesGetRequest extends AbstractRequestWithRetry<Routine> {

  /**
   * The project ID.
   */
  private String projectId;

  /**
   * The dataset ID.
   */
  private String datasetId;

  /**
   * The routine ID.
   */
  private String routineId;

  /**
   * The constructor.
   *
   * @param in_logger         The logger.
   * @param in_backoffTimeout The backoff wait timeout.
   * @param in_bigQueryClient The native Bigquery client.
   */
  public RoutinesGetRequest(ILogger in_logger,
                            long in_backoffTimeout,
                            Bigquery in_bigQueryClient) {
    super(in_logger, in_backoffTimeout, in_bigQueryClient);
  }

  /**
   * Executes the routines.get request.
   *
   * @return The routine resource.
   *
   * @throws Exception If any error occurs during the request.
   */
  @Override
  public Routine execute() throws Exception {
    // The IDs are passed to the client as set; nothing in this class checks them for null or blank
    // values.
    Routine routine =
      getBigQueryClient().routines().get(getProjectId(), getDatasetId(), getRoutineId()).execute();

    // This runs only after the call returns, so a failed request leaves no debug line from this
    // method.
    LogUtilities.logDebug(
      String.format("executed request routines.get for project %s, dataset %s and routine %s.",
                    getProjectId(),
                    getDatasetId(),
                    getRoutineId()),
      getLogger());

    return routine;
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
    // Routine lookups report failures as FunctionOperationsErrorException with the original
    // exception passed in, and log nothing of their own.
    throw new FunctionOperationsErrorException(in_exception);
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
  public RoutinesGetRequest setProjectId(String in_projectId) {
    projectId = in_projectId;
    // Returning this lets setProjectId, setDatasetId and setRoutineId be chained before the
    // request runs.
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
  public RoutinesGetRequest setDatasetId(String in_datasetId) {
    datasetId = in_datasetId;
    return this;
  }

  /**
   * Gets the routine ID.
   *
   * @return The routine ID.
   */
  public String getRoutineId() {
    return routineId;
  }

  /**
   * Sets the routine ID.
   *
   * @param in_routineId The routine ID.
   *
   * @return The request instance itself.
   */
  public RoutinesGetRequest setRoutineId(String in_routineId) {
    routineId = in_routineId;
    return this;
  }
}
