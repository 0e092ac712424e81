package com.brameto.googlebigquery.googlebigquery.client.requests;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.bigquery.Bigquery;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.RequestTimeoutException;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;

import org.json.JSONObject;

/***
 * Generic request class which manages the execution of the request in case of an error.
 *
 * @param <ExecuteResultType> The return type of a given request. Changes to match specific request type,
 *                           for example a Fetch request will execute execute() and return a GetQueryResultsResponse type.
 */
public abstract class AbstractRequestWithRetry<ExecuteResultType> implements IRequest<ExecuteResultType> {
	public static final int DEFAULT_RETRY_TIMEOUT_MS = 10000;
	public static final int DEFAULT_MAX_RETRIES = 5;

	private static final String ERROR_RESPONSE_MESSAGE_KEY = "message";
	private static final String BQ_ERRMSG_QUOTA_EXCEEDED = "quotaExceeded";
	private static final String BQ_ERRMSG_RATE_EXCEEDED = "rateLimitExceeded";

	private Exception lastError = null;
	private final ExponentialBackOff.Builder backoffBuilder = new ExponentialBackOff.Builder();
	protected ExponentialBackOff backoff;
	private long maxRetries = DEFAULT_MAX_RETRIES;
	private final long backoffTimeout ;
	private final Bigquery bqClient;
	private final ILogger logger;

	/***
	 * Constructor which instantiates an abstract request.
	 * @param logger The created request will be able to access the driver's logger instace via this variable.
	 * @param backoffTimeout The total time we should retry before we give up.
	 * @param bqClient The google client wrapper.
	 */
	public AbstractRequestWithRetry(ILogger logger, long backoffTimeout, Bigquery bqClient) {
		this.backoffTimeout = backoffTimeout;
		this.bqClient = bqClient;
		this.logger = logger;
	}

	/**
	 * execute() always runs at least once. The counter starts at 1, so with the default of 5 a
	 * request gets up to 6 attempts, unless the backoff time runs out first.
	 */
	public ExecuteResultType executeWithRetry() throws ErrorException {
		LogUtilities.logFunctionEntrance(getLogger());
		initialiseBackoff();
		int nRetries = 1 ;
		for (;;) {
			try {
				return execute();
			} catch (Exception e) {
				setLastError(e) ;
				boolean shouldRetry = shouldRetry(nRetries);
				if (shouldRetry) {
					LogUtilities.logTrace(getLastError(), getLogger());
					// When the backoff budget is spent, this call throws. That exception leaves
					// executeWithRetry in place of the last request error.
					waitToRetryOrStop();
					nRetries++;
				} else{
					// throwException is expected to throw. The break and the null return are
					// reached only if an override returns normally.
					throwException(getLastError());
				}
				if (!shouldRetry) break;
			}
		}
		return null ;
	}

	protected void initialiseBackoff() {
		try {
			//TODO This should be long
			backoffBuilder.setMaxElapsedTimeMillis((int) backoffTimeout);
		} catch (Exception e) {
			LogUtilities.logDebug("Unable to set retry timeout value" + backoffTimeout + ". Defaulting to " + DEFAULT_RETRY_TIMEOUT_MS + ".", getLogger());
			backoffBuilder.setMaxElapsedTimeMillis(DEFAULT_RETRY_TIMEOUT_MS);
		}
		// The backoff is built once per instance and is not reset here. A later executeWithRetry
		// on the same object continues the same elapsed-time budget.
		if (null == backoff)
			backoff = backoffBuilder.build();
	}

	/**
	 * Parses everything from the first "{" as JSON and returns its top-level "message". With no
	 * "{", or with bad JSON or no such key, the input is returned unchanged. For example, "400
	 * {\"message\":\"x\"}" gives "x".
	 */
	protected String parseErrorMessage(String errorMessage) {
		try {
			String jsonPart = errorMessage.substring(errorMessage.indexOf("{"));
			JSONObject errorJson = new JSONObject(jsonPart);
			return errorJson.getString(ERROR_RESPONSE_MESSAGE_KEY);
		} catch (Exception e) {
			return errorMessage;
		}
	}

