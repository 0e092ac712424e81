package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

/**
 * This exception is thrown when any error occurs during cancelling the request.
 *
 */
public class CancelFailureException extends GeneralException {

  /**
   * A cause of the exception.
   *
   * @param cause
   *          The cause of the exception.
   */
  public CancelFailureException(Throwable cause) {
    // No message parameters are passed. Only the cause is kept, and it is chained to this
    // exception.
    super(101, BQMessageKey.EXEC_CANCEL_FAIL_ERR.name(), cause);
  }

}
