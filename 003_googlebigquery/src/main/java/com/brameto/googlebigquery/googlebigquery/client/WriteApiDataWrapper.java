package com.brameto.googlebigquery.googlebigquery.client;

import com.google.api.core.ApiFuture;
import com.google.api.core.ApiFutureCallback;
import com.google.api.core.ApiFutures;
import com.google.api.gax.retrying.RetrySettings;
import com.google.cloud.bigquery.storage.v1.AppendRowsResponse;
import com.google.cloud.bigquery.storage.v1.BigQueryWriteClient;
import com.google.cloud.bigquery.storage.v1.CreateWriteStreamRequest;
import com.google.cloud.bigquery.storage.v1.Exceptions;
import com.google.cloud.bigquery.storage.v1.FinalizeWriteStreamResponse;
import com.google.cloud.bigquery.storage.v1.JsonStreamWriter;
import com.google.cloud.bigquery.storage.v1.StreamWriter;
import com.google.cloud.bigquery.storage.v1.TableName;
import com.google.cloud.bigquery.storage.v1.WriteStream;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.Descriptors;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Phaser;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONArray;
import org.threeten.bp.Duration;

/**
 * Write API DataWrapper.
 */
class WriteApiDataWrapper {

    /**
     * Completion callback for one append. Each append registers one Phaser party, and this
     * callback removes it on success or failure, so closeStream can wait for every append.
     */
    static class AppendCompleteCallback implements ApiFutureCallback<AppendRowsResponse> {

        private final WriteApiDataWrapper parent;

        public AppendCompleteCallback(WriteApiDataWrapper parent) {
            this.parent = parent;
        }

        @Override
        public void onSuccess(AppendRowsResponse response) {
            done();
        }

        @Override
        public void onFailure(Throwable t) {
            // Only the first failure is kept. Later failures are dropped, so the error that append
            // and closeStream throw is the earliest one.
            synchronized (parent.m_errorLock) {
                if (parent.m_appendDataError == null) {
                    Exceptions.StorageException storageException = Exceptions.toStorageException(t);

                    // Storage API errors are kept with their own type; any other Throwable is
                    // wrapped so it can be rethrown unchecked.
                    parent.m_appendDataError = (storageException != null) ? storageException 
                                                                          : new RuntimeException(t);
                }
            }
            // The error is recorded before deregistering, so a closeStream waiting on the Phaser
            // sees it once the phase advances.
            done();
        }

        private void done() {

            parent.m_inflightRequestCount.arriveAndDeregister();
        }
    }

    private JsonStreamWriter m_streamWriter;

    /**
     * Starts with one party for the owning thread. Each in-flight append adds one, and closeStream
     * arrives with the owner party and waits for the rest.
     */
    private final Phaser m_inflightRequestCount = new Phaser(1);

    private final Object m_errorLock = new Object();

    // First error reported by an asynchronous append.
    @GuardedBy("lock")
    private RuntimeException m_appendDataError = null;    

    private ILogger m_logger;

    /**
     * Constructor.
     * 
     * @param logger ILogger object for writing logs.
     */
    public WriteApiDataWrapper(ILogger logger) {

        m_logger = logger;
    }

