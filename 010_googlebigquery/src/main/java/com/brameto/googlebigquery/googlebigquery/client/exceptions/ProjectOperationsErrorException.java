package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

/**
 * This exception is thrown when any error occurs during Project operation in Google APIs. Either the project List
 * request failed or some problem occurred during accessing projectList object
 *
 */
public class ProjectOperationsErrorException extends GeneralException {

  /**
   * A message describing the exception.
   *
   * @param message
   *          Description of the exception
   */
  public ProjectOperationsErrorException(String message) {
    // Every project failure shares BIGQUERY_PROJECTLIST_OBJ_ERR. Only the message text tells a
    // failed list request apart from a problem reading the projectList object.
    super(101, BQMessageKey.BIGQUERY_PROJECTLIST_OBJ_ERR.name(), new String[] { message });
  }

}
