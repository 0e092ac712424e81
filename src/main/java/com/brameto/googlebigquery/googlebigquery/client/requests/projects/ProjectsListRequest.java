package com.brameto.googlebigquery.googlebigquery.client.requests.projects;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.ProjectList;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.ProjectOperationsErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Represents a projects.list request.
 */
public class ProjectsListRequest extends AbstractRequestWithRetry<ProjectList> {

  /**
   * The maximum number of results to be returned per request.
   */
  private static final long PROJECTSLIST_MAXRESULTS = 1000L;

  /**
   * The number of projects to be returned per request. The
   * projects.list::maxResults query parameter will be set to this value.
   * Default is 1000.
   *
   * Capped at 1000.
   */
  private long maxResults = PROJECTSLIST_MAXRESULTS;

  /**
   * The page token for projects.list pagination, defaults to null.
   */
  private String pageToken;

  /**
   * The constructor.
   *
   * @param in_logger         The logger.
   * @param in_backoffTimeout The backoff wait timeout.
   * @param in_bigQueryClient The native Bigquery client.
   */
  public ProjectsListRequest(ILogger in_logger,
                             long in_backoffTimeout,
                             Bigquery in_bigQueryClient) {
    super(in_logger, in_backoffTimeout, in_bigQueryClient);
  }

  /**
   * Executes the projects.list request.
   *
   * @return The projectList resource.
   *
   * @throws Exception If any error occurs during the request.
   */
  @Override
  public ProjectList execute() throws Exception {
    // A null page token asks for the first page.
    ProjectList projectList =
      getBigQueryClient().projects().list().
        setMaxResults(getMaxResults()).
        setPageToken(getPageToken()).
        execute();

    // The project list is null when a page has no projects, so it is logged as 0.
    LogUtilities.logDebug(
      String.format(
        "executed request projects.list." +
        " total projects:%d, next page token:%s",

        projectList.getProjects() == null ? 0 : projectList.getProjects().size(),
        projectList.getNextPageToken()),

      getLogger());

    return projectList;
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
    // Only the message is carried over; the original exception is not attached as a cause.
    throw new ProjectOperationsErrorException(in_exception.getMessage());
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
  public ProjectsListRequest setPageToken(String in_pageToken) {
    pageToken = in_pageToken;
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
  public ProjectsListRequest setMaxResults(long in_maxResults) {
    // Only the upper bound is enforced: 5000 becomes 1000, 200 stays 200, and zero or negative
    // values pass through unchanged.
    maxResults = Math.min(in_maxResults, PROJECTSLIST_MAXRESULTS);
    return this;
  }
}
