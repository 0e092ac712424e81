package com.brameto.googlebigquery.googlebigquery.utils;

import com.google.api.client.json.CustomizeJsonParser;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.brameto.googlebigquery.googlebigquery.dataengine.BQBufferManager;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Custom JSON parser that starts fetching the next page of results when the
 * rows of the current page are reached.
 */
public class BQCustomParser extends CustomizeJsonParser {
    /**
     * The results buffer manager to start fetching more rows if needed.
     */
    private final BQBufferManager m_bufferManager;

    /**
     * Exception to capture errors happening inside parser.
     */
    private ErrorException m_exception;

    /**
     * Ctor
     */
    public BQCustomParser(BQBufferManager bufferManager) {
        m_bufferManager = bufferManager;
    }

    /**
     * The JSON parser calls this for each key. Reacting to "rows" starts the next page download
     * before the current page's rows are parsed, so download and parsing overlap.
     */
    @Override
    public boolean stopAt(Object context, String key) {
        if (key.equalsIgnoreCase("rows")) {
            // Get the results
            assert context instanceof GetQueryResultsResponse;
            GetQueryResultsResponse response = (GetQueryResultsResponse) context;

            // Get properties needed to download other pages
            String pageToken = response.getPageToken();

            // A missing page token means this is the last page. The manager is also stopped when
            // only the first page is wanted.
            if (null != pageToken
                && !m_bufferManager.isFirstPageOnlyNeeded()) {
                try {
                    // Start fetching next pages
                    m_bufferManager.startFetchingAPageWithToken(pageToken);
                } catch (ErrorException e) {
                    // Note down the exception, parser swallows the exceptions
                    m_exception = e;
                }
            } else {
                m_bufferManager.stop();
            }
        }

        // Never stop parsing
        return false;
    }

    /**
     * Exceptions thrown inside the callback are recorded here, not propagated. Callers must check
     * this after parsing; it is null if nothing failed.
     */
    public ErrorException getException() {
        return m_exception;
    }
}
