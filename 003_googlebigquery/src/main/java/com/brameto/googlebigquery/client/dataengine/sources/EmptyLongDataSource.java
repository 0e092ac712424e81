/*
 * Long-data source that reports no long data for any row; the shared INSTANCE can be passed to
 * deserialize when a payload carries only inline values.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.InputStream;

/**
 * A long data source with no long data attached
 */
public final class EmptyLongDataSource implements ClientDataSource.ILongDataSource {
    public final static EmptyLongDataSource INSTANCE = new EmptyLongDataSource();

    @Override
    public boolean hasAnyLongData() {
        return false;
    }

    @Override
    public boolean hasLongData(int rowIndex) {
        return false;
    }

    @Override
    public InputStream getLongData(int rowIndex) throws ErrorException {
        // hasLongData is always false, so callers that check it first never get here; a direct
        // call throws IllegalArgumentException.
        throw new IllegalArgumentException();
    }

    @Override
    public void close() {

    }
}
