package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

/**
 * This exception is thrown when any error occurs during Table operation using the entry in BigQuery
 *
 */
public class TableOperationsErrorException extends GeneralException {

  /**
   * A cause of the exception.
   *
   * @param cause
   *          Throwable which represents the cause of the exception.
   */
  public TableOperationsErrorException(Throwable cause) {
    // cause must be non-null. Its message fills the single parameter, and the cause itself is
    // chained.
    super(101, BQMessageKey.BIGQUERY_TABLE_ERR.name(), new String[] { cause.getMessage() }, cause);
  }

}
