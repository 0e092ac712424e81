package com.brameto.googlebigquery.googlebigquery.client.requests;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.QueryResultErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.jobs.JobsGetQueryResultsRequest;
import com.brameto.googlebigquery.googlebigquery.dataengine.BQBufferManager;
import com.brameto.googlebigquery.googlebigquery.utils.BQCustomParser;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/***
 * Specific implementation of a JobsGetQueryResultsRequest, a wrapper request class, which retries its executions
 * in case of an error.
 *
 * The request returns its parsed HTTPResponse via a GetQueryResultsResponse class, parsed with a BQCustomParser
 * that uses the request's BQBufferManager.
 */
public class FetchQueryResultsRequest extends JobsGetQueryResultsRequest {
	private BQBufferManager bufferManager;

	/**
	 * Constructor to initialize the FetchQueryResults object, which stores information relating to a fetch query and performs this query via
	 * the execute() method.
	 * @param logger The created request will be able to access the driver's logger instace via this variable.
	 * @param backoffTimeout The total time we should retry before we give up.
	 * @param bigquery The google client wrapper.
	 */
	public FetchQueryResultsRequest(ILogger logger, long backoffTimeout, Bigquery bigquery) {
		super(logger, backoffTimeout, bigquery);
	}

	/**
	 * Fetches the query results and parses the HTTPResponse into a GetQueryResultsResponse class using a
	 * BQCustomParser backed by the buffer manager.
	 * @return GetQueryResultsResponse  -> the parsed HTTPResponse class.
	 * @throws Exception if the request fails or the custom parser reports an error.
	 *
	 */
	@Override
	public GetQueryResultsResponse execute() throws Exception {
		LogUtilities.logFunctionEntrance(getLogger());
		// executeUnparsed returns the raw body, so it can be parsed below with the custom parser
		// instead of the default model parsing. The timeout is the smaller of the two values: a
		// 30000 ms backoff timeout sends 10000, and 4000 sends 4000.
		HttpResponse resp = getBigQueryClient().jobs().getQueryResults(getProjectId(), getJobId())
				.setLocation(getLocation())
				.setMaxResults(getMaxResults())
				.setPageToken(getPageToken())
				.setTimeoutMs(Math.min(getBackoffTimeout(), DEFAULT_RETRY_TIMEOUT_MS))  // The fetch timeout is capped at DEFAULT_RETRY_TIMEOUT_MS.
				.executeUnparsed();

		JsonParser parser = GsonFactory.getDefaultInstance().createJsonParser(resp.getContent(), resp.getContentCharset());
		// The buffer manager must be set through setBufferManager before execute. Otherwise the
		// parser receives null.
		BQCustomParser customParser = new BQCustomParser(getBufferManager());
		GetQueryResultsResponse response = (GetQueryResultsResponse) parser.parse(GetQueryResultsResponse.class, true, customParser);
		// The parser records its error instead of throwing. It is checked only after parsing, and
		// on error the parsed response is discarded.
		if(customParser.getException() != null){
			throw customParser.getException();
		}

		return response;
	}

	/**
	 * Overriding the given implementation of throwException to change what type of exception it throws.
	 * @param e  Exception to be thrown.
	 */
	@Override
	public void throwException(Exception e) throws ErrorException {
		// An ErrorException passes through as is, keeping any API message set by shouldRetry.
		// Anything else is wrapped with the original as its cause.
		if (e instanceof ErrorException) {
			throw (ErrorException)e;
		}
		throw new QueryResultErrorException(e);
	}

	public BQBufferManager getBufferManager() {
		return bufferManager;
	}

	public FetchQueryResultsRequest setBufferManager(BQBufferManager bufferManager) {
		this.bufferManager = bufferManager;
		return this;
	}
}
