package com.brameto.googlebigquery.googlebigquery.client.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

/**
 * Error Exception when BQ Job execution (which based on BQ api) meets an error. 
 * <p> Error codes
 * 1. 101 - ErrorType.Generic
 * 2. Error codes from google api.
 */

public class JobExecutionErrorException extends GeneralException {

  /**
   * Creates an JobExecutionErrorException with a reason.
   * <p> Error Code: 101-Generic
   *
   * @param reason the reason.
   */
  public JobExecutionErrorException(String reason) {
    // The reason is the only message parameter under the generic code 101, with no cause attached.
    super(101, BQMessageKey.EXEC_JOB_EXECUTION_ERR.name(), new String[] {reason});
  }

  /**
   * Creates an JobExecutionErrorException with a root cause.
   * <p> Error Code: 101-Generic
   *
   * @param rootCause the cause of this exception
   */
  public JobExecutionErrorException(Throwable rootCause) {
    // rootCause must not be null; its message is used as the reason.
    super(101, BQMessageKey.EXEC_JOB_EXECUTION_ERR.name(), new String[] {rootCause.getMessage()},
      rootCause);
  }

  /**
   * Creates an JobExecutionErrorException with a root cause.
   * <p> Error Code: 101-Generic
   *
   * @param reason the reason.
   * @param rootCause the cause of this exception
   */
  public JobExecutionErrorException(String reason, Throwable rootCause) {
    super(101, BQMessageKey.EXEC_JOB_EXECUTION_ERR.name(), new String[] {reason}, rootCause);
  }

  /**
   * Creates an JobExecutionErrorException with an error key.
   * <p> Error Code: 101-Generic
   *
   * @param key the error key.
   * @param reason the reason.
   */
  public JobExecutionErrorException(String key, String reason) {
    // The caller's key replaces EXEC_JOB_EXECUTION_ERR, but the error code is still 101.
    super(101, key , new String[] {reason});
  }
}