	/***
	 * Checks if we should retry request based on certain Google defined error codes.
	 *
	 * @param nRetries Request retries thus far. Hard dependency on maxRetries value.
	 * @return bShouldRetry Boolean value. True if we should re-execute request, false if we should throw an exception.
	 */
	protected boolean shouldRetry(int nRetries) {
		boolean bShouldRetry = false;

		// A maxRetries of 0 means no count limit, so only the backoff time ends the retries.
		if ( getMaxRetries() == 0 || nRetries <= getMaxRetries() ){
			LogUtilities.logTrace(lastError, getLogger());
			bShouldRetry  = true;
		}

		// Override the decision on whether we should retry based on the type of error we've encountered.
		if (null == lastError){
			bShouldRetry  = false;
		} else if (lastError instanceof ErrorException) {
			bShouldRetry  =  false;
		} else if (lastError instanceof GoogleJsonResponseException && null != ((GoogleJsonResponseException) lastError).getDetails()){
			GoogleJsonResponseException googleError = (GoogleJsonResponseException) lastError;
			GoogleJsonError error = googleError.getDetails();
			switch (error.getCode()) {
				case HttpStatusCodes.STATUS_CODE_BAD_REQUEST: // Bad Json
				case HttpStatusCodes.STATUS_CODE_UNAUTHORIZED: // Authentication errors
				case HttpStatusCodes.STATUS_CODE_NOT_FOUND: // Requested Entity was not found
					bShouldRetry = false;
					break;
				case HttpStatusCodes.STATUS_CODE_FORBIDDEN:
					// Only the first error entry is read, so at least one must be present.
					// Retrying here ignores maxRetries, leaving the backoff time as the only limit
					// for quota and rate errors.
					String reason = error.getErrors().get(0).getReason();
					//Retry if and only if doing so because the error message is "quotaExceeded" or "rateLimitExceeded", and neither otherwise
					if (reason.equalsIgnoreCase(BQ_ERRMSG_QUOTA_EXCEEDED) || reason.equalsIgnoreCase(BQ_ERRMSG_RATE_EXCEEDED)) {
						bShouldRetry = true;
					} else {
						// Replaces lastError so the exception thrown afterwards carries the API
						// reason.
						setLastError(BQDriver.s_BQMessages.createGeneralException(BQMessageKey.BIGQUERY_API_ERR.name(), reason));
						bShouldRetry = false;
					}
					break;
				// Every code not listed, including 5xx, stops retrying. The error is rewritten as
				// a code/reason/message summary.
				default:
				  	String gError = "{ Code: " + error.getCode() +
									", Reason: " + ((error.getErrors().get(0))).getReason() +
									", Message: " + ((error.getErrors().get(0))).getMessage() + " }";
					setLastError(BQDriver.s_BQMessages.createGeneralException(BQMessageKey.BIGQUERY_API_ERR.name(), gError));
					bShouldRetry = false;
			}
		}

		return bShouldRetry ;
	}

	/***
	 * Waits before the request is retried. Throws error if retry timeout is exceeded.
	 *
	 * @throws ErrorException When retry timeout is exceeded.
	 */

	protected void waitToRetryOrStop() throws ErrorException {
		LogUtilities.logFunctionEntrance(getLogger());
		long backOffTime;
		try {
			backOffTime = backoff.nextBackOffMillis();
			// -1 is ExponentialBackOff.STOP, returned once the maximum elapsed time has passed.
			if (-1 == backOffTime) { // The backoff has no time left to retry, so we need to quit.
				throw new RequestTimeoutException();
			}
			Thread.sleep(backOffTime);
		} catch (IOException | InterruptedException e) {
			// An interrupt or IO failure during the wait is routed through the subclass's
			// throwException.
			throwException(e);
		}
	}

	/**
	 * Returns the last error during a the request execution.
	 *
	 * @return the Exception cause.
	 */
	public Exception getLastError(){
		return lastError;
	}

	public final ILogger getLogger(){
		return logger;
	}

	public long getMaxRetries() {
		return maxRetries;
	}

	protected long getBackoffTimeout() {
		return backoffTimeout;
	}

	protected final Bigquery getBigQueryClient() {
		return this.bqClient;
	}

	protected void setMaxRetries(long maxRetries) {
		this.maxRetries = maxRetries;
	}

	protected void setLastError(Exception lastError) {
		this.lastError = lastError;
	}
}
