package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.gax.rpc.PermissionDeniedException;
import com.google.api.gax.rpc.ServerStream;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.googlebigquery.client.BQGetQueryResultsResponse;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * A class that manages the buffers of this driver.
 */
public class BQBufferManager {
    /**
     * The fetch queue holds at most the fetch thread count times this factor. For example, 4
     * threads allow 8 queued page fetches before a put blocks.
     */
    private static final int BUFFER_QUEUE_FACTOR = 2;

    private final String m_jobId;
    private final String m_location;
    private final BQClient m_client;
    private final BQConnectionOptions m_connectionOptions;
    /**
     * Futures are queued in submission order, so pages are handed out in the order they were
     * requested even if a later fetch finishes first. The queue is created only on the standard
     * API path.
     */
    private LinkedBlockingQueue<Future<IBQResponse>> m_bufferQueue;
    private final ExecutorService m_threadPool;
    /**
     * This flag is volatile because the reader and fetch threads clear it through addRow, stop and
     * stopOnError while the consumer thread reads it.
     */
    private volatile boolean m_keepFetching;
    /**
     * This set holds the page tokens already submitted, so each page is fetched once. The null
     * token used for the first request is recorded too.
     */
    private final HashSet<String> m_tokensSoFar = new HashSet<>();
    private final ILogger m_logger;
    private boolean m_isHTAPIReading = false;
    private boolean m_firstPageOnlyNeeded;
    private Exception m_stoppedFetchingOnError;

    // for HTAPI
    private ServerStream<ReadRowsResponse> m_stream;
    /**
     * The record queue is bounded, so the stream reader blocks in addRow when the consumer falls
     * behind.
     */
    private LinkedBlockingQueue<GenericRecord> m_recordQueue;

