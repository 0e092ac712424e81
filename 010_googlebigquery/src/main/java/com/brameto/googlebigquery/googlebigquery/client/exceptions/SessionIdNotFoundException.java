package com.brameto.googlebigquery.googlebigquery.client.exceptions;

/**
 * This exception is thrown when session ID is not found in the response of a query executed in Google BigQuery
 * service.
 */
public class SessionIdNotFoundException extends JobExecutionErrorException {

  /**
   * Error Message indicating that session ID was not found in the response.
   */
  private static final String ERROR_MESSAGE = "Session ID not found in response.";

  /**
   * Triggers the message constructor of parent class with the message string passed.
   */
  public SessionIdNotFoundException() {
    // This goes through the message constructor, so it reports under EXEC_JOB_EXECUTION_ERR. Code
    // that catches JobExecutionErrorException also catches it.
    super(ERROR_MESSAGE);
  }

}
