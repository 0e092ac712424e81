/*
 * Feeds query result data to callers in one of two modes, chosen in the constructor. In Storage
 * API mode, a single-thread pool runs a BQAvroReader over one read stream. The reader pushes
 * decoded records into a bounded record queue that getNextRow() polls, and a null record or
 * stopOnError() ends the stream. In standard mode, a pool of m_fetchThreadCount threads runs
 * GetResultsResponse tasks, each fetching one page by token. Their futures are queued in
 * submission order, so getNextBuffer() returns pages in request order. cleanUp() shuts the pool
 * down, drains pending futures and cancels any open stream.
 */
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
 * Class that manages fetching of the results from BigQuery in a separate thread until:
 * 1. Everything has been fetched
 * 2. Is Stopped
 */
public class BQBufferManager {

  private final ExecutorService m_threadPool;
  /**
   * volatile because the Avro reader thread clears it through addRow(null) or stopOnError(), while
   * the consuming thread reads it in getNextRow().
   */
  private volatile boolean m_keepFetching;
  private LinkedBlockingQueue<Future<IBQResponse>> m_bufferQueue;
  /**
   * Page tokens already submitted; a repeated token is ignored, so the same page is not requested
   * twice. The null token used for the first request is recorded like any other.
   */
  private final HashSet<String> m_tokensSoFar = new HashSet<String>();
  private boolean m_isHTAPIReading = false;
  private boolean m_firstPageOnlyNeeded;
  private final BQClient m_client;
  private final BQConnectionOptions m_connectionOptions;
  private final ILogger m_logger;
  private final String m_jobId;
  private final String m_location;
  private ServerStream<ReadRowsResponse> m_stream;
  private LinkedBlockingQueue<GenericRecord> m_recordQueue;
  /**
   * Set only by stopOnError(). Once the record queue is drained, getNextRow() throws it wrapped as
   * RESULT_STREAM_GET_ERR instead of returning null.
   */
  private Exception m_stoppedFetchingOnError;