    /**
     * Buffer Manager constructor.
     *      @param logger logger instance to use to write the logs
     *      @param connection Big Query connection instance
     *      @param jobId The job ID of the query
     *      @param location The location of the query large result set temporary table
     *      @param firstPage First page to use as first buffer to download
     * @throws ErrorException if something goes wrong
     */
    public BQBufferManager(ILogger logger, BQConnection connection, String jobId, String location,  IBQResponse firstPage) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, connection, jobId);
        m_client = connection.getClient();
        m_connectionOptions = connection.getSettings();
        m_jobId = jobId;
        m_location = location;
        m_keepFetching = true;
        m_logger = logger;

        //don't use HTAPI if intervals are included in the results
        boolean containsIntervals = false;
        // A null first page skips the interval scan, so containsIntervals stays false.
        if (null != firstPage) {
            for (TableFieldSchema field : firstPage.getSchema().getFields()) {
                if ("INTERVAL".equals(field.getType())) {
                    containsIntervals = true;
                    break;
                }
            }
        }

        // Use High-Throughput API (read API) if the feature is on or forced
        // and we wouldn't be reading intervals if we read the APIwith the read API.
        if ((m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI)
            && (!containsIntervals || !m_connectionOptions.m_unsupportedHTAPIFallback)) {
            m_firstPageOnlyNeeded = true;
            processTheFirstPage(firstPage);
        }

        // if HTAPI is used, initStream function wouldhave been called with the process function.
        if (m_isHTAPIReading) {
            LogUtilities.logInfo("Retrieving data using the Storage API.", m_logger);

            // A single thread reads the stream.
            m_threadPool = Executors.newFixedThreadPool(1);
            if (null == m_stream) {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_SET_ERR.name(), "No stream");
            }
            final ReadSession readSession = m_client.getReadSession();
            Schema.Parser parser = new Schema.Parser();
            Schema schema = parser.parse(readSession.getAvroSchema().getSchema());
            if(firstPage != null) {
                // Columns are matched by position. Each pair must agree on either the Avro field
                // name or its displayName property.
                assert (schema.getFields().size() == firstPage.getSchema().getFields().size());
                for (int i = 0; i < schema.getFields().size(); i++) {
                    final Schema.Field field = schema.getFields().get(i);
                    final TableFieldSchema pageField = firstPage.getSchema().getFields().get(i);
                    if (!(pageField.getName().equals(field.name()) || pageField.getName().equals(field.getProp("displayName")))) {
                        //Decide the channel of error message for avro corruption rather than wrong column name
                        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name(),
                            "avro column name does not match with job metadata column name");
                    }
                }
            }
            m_recordQueue = new LinkedBlockingQueue<>(100); //TODO: make this customizable
            // The single pool thread drains the stream and feeds rows through addRow. A null row
            // marks the end.
            m_threadPool.submit(new BQAvroReader(schema, m_stream, this, m_logger));
        } else {
            LogUtilities.logInfo("Retrieving data using the standard API.", m_logger);
            // Use multiple threads in case we have to fetch next pages while returning the current page to a user.
            m_firstPageOnlyNeeded = false;
            // On this path m_recordQueue stays null, and getNextRow must not be used.
            m_threadPool = Executors.newFixedThreadPool(m_connectionOptions.m_fetchThreadCount);
            // This capacity caps how far fetching can run ahead of the pages the caller has taken.
            m_bufferQueue = new LinkedBlockingQueue<>(m_connectionOptions.m_fetchThreadCount * BUFFER_QUEUE_FACTOR);
            // Start fetching the next page.
            startFetchingAPageWithToken((null != firstPage) ? firstPage.getPageToken() : null);
        }
    }

    /**
     * A method that clean up, stop threads and wait for them to terminate
     */
    public void cleanUp() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Interrupt threads
        if (null != m_threadPool) {
            // shutdownNow interrupts running fetches, and the await below waits at most one
            // second.
            m_threadPool.shutdownNow();
        }
        // Give threads a certain amount of time to finish
        try {
            if (null != m_threadPool) {
                m_threadPool.awaitTermination(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException ie) {
            // Swallow this
        }
        // Just in case any threads haven't stopped and pages fetched haven't yet been retrieved
        // clean up any fetched pages
        while ((null != m_bufferQueue) && !m_bufferQueue.isEmpty()) {
            try {
                final Future<IBQResponse> page = m_bufferQueue.take();
                if (!page.cancel(true)) {
                    page.get();
                }
            } catch (Exception e) {
                // Not a lot we can do, carry on to consume all futures that may hold cached pages.
            }
        }

        // The stream is only set on the Storage API path.
        if (null != m_stream) {
            m_client.resetHTAPIVariables();
            try {
                //cancel the downstream
                m_stream.cancel();
            } catch (Exception e){
            }
        }
    }

    /**
     * A method that return the next buffer fetched
     * @throws ErrorException if something goes wrong
     * @return a fetched buffer
     */
    public IBQResponse getNextBuffer() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // When fetching has stopped and nothing is queued, take would wait forever, so an error is
        // raised instead.
        if (!isRunning() && m_bufferQueue.isEmpty()) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_INVALID_GET_NEXT_BUFFER.name());
        }
        try {
            // take waits for a queued future, then get waits for that page's fetch to finish.
            IBQResponse ret = m_bufferQueue.take().get();
            LogUtilities.logInfo(ret.getRows().size() + " rows retrieved.", m_logger);
            return ret;
        } catch (Exception e) {
            // Trying to be defensive, something has gone wrong, it's probably not worth
            // remembering where we were up to.
            stop();
            cleanUp();
            if(e instanceof ErrorException) {
                throw (ErrorException)e;
            }
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_BUFFER_GET_ERR.name(), e);
        }
    }

    /**
     * method that return the next row of a hight troughput API stream
     * @return  a GenericRecord instance that represents the next unread row of
     *     the query results
     * @throws ErrorException if something goes wrong
     */
    public GenericRecord getNextRow() throws ErrorException {
        // Null is returned as end of data only after the reader has stopped and every queued row
        // was consumed. If the reader stopped on an error, that error is raised instead.
        if (!m_keepFetching && m_recordQueue.isEmpty()) {
            if(null != m_stoppedFetchingOnError){
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name(),
                    m_stoppedFetchingOnError.getMessage(), m_stoppedFetchingOnError);
            }
            return null;
        }
        try {
            GenericRecord row = null;
            // Polling every 100 ms lets a stop be noticed even when no row arrives. The loop
            // yields null only when fetching stopped and the queue is empty. The recursive call
            // then hits the end check above.
            while (null == row && (m_keepFetching || !m_recordQueue.isEmpty())) {
                row = m_recordQueue.poll(100, TimeUnit.MILLISECONDS);
            }
            if (null == row) {
                return getNextRow();
            }
            return row;
        } catch (InterruptedException e) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name(), e.getMessage(), e);
        }
    }

    /**
     * A method for adding a row to m_recordQueue; a null row stops fetching.
     * Used for HTAPI.
     */
    public void addRow(GenericRecord row) throws InterruptedException {
        if (null != row) {
            // put blocks while the queue is full, which throttles the stream reader.
            m_recordQueue.put(row);
        } else {
            m_keepFetching = false;
        }
    }

    /**
     * Starts fetching the page with a given token
     * @param pageToken the token for the page to start to fetch
     * @throws ErrorException if something goes wrong
     */
    public void startFetchingAPageWithToken(String pageToken) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, pageToken);
        // A token already submitted is ignored, and so is any request after stop.
        if (!m_keepFetching || m_tokensSoFar.contains(pageToken)) {
            return;
        }
        try {
            // put blocks when the queue is full. The token is recorded only after its fetch was
            // queued.
            m_bufferQueue.put(m_threadPool.submit(new GetResultsResponse(this, pageToken)));
            m_tokensSoFar.add(pageToken);
        } catch (Exception e) {
            // Interrupted, stop what we were going.
            stop();
            cleanUp();
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_BUFFER_SET_ERR.name(), e);
        }
    }

    /**
     * A method to stop fetching pages
     */
    public void stop() {
        LogUtilities.logFunctionEntrance(m_logger, m_keepFetching, m_isHTAPIReading);
        // Work already queued is not cancelled here; cleanUp does that.
        m_keepFetching = false;
        m_isHTAPIReading = false;
    }

    /**
     * A method to stop fetching pages and save exception.
     */
    public void stopOnError(Exception e) {
        LogUtilities.logFunctionEntrance(m_logger, m_keepFetching, m_isHTAPIReading);
        // The error is stored before the volatile flag is cleared. A reader that sees the flag
        // false therefore also sees the error.
        m_stoppedFetchingOnError = e;
        m_keepFetching = false;
        m_isHTAPIReading = false;
    }

    private synchronized boolean isRunning() {
        return m_keepFetching;
    }

    /**
     * Callable for fetching the next page to download.
     */
    private class GetResultsResponse implements Callable<IBQResponse> {
        private final BQBufferManager m_bufferManager;
        private final String m_pageToken;

        /**
         * Get Results constructor.
         *
         * @param bufferManager the bufferManager that owns the queue to add the buffer
         * @param pageToken the token of the page to fetch
         */
        private GetResultsResponse(BQBufferManager bufferManager, String pageToken) {
            LogUtilities.logFunctionEntrance(m_logger, bufferManager, pageToken);
            this.m_bufferManager = bufferManager;
            this.m_pageToken = pageToken;
        }

        /**
         * Fetch the next page in a separate thread.
         *
         * @throws ErrorException if something goes wrong
         */
        public IBQResponse call() throws ErrorException {
            LogUtilities.logFunctionEntrance(m_logger, m_pageToken);
            Instant start = Instant.now();
            GetQueryResultsResponse response = m_client.getQueryResults(
                m_jobId,
                m_connectionOptions.m_projectId,
                m_location,
                this.m_pageToken,
                m_connectionOptions.m_timeout,
                m_connectionOptions.m_maxResults,
                m_bufferManager);
            Instant finish = Instant.now();
            LogUtilities.logInfo("Total time spent on fetch: " +
                ChronoUnit.MICROS.between(start, finish) + " (micros).", m_logger);

            return new BQGetQueryResultsResponse(null, response);
        }
    }

    /**
     * Decides whether to read through the Storage API. With a minimum size of 10000 and a ratio of
     * 3, 50000 total rows and a first page of 10000 rows give 50000 / 10000 = 5 > 3, so the
     * Storage API is used. A first page of 20000 rows gives 2 with integer division, so it is not.
     */
    private void processTheFirstPage(final IBQResponse firstPage) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, m_connectionOptions.m_forceHTAPI);
        long totalRows = 0;
        long numRowsInFirstPage = 0;
        // A missing first page or one without rows means the results were not returned yet, so
        // they are requested again with a null token.
        boolean queryIncomplete = firstPage == null || null == firstPage.getRows();
        //query didn't return the first page in the hasQuerySucceed function, try getQueryResults
        if(queryIncomplete) {
            GetQueryResultsResponse firstPageResultResp =
                m_client.getQueryResults(m_jobId, m_connectionOptions.m_projectId, m_location,
                    null, m_connectionOptions.m_timeout, m_connectionOptions.m_maxResults,
                    this);

            // If no response comes back, both counts stay 0 and only a forced setting could still
            // lead to the Storage API, which the totalRows > 0 check then blocks.
            if (null != firstPageResultResp) {
                m_keepFetching = true;
                // if query return success but total rows are null, for some reason, sets them to 0
                totalRows =
                    (null != firstPageResultResp.getTotalRows())
                        ? firstPageResultResp.getTotalRows().longValue()
                        : 0;

                numRowsInFirstPage =
                    (null != firstPageResultResp.getRows())
                        ? firstPageResultResp.getRows().size()
                        : 0;
            }
        }
        else {
            m_keepFetching = true;
            totalRows = null != firstPage.getTotalRows() ? firstPage.getTotalRows().longValue() : 0;
            numRowsInFirstPage = null != firstPage.getRows() ? firstPage.getRows().size() : 0;
        }

        // if successfully able to fetch
        boolean canUseHTAPI = false;
        // The row count must be strictly greater than the minimum table size.
        if (totalRows > m_connectionOptions.m_highThroughPutMinTableSize) { //first condition
            canUseHTAPI = true;
        }

        if (canUseHTAPI) {
            // an empty first page never meets the ratio; also avoids a divide by zero
            boolean isExpectedRatioMet = numRowsInFirstPage > 0
                && m_connectionOptions.m_highThroughPutTotalRowsToFirstPageRowsRatio
                < (totalRows / numRowsInFirstPage);
            if (!isExpectedRatioMet) {
                canUseHTAPI = false;
            }
        }

        // Even when forced, an empty result never opens a read session.
        if ((m_connectionOptions.m_forceHTAPI && totalRows > 0 ) || canUseHTAPI ) {
            try{
                startReadingWithHTAPI();
                m_isHTAPIReading = true;
            } catch (Exception e) {
                // format the new exception
                ErrorException ex = BQDriver.s_BQMessages.createGeneralException(BQMessageKey.STORAGE_API_INIT_ERR.name(), e.getMessage(), e);
                // throw exception if forced, or if exception caused by invalid user credentials
                if(m_connectionOptions.m_forceHTAPI || e instanceof PermissionDeniedException) {
                    throw ex;
                } else {
                    // otherwise, simply fallback to default API
                    LogUtilities.logInfo(ex, m_logger);
                    LogUtilities.logInfo("Fallback to using the standard API", m_logger);
                    m_isHTAPIReading = false;
                    // initStream calls stop on failure, so fetching is re-enabled here. Its
                    // cleanUp can run before the thread pool exists, which the null checks there
                    // allow.
                    m_keepFetching = true;
                }
            }
        }
    }

    /**
     * Configure the driver to use High-Throughput API (read API)
     * @throws Exception if something unexpected goes wrong during HTAPI call
     */
    public void startReadingWithHTAPI() throws Exception {
        LogUtilities.logFunctionEntrance(m_logger);
        ReadSession readSession = m_client.createReadSession(m_jobId, m_location);
        int streamsCount = readSession.getStreamsCount();

        // Exactly one stream is expected, matching the single reader thread. Client Storage API
        // state is reset before raising.
        if (1 != streamsCount) {
            m_client.resetHTAPIVariables();
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name(), "Unexpected number of stream returned. Returned " + streamsCount + " but expected 1");
        }
        initStream(readSession.getStreams(0).getName());
    }

    public boolean isHTAPIReading() {
        return m_isHTAPIReading;
    }

    public boolean isFirstPageOnlyNeeded() {
        return m_firstPageOnlyNeeded;
    }

    private void initStream(String streamName) throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            // The stream is opened on the calling thread, not through the pool.
            this.m_stream = new StreamReader(m_client.getBigQueryStorageReadClient(), streamName).call();
        } catch (Exception e) {
            stop();
            cleanUp();
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_SET_ERR.name(), e);
        }
    }

    /**
     * This class handles HTAPI communication
     */
    private class StreamReader implements Callable<ServerStream<ReadRowsResponse>>{
        private final BigQueryReadClient m_readClient;
        private final String m_streamName;

        public StreamReader(BigQueryReadClient readClient, String streamName) {
            this.m_readClient = readClient;
            this.m_streamName = streamName;
        }

        @Override
        public ServerStream<ReadRowsResponse> call() throws Exception {
            // Use the Storage Api to read back the query results.
            final ReadRowsRequest readRowsRequest = ReadRowsRequest.newBuilder().setReadStream(m_streamName).build();
            return m_readClient.readRowsCallable().call(readRowsRequest);
        }
    }
}
