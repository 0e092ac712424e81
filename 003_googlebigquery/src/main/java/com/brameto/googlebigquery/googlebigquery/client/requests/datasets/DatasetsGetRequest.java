package com.brameto.googlebigquery.googlebigquery.client.requests.datasets;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.Dataset;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.DatasetOperationsErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Represents a datasets.get request.
 */
public class DatasetsGetRequest extends AbstractRequestWithRetry<Dataset> {

  /**
   * The project ID.
   */
  private String projectId;

  /**
   * The dataset ID.
   */
  private String datasetId;

  /**
   * The constructor.
   *
   * @param in_logger         The logger.
   * @param in_backoffTimeout The backoff wait timeout.
   * @param in_bigQueryClient The native Bigquery client.
   */
  public DatasetsGetRequest(ILogger in_logger,
                            long in_backoffTimeout,
                            Bigquery in_bigQueryClient) {
    super(in_logger, in_backoffTimeout, in_bigQueryClient);
  }

  /**
   * Executes the datasets.get request.
   *
   * @return The dataset resource.
   *
   * @throws Exception If any error occurs during the request.
   */
  @Override
  public Dataset execute() throws Exception {
    // Neither ID is checked here. Set both through the chained setters before execute is called,
    // because they go straight into the datasets.get call.
    Dataset dataset =
      getBigQueryClient().datasets().get(getProjectId(), getDatasetId()).execute();

    // This line is reached only after the call returns. A failed request therefore logs nothing
    // here, and its exception leaves this method unchanged.
    LogUtilities.logDebug(
      String.format("executed request datasets.get for project %s and dataset %s.",
                    getProjectId(),
                    getDatasetId()),
      getLogger());

    return dataset;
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
    // Every failure is wrapped in the same dataset-operations exception type, whatever its cause.
    // Callers cannot tell a missing dataset from other errors by exception type alone.
    throw new DatasetOperationsErrorException(in_exception);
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
  public DatasetsGetRequest setProjectId(String in_projectId) {
    // Returns this so the project and dataset setters can be chained on one request object.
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
  public DatasetsGetRequest setDatasetId(String in_datasetId) {
    datasetId = in_datasetId;
    return this;
  }
}
