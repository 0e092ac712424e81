package com.brameto.googlebigquery.googlebigquery.client.requests.routines;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.ListRoutinesResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.FunctionOperationsErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Represents a routines.list request.
 */
public class RoutinesListRequest extends AbstractRequestWithRetry<ListRoutinesResponse> {

  /**
   * The maximum number of results to be returned per request.
   */
  private static final long ROUTINESLIST_MAXRESULTS = 1000L;

  /**
   * The number of routines to be returned per request. The
   * routines.list::maxResults query parameter will be set to this value.
   * Default is 1000.
   *
   * Capped at 1000.
   */
  private long maxResults = ROUTINESLIST_MAXRESULTS;

  /**
   * The page token for routines.list pagination, defaults to null.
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
   * The routine type filter, sent as the routines.list::filter query
   * parameter, e.g. "routineType:SCALAR_FUNCTION". Defaults to null (no filter).
   */
  private String typeFilter;

  /**
   * The constructor.
   *
   * @param in_logger         The logger.
   * @param in_backoffTimeout The backoff wait timeout.
   * @param in_bigQueryClient The native Bigquery client.
   */
  public RoutinesListRequest(ILogger in_logger,
                             long in_backoffTimeout,
                             Bigquery in_bigQueryClient) {
    super(in_logger, in_backoffTimeout, in_bigQueryClient);
  }

  /**
   * Executes the routines.list request.
   *
   * @return The listRoutinesResponse resource.
   *
   * @throws Exception If any error occurs during the request.
   */
  @Override
  public ListRoutinesResponse execute() throws Exception {
    // Callers start the pagination with an empty token, which means no token.
    String token = (null == getPageToken() || getPageToken().isEmpty()) ? null : getPageToken();
    // An empty filter is treated like null, as the page token is, so an empty string never reaches
    // the filter parameter and no filter is applied.
    String filter = (null == getTypeFilter() || getTypeFilter().isEmpty()) ? null : getTypeFilter();

    // maxResults is always at most 1000 here, because both the default and setMaxResults keep it
    // there. The token and filter sent are the normalized values, not the raw fields.
    ListRoutinesResponse routinesList =
      getBigQueryClient().routines().list(getProjectId(), getDatasetId()).
        setMaxResults(getMaxResults()).
        setFilter(filter).
        setPageToken(token).
        execute();

    // The logged filter is the normalized one, so it prints as null when none was set. A page
    // without a routine list is counted as 0 rather than failing on null.
    LogUtilities.logDebug(
      String.format(
        "executed request routines.list for project %s and dataset %s with filter %s." +
        " total routines:%d, next page token:%s",

        getProjectId(),
        getDatasetId(),
        filter,
        routinesList.getRoutines() == null ? 0 : routinesList.getRoutines().size(),
        routinesList.getNextPageToken()),

      getLogger());

    return routinesList;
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
    // Listing failures use the same exception type as routines.get, so callers handle both alike.
    throw new FunctionOperationsErrorException(in_exception);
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
  public RoutinesListRequest setPageToken(String in_pageToken) {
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
  public RoutinesListRequest setProjectId(String in_projectId) {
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
  public RoutinesListRequest setDatasetId(String in_datasetId) {
    datasetId = in_datasetId;
    return this;
  }

  /**
   * Gets the routine type filter.
   *
   * @return The routine type filter.
   */
  public String getTypeFilter() {
    return typeFilter;
  }

  /**
   * Sets the routine type filter. The callers pass the whole filter
   * expression, "routineType:" followed by the routine type (SCALAR_FUNCTION
   * or PROCEDURE); it is sent as is.
   *
   * @param in_typeFilter The routine type filter.
   *
   * @return The request instance itself.
   */
  public RoutinesListRequest setTypeFilter(String in_typeFilter) {
    // The filter is stored as given. execute only treats null and empty as no filter and does not
    // check the expression.
    typeFilter = in_typeFilter;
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
  public RoutinesListRequest setMaxResults(long in_maxResults) {
    // Only values above 1000 are changed: 5000 becomes 1000 and 200 stays 200. Zero and negative
    // values pass through unchanged.
    maxResults = Math.min(in_maxResults, ROUTINESLIST_MAXRESULTS);
    return this;
  }
}
