package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

/**
 * This exception is thrown when any error occurs while performing any operations on the Routine resource of Google
 * BigQuery
 *
 */
public class FunctionOperationsErrorException extends GeneralException {

  /**
   * A cause of the exception.
   *
   * @param cause
   *          Throwable which represents the cause of the exception.
   */
  public FunctionOperationsErrorException(Throwable cause) {
    // cause must be non-null, because its message is read to fill the parameter. The cause itself
    // is also chained.
    super(101, BQMessageKey.BIGQUERY_FUNCTION_ERR.name(), new String[] { cause.getMessage() }, cause);
  }

}
