package com.brameto.googlebigquery.googlebigquery.client.requests.tables;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.TableList;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.TableOperationsErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Represents a tables.list request.
 */
public class TablesListRequest extends AbstractRequestWithRetry<TableList> {

  /**
   * The maximum number of results to be returned per request.
   */
  private static final long TABLESLIST_MAXRESULTS = 1000L;

  /**
   * The number of tables to be returned per request. The
   * tables.list::maxResults query parameter will be set to this value.
   * Default is 1000.
   *
   * Capped at 1000.
   */
  private long maxResults = TABLESLIST_MAXRESULTS;

  /**
   * The page token for tables.list pagination, defaults to null.
   */
  private String pageToken;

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
  public TablesListRequest(ILogger in_logger,
                           long in_backoffTimeout,
                           Bigquery in_bigQueryClient) {
    super(in_logger, in_backoffTimeout, in_bigQueryClient);
  }

  /**
   * Executes the tables.list request.
   *
   * @return The tableList resource.
   *
   * @throws Exception If any error occurs during the request.
   */
  @Override
  public TableList execute() throws Exception {
    // Callers start the pagination with an empty token, which means no token.
    String token = (null == getPageToken() || getPageToken().isEmpty()) ? null : getPageToken();

    // maxResults is always at most 1000 here, because the default and setMaxResults both keep it
    // there. An empty token has already become null.
    TableList tableList =
      getBigQueryClient().tables().list(getProjectId(), getDatasetId()).
        setMaxResults(getMaxResults()).
        setPageToken(token).
        execute();

    // A page without a table list is counted as 0 rather than failing on null.
    LogUtilities.logDebug(
      String.format(
        "executed request tables.list for project %s and dataset %s." +
        " total tables:%d, next page token:%s",

        getProjectId(),
        getDatasetId(),
        tableList.getTables() == null ? 0 : tableList.getTables().size(),
        tableList.getNextPageToken()),

      getLogger());

    return tableList;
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
    // Failures are wrapped in TableOperationsErrorException with the original exception passed in.
    // Unlike tables.get, nothing is logged here.
    throw new TableOperationsErrorException(in_exception);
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
  public TablesListRequest setPageToken(String in_pageToken) {
    // The token is stored as given. An empty one becomes "no token" only in execute, so callers
    // may pass "" for the first page.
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
  public TablesListRequest setProjectId(String in_projectId) {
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
  public TablesListRequest setDatasetId(String in_datasetId) {
    datasetId = in_datasetId;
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
  public TablesListRequest setMaxResults(long in_maxResults) {
    // Only values above 1000 are changed: 5000 becomes 1000 and 200 stays 200. Zero and negative
    // values pass through unchanged.
    maxResults = Math.min(in_maxResults, TABLESLIST_MAXRESULTS);
    return this;
  }
}
