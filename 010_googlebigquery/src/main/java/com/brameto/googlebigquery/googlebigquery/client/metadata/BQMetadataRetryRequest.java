package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.client.util.ExponentialBackOff;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;

/**
 * Wraps a class that makes a request to Big Query and retries it according to exponential backoff if it fails
 */
public abstract class BQMetadataRetryRequest<T> {

    //The maximum number of retries
    private static final int MAX_RETRIES = 5;

    private final ILogger m_connLogger;

    public BQMetadataRetryRequest(ILogger connLogger) {
        m_connLogger = connLogger;
    }

    /**
     * Throw back the exception to the client
     * @param e the exception to throw
     * @throws ErrorException always
     */
    public void throwException(Exception e) throws ErrorException{
        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.METADATA_FETCH_ERR.name(), e.getMessage(), e);
    }

    /**
     *  Tries to execute the request, retrying up to MAX_RETRIES times on failure.
     *  @return the result of the request
     */
    public T executeWithRetry() throws ErrorException {
        boolean backOff = false;
        ExponentialBackOff backOffPolicy = new ExponentialBackOff.Builder().build();
        T result = null;
        // Runs once, then again only while the last try failed. Failures of tries 1 to 5 are
        // logged and retried after a back-off wait. The failure of try 6 is rethrown, so execute
        // runs at most six times.
        for(int numTries = 1; backOff || numTries == 1; ++numTries) {
            backOff = false;
            try {
                if(1 != numTries) {
                    // With the library's default policy the first wait is about 500 ms, randomized
                    // between 250 and 750 ms, and the interval grows by 1.5 times per retry.
                    waitToRetryOrStop(backOffPolicy);
                }
                result = execute();
            } catch(Exception e) {
                if(MAX_RETRIES < numTries) {
                    throwException(e);
                }
                LogUtilities.logTrace(e, m_connLogger);
                backOff = true;
            }
        }
        return result;
    }

    /**
     * One attempt of the request. Any exception it throws counts as a failure.
     */
    public abstract T execute() throws Exception;

    /**
     * Wait a bit before retrying. If the thread is interrupted, the sleep will throw an InterruptedException
     * If the backoff policy says to stop, will throw an ErrorException
     */
    private void waitToRetryOrStop(ExponentialBackOff backOffPolicy) throws IOException, ErrorException, InterruptedException {
        long waitTime = backOffPolicy.nextBackOffMillis();
        //How long to wait for the next API call
        //Will return -1 if the backoff policy says to stop
        if(-1 == waitTime) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.METADATA_FETCH_ERR.name(),
                    "Call has timed out, maximum number of retries (5) has been reached.");
        }
        Thread.sleep(waitTime);
    }
}
