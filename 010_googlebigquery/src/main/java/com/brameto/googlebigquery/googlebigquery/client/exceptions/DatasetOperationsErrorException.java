package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

/**
 * This exception is thrown when any error occurs during DataSet operation using the entry in Google BigQuery service
 *
 */
public class DatasetOperationsErrorException extends GeneralException {

  /**
   * A message describing the exception.
   *
   * @param str
   *          Description of the issue related to existing DataSet
   */
  public DatasetOperationsErrorException(String str) {
    // The description fills the single parameter of BIGQUERY_DATASET_ERR. No cause is chained in
    // this form.
    super(101, BQMessageKey.BIGQUERY_DATASET_ERR.name(), new String[] { str });
  }

}
