package com.brameto.googlebigquery.googlebigquery.client.requests.datasets;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.DatasetList;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.DatasetOperationsErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Represents a datasets.list request.
 */
public class DatasetsListRequest extends AbstractRequestWithRetry<DatasetList> {

  /**
   * The maximum number of results to be returned per request.
   */
  private static final long DATASETSLIST_MAXRESULTS = 1000L;

  /**
   * The number of datasets to be returned per request. The
   * datasets.list::maxResults query parameter will be set to this value.
   * Default is 1000.
   *
   * Capped at 1000.
   */
  private long maxResults = DATASETSLIST_MAXRESULTS;

  /**
   * The page token for datasets.list pagination, defaults to null.
   */
  private String pageToken;

  /**
   * The project ID.
   */
  private String projectId;

  /**
   * The constructor.
   *
   * @param in_logger         The logger.
   * @param in_backoffTimeout The backoff wait timeout.
   * @param in_bigQueryClient The native Bigquery client.
   */
  public DatasetsListRequest(ILogger in_logger,
                             long in_backoffTimeout,
                             Bigquery in_bigQueryClient) {
    super(in_logger, in_backoffTimeout, in_bigQueryClient);
  }

  /**
   * Executes the datasets.list request.
   *
   * @return The datasetList resource.
   *
   * @throws Exception If any error occurs during the request.
   */
  @Override
  public DatasetList execute() throws Exception {
    // With no page token set (the default), the first page is requested. To walk all pages, feed
    // getNextPageToken from each response back through setPageToken until it comes back null.
    DatasetList datasetList =
      getBigQueryClient().datasets().list(getProjectId()).
        setMaxResults(getMaxResults()).
        setPageToken(getPageToken()).
        execute();

    // getDatasets() can be null, for example when the page holds no datasets. The logged count
    // then shows 0 instead of throwing.
    LogUtilities.logDebug(
      String.format(
        "executed request datasets.list for project %s." +
        " total datasets:%d, next page token:%s",

        getProjectId(),
        datasetList.getDatasets() == null ? 0 : datasetList.getDatasets().size(),
        datasetList.getNextPageToken()),

      getLogger());

    return datasetList;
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
    // The original exception is passed into the wrapper so its cause reaches the caller.
    throw new DatasetOperationsErrorException(in_exception);
  }

  /**
   * Gets the page token.
   *
   * @return The page token.
   */
  public String getPageToken() {
    return pageToken;
  }

  /**
   * Sets the page token.
   *
   * @param in_pageToken The page token.
   *
   * @return The request instance itself.
   */
  public DatasetsListRequest setPageToken(String in_pageToken) {
    // One instance can be reused across pages by resetting only the token. The project ID and
    // maxResults stay as they were set.
    pageToken = in_pageToken;
    return this;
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
  public DatasetsListRequest setProjectId(String in_projectId) {
    projectId = in_projectId;
    return this;
  }

  /**
   * Gets the number "max results" setting.
   *
   * @return The number "max results" setting.
   */
  public long getMaxResults() {
    return maxResults;
  }

  /**
   * Sets the number "max results" setting. If the number provided is greater
   * then the max allowed value of 1000, then the max allowed value will be used
   * as the number "max results" setting.
   *
   * @param in_maxResults The number "max results" setting.
   *
   * @return The request instance itself.
   */
  public DatasetsListRequest setMaxResults(long in_maxResults) {
    // Only the upper end is capped. setMaxResults(5000) stores 1000 and setMaxResults(250) stores
    // 250. Zero and negative values pass through unchanged and are sent as maxResults.
    maxResults = Math.min(in_maxResults, DATASETSLIST_MAXRESULTS);
    return this;
  }
}
