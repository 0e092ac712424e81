/*
 * Holds one binary column and reads each row either from its inline bytes or from a separate
 * long-data source, asking the long-data source whether the current row has out-of-line data.
 * deserialize stores that long-data source and fills the column, and clear drops both. get and
 * getAsInputStream first dispatch the row's column diagnostics to the given warning listener and
 * then choose where to read from. get reads long data fully into memory, while getAsInputStream
 * returns the stream itself.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.protocol.slick.column.BinaryColumnContainer;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An implementation of BinarySource that works using a helper class instead of inheritance. This is to allow other
 * data sources that aren't assignable to BinarySource to have similar functionality.
 * @param <T> type of binary column container
 */
public class BinarySourceHelper<T> {
    private final BinaryColumnContainer<T> m_column;
    private final IColumnDiagnostics m_diagnostics;
    /**
     * This is null until deserialize runs and is reset to null by clear, so any read that checks
     * for long data must follow a deserialize call.
     */
    private ClientDataSource.ILongDataSource m_longDataSource = null;

    public BinarySourceHelper(ILogger log, IColumnDiagnostics diagnostics, Class<T> columnType) {
        m_column = new BinaryColumnContainer<>(log, columnType);
        m_diagnostics = diagnostics;
    }

    public int getNumRows() {
        return m_column.numRows();
    }

    public int getCurrentRow() {
        return m_column.getCurrentRow();
    }

    public void setCurrentRow(int currentRow) {
        // The row count itself is accepted, matching the [0, numRows] range documented in
        // ClientDataSource.
        assert currentRow <= m_column.numRows();
        m_column.move(currentRow);
    }

    public void clear() {
        m_column.clear();
        m_longDataSource = null;
    }

    public void deserialize(int rowCount, ByteBuffer payload, ClientDataSource.ILongDataSource longDataSource) throws ErrorException {
        m_longDataSource = longDataSource;
        m_column.decompress(payload, rowCount);
    }

    public byte[] get(IWarningListener warningListener) throws ErrorException {
        dispatchDiagnostics(warningListener);
        if (currentRowHasLongData()) {
            return toByteArray(doGetAsInputStream());
        }
        return m_column.getBinary();
    }

    public InputStream getAsInputStream(IWarningListener warningListener) throws ErrorException {
        dispatchDiagnostics(warningListener);
        if (currentRowHasLongData()) {
            return doGetAsInputStream();
        }
        return m_column.getStream();
    }

    public boolean isNull() {
        return m_column.isNull();
    }

    protected BinaryColumnContainer<T> getColumn() {
        return m_column;
    }

    protected void dispatchDiagnostics(IWarningListener warningListener) throws ErrorException {
        m_diagnostics.dispatchDiagnostics(getCurrentRow(), warningListener);
    }

    protected boolean currentRowHasLongData() {
        return m_longDataSource.hasLongData(getCurrentRow());
    }

    protected InputStream doGetAsInputStream() throws ErrorException {
        // A row with long data is expected to have a null inline value, so the two stores are not
        // both filled for one row.
        assert m_column.isNull() && currentRowHasLongData();
        return m_longDataSource.getLongData(getCurrentRow());
    }

    private byte[] toByteArray(InputStream is) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            // The stream is read in 64 KiB chunks until read returns -1. An IOException becomes an
            // unchecked RuntimeException, because get declares only ErrorException.
            byte[] data = new byte[64 * 1024];
            int nRead;
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            return buffer.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
