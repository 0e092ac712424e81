package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

/**
 * This exception is thrown when any error occurs during getting the execution result of a query in Google
 * BigQuery service.
 *
 */
public class QueryResultErrorException extends GeneralException {

  /**
   * A cause of the exception.
   *
   * @param cause
   *          Throwable which represents the cause of the exception.
   */
  public QueryResultErrorException(Throwable cause) {
    // No message parameters are given in this form. Only the cause is chained.
    super(101, BQMessageKey.EXEC_GET_RESPONSE_ERR.name(), cause);
  }

  /**
   * A message describing the exception.
   *
   * @param message
   *          Description of the exception.
   * @param cause
   *          Throwable which represents the cause of the exception.
   */
  public QueryResultErrorException(String message, Throwable cause) {
    // The caller's message fills the parameter, not the cause's message. The cause is still
    // reachable through chaining.
    super(101, BQMessageKey.EXEC_GET_RESPONSE_ERR.name(), new String[] { message }, cause);
  }

}