  public BQBufferManager(final ILogger logger, final BQConnection connection, final String jobId, final String location, final IBQResponse firstPage) throws ErrorException {
    LogUtilities.logFunctionEntrance(logger, connection, jobId);
    this.m_client = connection.getClient();
    this.m_connectionOptions = connection.getSettings();
    this.m_jobId = jobId;
    this.m_location = location;
    this.m_keepFetching = true;
    this.m_logger = logger;
    
    // An INTERVAL column in the first page's schema blocks the Storage API only when
    // m_unsupportedHTAPIFallback is on. Example: forceHTAPI true, INTERVAL present, fallback on
    // gives true && (false || false), which is false, so standard paging is used.
    boolean intervalTypeFound = false;
    if (null != firstPage) {
      for (final TableFieldSchema column : firstPage.getSchema().getFields()) {
        if ("INTERVAL".equals(column.getType())) {
          intervalTypeFound = true;
          break;
        }
      }
    }
    if((m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI)
        && (!intervalTypeFound || !m_connectionOptions.m_unsupportedHTAPIFallback)
    ){
      // Set before trying the Storage API; if processTheFirstPage does not switch to it, the else
      // branch below resets it to false.
      m_firstPageOnlyNeeded = true;
      processTheFirstPage(firstPage);
    }
    // True only if processTheFirstPage managed to open a read stream.
    if (m_isHTAPIReading) {
      LogUtilities.logInfo("Retrieving data using the Storage API.", m_logger);
      m_threadPool = Executors.newFixedThreadPool(1);
      if (null != m_stream) {
        final ReadSession readSession = m_client.getReadSession();
        final Schema avroSchema = new Schema.Parser().parse(readSession.getAvroSchema().getSchema());
        // With capacity 100, the reader thread blocks in addRow() once 100 undelivered records are
        // queued, until getNextRow() takes some.
        m_recordQueue = new LinkedBlockingQueue<GenericRecord>(100);
        m_threadPool.submit(new BQAvroReader(avroSchema, m_stream, this, m_logger));
      } else {
        // A Storage API mode with no open stream is reported as RESULT_STREAM_SET_ERR instead of
        // starting the reader.
        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_SET_ERR.name(), "No stream");
      }
    } else {
      LogUtilities.logInfo("Retrieving data using the standard API.", m_logger);
      m_firstPageOnlyNeeded = false;
      // The futures queue holds twice the thread count. For example, 4 threads allow 8 pending
      // pages, and startFetchingAPageWithToken then blocks in put() until getNextBuffer() takes
      // one.
      m_threadPool = Executors.newFixedThreadPool(m_connectionOptions.m_fetchThreadCount);
      m_bufferQueue = new LinkedBlockingQueue<Future<IBQResponse>>(m_connectionOptions.m_fetchThreadCount * 2);
      // The first page's token starts the chain; with no first page, the null token requests the
      // first page itself.
      this.startFetchingAPageWithToken(null != firstPage ? firstPage.getPageToken() : null);
    }
  }

	/**
	 * Clean up and release all resources used.
	 */
	public void cleanUp() {
		LogUtilities.logFunctionEntrance(m_logger);

		if (null != m_threadPool) {
			// shutdownNow interrupts running fetches and the Avro reader thread. The one-second
			// wait is bounded, and an interrupt during it is ignored.
			m_threadPool.shutdownNow();
			try {
				m_threadPool.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
		// Remaining futures are cancelled. For any that already finished, get() is called and its
		// result or exception is discarded; every failure in this loop is swallowed so the stream
		// step below still runs.
		while(null != m_bufferQueue && !m_bufferQueue.isEmpty()) {
			try {
				final Future<IBQResponse> getResultsResponseFuture = m_bufferQueue.take();
				final boolean cancelled = getResultsResponseFuture.cancel(true);
				if (!cancelled) {
					//Already completed
					getResultsResponseFuture.get();
				}
			} catch (Exception e) {
				//Don't care
			}
		}
		// The client's Storage API state is reset before the stream is cancelled; an exception
		// from cancel is ignored.
		if (null != m_stream) {
			m_client.resetHTAPIVariables();
		  try {
	      m_stream.cancel();
		  } catch (Exception e) {}
		}
	}

  public IBQResponse getNextBuffer() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);

    // Pages can still be taken after fetching stops, as long as futures remain queued. take()
    // waits for the next requested future, and get() waits for its fetch to finish.
    if (isRunning() || !m_bufferQueue.isEmpty()) {
    	try {
    	  IBQResponse response = m_bufferQueue.take().get();
    	  LogUtilities.logInfo(response.getRows().size() + " rows retrieved.", m_logger);
        return response;
      } catch (Exception e) {
        // On any failure, fetching is stopped and threads are released before rethrowing. A task's
        // own ErrorException reaches here wrapped in the ExecutionException thrown by get(), so it
        // is wrapped as RESULT_BUFFER_GET_ERR too.
        stop();
        cleanUp();
        if (e instanceof ErrorException) {
        	throw (ErrorException)e;
        } else {
        	throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_BUFFER_GET_ERR.name(), e);
        }
      }
    } else {
    	// Asking for a page after fetching stopped, with nothing queued, is an error rather than
    	// an empty result.
    	throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_INVALID_GET_NEXT_BUFFER.name());
    }
  }
  
  /**
   * Get one record at a time
   * @throws ErrorException
   */
  public GenericRecord getNextRow() throws ErrorException {
    // Polling in 100 ms slices lets the loop notice m_keepFetching turning false after the
    // reader's last record instead of blocking on an empty queue. If the loop ends without a row,
    // the recursive call lands in the else branch. There it returns null for end of data or throws
    // the stored reader error.
    if (m_keepFetching || !m_recordQueue.isEmpty()) {
      try {
        GenericRecord row = null;
        while (null == row && (m_keepFetching || !m_recordQueue.isEmpty())) {
          row = m_recordQueue.poll(100, TimeUnit.MILLISECONDS);
        }
        return null != row ? row : getNextRow();
      } catch (InterruptedException e) {
        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name(), e.getMessage(), e);
      }
    } else {
      if (null != m_stoppedFetchingOnError) {
        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name() , m_stoppedFetchingOnError.getMessage(), m_stoppedFetchingOnError);
      } else {
        return null;
      }
    }
  }

  /**
   * Add one row to the m_recordQueue from the AVRO Reader
   * @param row
   * @throws InterruptedException 
   */
  public void addRow(final GenericRecord row) throws InterruptedException {
    // A null record is the reader's end-of-stream marker: it only clears m_keepFetching and is
    // never queued. put() blocks while the queue is full.
    if (null != row) {
      m_recordQueue.put(row);
    } else {
      m_keepFetching = false;
    }
  }

  public void startFetchingAPageWithToken(final String token) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger, token);

    // Nothing is submitted after stop() or for a token already requested.
    if (m_keepFetching && !m_tokensSoFar.contains(token)) {
      try {
        // The future enters m_bufferQueue right after submission, so queue order matches request
        // order even though several threads fetch at once.
        final Future<IBQResponse> getResultsResponseFuture = m_threadPool.submit(new GetResultsResponse(this, token));
        m_bufferQueue.put(getResultsResponseFuture);
        m_tokensSoFar.add(token);
      } catch (Exception e) {
        stop();
        cleanUp();
        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_BUFFER_SET_ERR.name(), e);
      }
    }
  }

  public void stop() {
    LogUtilities.logFunctionEntrance(m_logger, m_keepFetching, m_isHTAPIReading);

    // Only clears the flags; threads, queues and the stream are released by cleanUp(). In Storage
    // API mode, getNextRow() then returns any records still queued and afterwards null.
    m_keepFetching = false;
    this.m_isHTAPIReading = false;
  }

  /**
   * Called when the Avro reader encounters an error.
   * Records the error and stops fetching.
   */
  public void stopOnError(Exception e) {
    LogUtilities.logFunctionEntrance(m_logger, m_keepFetching, m_isHTAPIReading);
    // The error is stored before the volatile write to m_keepFetching. A consumer that sees the
    // flag false therefore also sees the error.
    m_stoppedFetchingOnError = e;
    m_keepFetching = false;
    this.m_isHTAPIReading = false;
  }

  private synchronized boolean isRunning() {
    return m_keepFetching;
  }

  private void processTheFirstPage(final IBQResponse getQueryResultsResponse) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger, m_connectionOptions.m_forceHTAPI);
  	long totalRows = 0;
  	long resultRows = 0;
  	// Row counts come from the given page when it carries rows; otherwise a first page is fetched
  	// from the server with a null token.
  	if (getQueryResultsResponse != null && null != getQueryResultsResponse.getRows()) {
      m_keepFetching = true;
    	if (null != getQueryResultsResponse.getTotalRows()) {
	      totalRows = getQueryResultsResponse.getTotalRows().longValue();
    	}
    	if (null != getQueryResultsResponse.getRows()) {
        resultRows = getQueryResultsResponse.getRows().size();
      }
    } else {
      //No rows in the given page; fetch the first page from the server
      final GetQueryResultsResponse queryResultsResponse = m_client.getQueryResults(
          m_jobId,
          m_connectionOptions.m_projectId,
          m_location,
          null,
          m_connectionOptions.m_timeout,
          m_connectionOptions.m_maxResults,
          this);

      if (null != queryResultsResponse) {
        m_keepFetching = true;
        totalRows = (null != queryResultsResponse.getTotalRows() ? queryResultsResponse.getTotalRows().longValue() : 0L);
        resultRows = (null != queryResultsResponse.getRows() ? queryResultsResponse.getRows().size() : 0);
      }
    }
    // Example: with a minimum table size of 10000 and a ratio of 3, a result of 50000 total rows
    // with 100 in the first page gives 50000 > 10000 and 50000 / 100 = 500 > 3, so the Storage API
    // is tried. The division is on longs and is guarded by resultRows > 0.
    final boolean isLargeTable = totalRows > m_connectionOptions.m_highThroughPutMinTableSize;
    final boolean  isCloseToTableSize = (resultRows > 0) && m_connectionOptions.m_highThroughPutTotalRowsToFirstPageRowsRatio < totalRows / resultRows;
    // Parsed as force || (isLargeTable && isCloseToTableSize), so forcing skips both size checks.
    if (m_connectionOptions.m_forceHTAPI || isLargeTable && isCloseToTableSize) {
      try {
        startReadingWithHTAPI();
        // The mode flag is set only after the stream opened without an exception.
        this.m_isHTAPIReading = true;
      } catch (Exception e) { // catches everything
        final ErrorException htapiException = BQDriver.s_BQMessages.createGeneralException(
          BQMessageKey.STORAGE_API_INIT_ERR,
          e.getMessage(),
          e);
        // Any failure falls back to standard paging, unless the Storage API was forced or the
        // exception is a PermissionDeniedException. In those cases the init error is thrown and
        // construction fails.
        if (!m_connectionOptions.m_forceHTAPI && !(e instanceof PermissionDeniedException)) {
          LogUtilities.logInfo(htapiException, m_logger);
          LogUtilities.logInfo("Fallback to using the standard API", m_logger);
          this.m_isHTAPIReading = false;
          // Needed because initStream's failure path calls stop(), which clears m_keepFetching.
          this.m_keepFetching = true;
        } else {
          throw htapiException;
        }
      }
    }
  }

  public void startReadingWithHTAPI() throws Exception {
    LogUtilities.logFunctionEntrance(m_logger);


    ReadSession response = m_client.createReadSession(m_jobId, m_location);

    // Set up a simple reader to read all rows from the first stream in the read session.
    int numOfStreams = response.getStreamsCount();
    // Only a session with exactly one stream is accepted. Any other count resets the client's
    // Storage API state and throws, which processTheFirstPage may turn into a fallback.
    if (1 != numOfStreams) {
      m_client.resetHTAPIVariables();
      throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name(), "Unexpected number of stream returned. Returned " + numOfStreams + " but expected 1");
    }
    initStream(response.getStreams(0).getName());
  }

  public boolean isHTAPIReading() {
    return this.m_isHTAPIReading;
  }

  /**
   * True only in Storage API mode, because the constructor resets it to false whenever standard
   * paging is chosen.
   */
  public boolean isFirstPageOnlyNeeded() {
    return m_firstPageOnlyNeeded;
  }

  private void initStream(final String stream) throws ErrorException  {
    LogUtilities.logFunctionEntrance(m_logger);
    try {
      StreamReader streamR = new StreamReader(m_client.getBigQueryStorageClient(), stream);
      // The Callable is invoked directly, so the stream opens on the calling thread. On failure,
      // fetching is stopped and resources are released before the error is raised.
      m_stream = streamR.call();
    } catch (Exception e) {
      stop();
      cleanUp();
      throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_SET_ERR.name(), e);
    }
  }
  
  /**
   * Class that fetches a buffer of rows from BigQuery.
   */
  private class GetResultsResponse implements Callable<IBQResponse> {

    private final BQBufferManager m_bufferManager;
    private final String m_pageToken;

    private GetResultsResponse(
        final BQBufferManager bufferManager,
        final String pageToken) {
      LogUtilities.logFunctionEntrance(m_logger, bufferManager, pageToken);
      this.m_bufferManager = bufferManager;
      this.m_pageToken = pageToken;
    }

    /**
     * Fetch a buffer from the Job Reference.
     */
    @Override
    public IBQResponse call() throws ErrorException {
      // Runs on a pool thread. Each call fetches the one page named by its token and wraps it with
      // a null first argument; the elapsed time is logged in microseconds.
      LogUtilities.logFunctionEntrance(m_logger, m_pageToken);
      Instant callTimeStampStart = Instant.now();

      GetQueryResultsResponse getQueryResultsResponse = m_client.getQueryResults(m_jobId, m_connectionOptions.m_projectId, m_location, m_pageToken, m_connectionOptions.m_timeout, m_connectionOptions.m_maxResults, m_bufferManager);

      Instant callTimeStampEnd = Instant.now();
      long timeDuration = ChronoUnit.MICROS.between(callTimeStampStart, callTimeStampEnd);
      LogUtilities.logInfo("Total time spent on fetch: " + timeDuration + " (micros).", m_logger);
      return new BQGetQueryResultsResponse(null, getQueryResultsResponse);
    }

  }

  private class StreamReader implements Callable<ServerStream<ReadRowsResponse>> {
    private final BigQueryReadClient m_readClient;
    private final String m_streamName;

    public StreamReader(BigQueryReadClient bigQueryReadClient, String bigQueryStream) {
      m_readClient = bigQueryReadClient;
      m_streamName = bigQueryStream;
    }

    @Override
    public ServerStream<ReadRowsResponse> call() throws Exception {
      // Builds a read request for the named stream and returns the server stream; only
      // initStream() uses this class.
      ReadRowsRequest readRowsRequest = ReadRowsRequest.newBuilder().setReadStream(m_streamName).build();
      ServerStream<ReadRowsResponse> response = m_readClient.readRowsCallable().call(readRowsRequest);
      return response;
    }

  }
}
