package com.brameto.googlebigquery.googlebigquery.client.requests.datasets;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.Dataset;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.DatasetOperationsErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Represents a datasets.insert request.<br>
 */
public class DatasetsInsertRequest extends AbstractRequestWithRetry<Dataset> {

  /**
   * The project ID.
   */
  private String projectId;

  /**
   * The dataset resource to insert.
   */
  Dataset dataset;

  /**
   * The constructor.
   *
   * @param in_logger         The logger.
   * @param in_backoffTimeout The backoff wait timeout.
   * @param in_bigQueryClient The native Bigquery client.
   */
  public DatasetsInsertRequest(ILogger in_logger,
                               long in_backoffTimeout,
                               Bigquery in_bigQueryClient) {
    super(in_logger, in_backoffTimeout, in_bigQueryClient);
  }

  /**
   * Executes the datasets.insert request.
   *
   * @return The dataset resource.
   *
   * @throws Exception If any error occurs during the request.
   */
  @Override
  public Dataset execute() throws Exception {
    // Returns the newly added dataset resource.
    return getBigQueryClient().datasets().insert(projectId, dataset).execute();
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
    // Insert failures are wrapped in the same exception type as the get and list failures. The
    // type alone does not say which dataset operation failed.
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
  public DatasetsInsertRequest setProjectId(String in_projectId) {
    // execute reads the projectId field directly, not through this class's getter. A subclass
    // overriding getProjectId would not change the project that is sent.
    projectId = in_projectId;
    return this;
  }

  /**
   * Gets the dataset resource to insert.
   *
   * @return The dataset resource to insert.
   */
  public Dataset getDataset() {
    // Returns the same Dataset instance that was set, or null if setDataset was never called.
    return dataset;
  }

  /**
   * Sets the dataset resource to insert.
   *
   * @param in_dataset The dataset resource to insert.
   *
   * @return The request instance itself.
   */
  public DatasetsInsertRequest setDataset(Dataset in_dataset) {
    // Only the reference is stored, not a copy. Changes made to the Dataset after this call and
    // before execute are part of what gets inserted.
    dataset = in_dataset;
    return this;
  }
}
