/*
 * Runs a metadata call, supplied by a subclass, with retries. executeWithRetry calls execute, and
 * after each failure it waits on an exponential back-off before calling again. A failure whose
 * cause is an HTTP 404 from the Google JSON client is raised at once, and so is any failure after
 * the retry limit. Both pass through throwException, which wraps the exception as a metadata-fetch
 * error.
 */
package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.ExponentialBackOff;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;

public abstract class BQMetadataRetryRequest<T>
{
    /**
     * Counts retries, not attempts: the first call plus five retries allows at most six calls of
     * execute.
     */
    private static final int MAX_RETRIES = 5;
    private final ILogger m_connLogger;
    
    public BQMetadataRetryRequest(ILogger logger) {
        m_connLogger = logger;
    }
    
    //Caught and rethrown by the executeWithRetry method
    public abstract T execute() throws Exception;
    
    public void throwException(Exception ex) throws ErrorException
    {
        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.METADATA_FETCH_ERR.name(), ex.getMessage(), ex);
    }
    
    public T executeWithRetry() throws ErrorException
    {
        // Numbered from 1, and the back-off wait is skipped only for call 1.
        int currentCall = 1;
        boolean needRetry = false;
        T result = null;
        
        // Use exponential backoff policy, except for retry limits.
        ExponentialBackOff backOffPolicy = new ExponentialBackOff.Builder().build();
        do
        {
            try
            {
                if (currentCall != 1)
                {
                    // The wait sits inside the try block, so an exception from it, either the stop
                    // error or an interrupted sleep, goes to the same catch as a failed call.
                    waitToRetryOrStop(backOffPolicy);
                }

                result = execute();
                needRetry = false;

            }
            catch(Exception ex)
            {
                //If the thread is interrupted set the interrupted flag.
                if (ex instanceof InterruptedException)
                {
                    Thread.currentThread().interrupt();
                }

                // A 404 response is not retried.
                if (null != ex.getCause() && 
                    ex.getCause() instanceof GoogleJsonResponseException &&
                    ((GoogleJsonResponseException)ex.getCause()).getStatusCode() == 404)
                {
                    // throwException always throws, so a 404 never reaches the retry check below.
                    throwException(ex);
                }

                // When call 5 fails it is still retried. When call 6 fails, the failure is
                // rethrown and the loop ends.
                if (MAX_RETRIES >= currentCall)
                {
                    LogUtilities.logTrace(ex, m_connLogger);
                    needRetry = true;
                }
                else
                {
                    throwException(ex);
                }
            }

            currentCall++;
        } while (needRetry);

        return result;
    }

    private void waitToRetryOrStop(ExponentialBackOff backOffPolicy)
    throws IOException, ErrorException, InterruptedException
    {
        // The policy returns a longer, randomized delay on each call, or STOP once its maximum
        // elapsed time has passed.
        long nextBackOffMillis = backOffPolicy.nextBackOffMillis();

        if (BackOff.STOP == nextBackOffMillis)
        {
            throw BQDriver.s_BQMessages.createGeneralException(
                BQMessageKey.METADATA_FETCH_ERR.name(),
                "Call has timed out, maximum number of retries (" + MAX_RETRIES + ") has been reached.");
        }

        Thread.sleep(nextBackOffMillis);
    }
}
