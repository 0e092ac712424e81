package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

/**
 * Error Exception when BQ Dataset operation(which based on BQ api) meets an error. <p> Error codes
 * 1. 101 - ErrorType.Generic Response from BQ is but the dataset related Metadata is null. 2. Error
 * codes from google api.
 */

public class DatasetOperationsErrorException extends GeneralException {

  /**
   * Creates an DatasetOperationsErrorException with a root cause.
   * <p> Error Code: 101-Generic
   *
   * @param rootCause the cause of this exception
   */
  public DatasetOperationsErrorException(Exception rootCause) {
    // rootCause must not be null. Its message becomes the only message parameter, under the
    // generic code 101.
    super(101, BQMessageKey.BIGQUERY_DATASET_ERR.name(), new String[] {rootCause.getMessage()},
      rootCause);
  }
}