    /**
     * Initialize Json Stream writer with the bigQuery client.
     *
     * @param parentTable table name for writing.
     * @param bigQueryWriteClient bigquery write client for writing.
     * @throws IOException IOexception cause by converting JSON to protobuf message.
     * @throws DescriptorValidationException cause by protoSchema validation failed.
     * @throws InterruptedException  cause by JsonStreamWrite creation failure.
     */
    public void initialize(TableName parentTable,
        BigQueryWriteClient bigQueryWriteClient) throws IOException, Descriptors.DescriptorValidationException, InterruptedException {

        // Log function entrance
        LogUtilities.logFunctionEntrance(m_logger);

        // Reset error in each initialization
        synchronized (m_errorLock) {

            // Clears any failure left by a previous stream so it does not fail the new one.
            m_appendDataError = null;
        }

        // Create a new stream writer.
        WriteStream stream = WriteStream.newBuilder().setType(WriteStream.Type.PENDING).build();
        // Rows in a PENDING stream are not visible in the table until the stream is finalized and
        // committed.
        WriteStream writeStream =
            bigQueryWriteClient.createWriteStream(
                CreateWriteStreamRequest.newBuilder()
                    .setParent(parentTable.toString())
                    .setWriteStream(stream)
                    .build());

        // Create a JsonStreamWriter to write JSON objects to the WriteStream.
        RetrySettings retrySettings =
            RetrySettings.newBuilder()
                .setInitialRetryDelay(Duration.ofMillis(500))
                .setRetryDelayMultiplier(1.1)
                .setMaxAttempts(5)
                .setMaxRetryDelay(Duration.ofMinutes(1))
                .build();
 
        // The retry delays grow by 1.1x from 500 ms, e.g. 500, 550, 605, 665.5 ms, over at most 5
        // attempts, each capped at 1 minute.
        m_streamWriter = JsonStreamWriter.newBuilder(writeStream.getName(), writeStream.getTableSchema(), bigQueryWriteClient)
                .setRetrySettings(retrySettings).build();

        // Turn off Java streamWriter logging
        Logger logger = Logger.getLogger(StreamWriter.class.getName());

        if (null != logger)
        {
            // This silences the StreamWriter logger for the whole JVM, not just this writer.
            logger.setLevel(Level.OFF);

        }

        LogUtilities.logDebug(String.format("Initialized Stream Writer %s id:%s", 
            m_streamWriter.getStreamName(), m_streamWriter.getWriterId()), m_logger);      
    }

    /**
     * Append data into GBQ.
     *
     * @param dataArray a JSONArray that containing the rows to be inserted.
     * @param offset offset the offset of streamWriter.
     * @throws DescriptorValidationException use for appending check, according to append implementation.
     * @throws IOException use for appending check, according to append implementation.
     * @throws ExecutionException use for appending check, according to append implementation.
     */
    public void append(JSONArray dataArray, long offset) throws Descriptors.DescriptorValidationException, IOException, ExecutionException {

        // Log function entrance
        LogUtilities.logFunctionEntrance(m_logger);

        // A failure from an earlier asynchronous append is thrown here before any more rows are
        // queued.
        synchronized (m_errorLock) {

            if (null != m_appendDataError) {

                throw m_appendDataError;
            }
        }

        ApiFuture<com.google.cloud.bigquery.storage.v1.AppendRowsResponse> future = m_streamWriter.append(dataArray, offset);

        // With the direct executor, the callback runs on the thread that completes the future.
        ApiFutures.addCallback(future, new AppendCompleteCallback(this), MoreExecutors.directExecutor());

        // Counts this append as in flight until its callback deregisters it.
        m_inflightRequestCount.register();
    }

    /**
     * Close the stream writer.
     * 
     * @param bigQueryWriteClient bigquery write client for finalize stream.
     * @return The row count of this stream writer.
     */
    public long closeStream(BigQueryWriteClient bigQueryWriteClient) {

        // Log function entrance
        LogUtilities.logFunctionEntrance(m_logger);

        // Blocks until every registered append has completed.
        m_inflightRequestCount.arriveAndAwaitAdvance();

        m_streamWriter.close();

        // Errors are thrown before finalizing, so a stream with a failed append is never finalized
        // here.
        synchronized (m_errorLock) {

            if (null != m_appendDataError) {

                throw m_appendDataError;
            }
        }

        FinalizeWriteStreamResponse finalizeResponse =
            bigQueryWriteClient.finalizeWriteStream(m_streamWriter.getStreamName());

        // Returns -1 when the finalize call gives no response.
        return (null != finalizeResponse) ? finalizeResponse.getRowCount() : -1;
    }

    /**
     * Return the stream name handled by this writer.
     * 
     * @return The stream name handled by this writer.
     */
    public String getStreamName() {

        // Requires initialize to have been called first.
        return m_streamWriter.getStreamName();
    }

}
