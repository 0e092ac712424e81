package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

/**
 * Exception that is thrown when a query request times out.
 */
public class RequestTimeoutException extends GeneralException {

  /**
   * The default constructor for this class.
   */
  public RequestTimeoutException() {
    // There is no cause and no parameters, so every timeout yields the same message.
    super(101, BQMessageKey.EXEC_JOB_TIMEOUT_ERR.name());
  }
}
