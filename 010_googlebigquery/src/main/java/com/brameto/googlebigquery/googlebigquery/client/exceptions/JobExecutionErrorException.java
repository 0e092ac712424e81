package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

/**
 * This exception is thrown when any error occurs during job operation in Google BigQuery service.
 *
 */
public class JobExecutionErrorException extends GeneralException {

  /**
   * A message describing the exception.
   *
   * @param message
   *          Description of the issue.
   */
  public JobExecutionErrorException(String message) {
    // SessionIdNotFoundException uses this form. No cause is chained.
    super(101, BQMessageKey.EXEC_JOB_EXECUTION_ERR.name(), new String[] { message });
  }

  /**
   * A cause of the exception.
   *
   * @param cause
   *          Throwable which represents the cause of the exception.
   */
  public JobExecutionErrorException(Throwable cause) {
    // cause must be non-null, because its message is read to fill the single message parameter.
    super(101, BQMessageKey.EXEC_JOB_EXECUTION_ERR.name(), new String[] { cause.getMessage() }, cause);
  }

  /**
   * A message describing the exception with cause.
   *
   * @param message
   *          Description of the issue.
   * @param cause
   *          Throwable which represents the cause of the exception.
   */
  public JobExecutionErrorException(String message, Throwable cause) {
    // The caller's own description fills the parameter, while the underlying cause is still
    // chained.
    super(101, BQMessageKey.EXEC_JOB_EXECUTION_ERR.name(), new String[] { message }, cause);
  }

}
