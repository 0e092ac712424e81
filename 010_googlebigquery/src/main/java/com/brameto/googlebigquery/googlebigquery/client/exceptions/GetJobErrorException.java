package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

/**
 * This exception is thrown when any error occurs during getting information for a specific job under
 * BQMessageKey.EXEC_JOB_GET_ERR
 *
 */
public class GetJobErrorException extends GeneralException {

  /**
   * A cause of the exception.
   *
   * @param cause
   *          Throwable which represents the cause of the exception.
   */
  public GetJobErrorException(Throwable cause) {
    // Unlike the function and table exceptions, the cause's message is not copied into a
    // parameter. Only the cause is chained.
    super(101, BQMessageKey.EXEC_JOB_GET_ERR.name(), cause);
  }

}
