package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * This exception is thrown when a Request is canceled.
 */
public class QueryCancelledException extends ErrorException {

  /**
   * The default constructor for this class.
   */
  public QueryCancelledException() {
    // Unlike the other exceptions here, this extends ErrorException and carries
    // DIAG_OPER_CANCELED, which sets a cancel apart from other failures.
    super(DiagState.DIAG_OPER_CANCELED, 101, BQMessageKey.EXEC_QUERY_CANCELLED_ERR.name());
  }
}
