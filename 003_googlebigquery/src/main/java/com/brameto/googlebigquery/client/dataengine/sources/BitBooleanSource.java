/*
 * Serves a single-byte column as nullable Boolean values for JDBC reads, and keeps the column
 * container, row cursor and diagnostics here rather than in a helper. deserialize fills the column
 * from the payload and refuses any payload that comes with long data. get dispatches the current
 * row's diagnostics, then maps a null row to null and any other row to the column's boolean.
 * Conversion overflow and truncation callbacks go to the shared ConversionDiagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.column.Int8ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.BitBooleanJDBCDataSource;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;

public class BitBooleanSource extends BitBooleanJDBCDataSource implements ClientDataSource {
    private final ConversionDiagnostics m_conversionDiags;
    private final Int8ColumnContainer m_column;
    private final IColumnDiagnostics m_diagnostics;

    public BitBooleanSource(ConversionDiagnostics conversionDiags, IColumnDiagnostics diagnostics, ConversionConfig config) {
        super(conversionDiags.getWarningListener(), config);
        m_conversionDiags = conversionDiags;
        m_diagnostics = diagnostics;
        m_column = new Int8ColumnContainer(false, conversionDiags.getLog());
    }

    @Override
    public int getNumRows() {
        return m_column.numRows();
    }

    @Override
    public int getCurrentRow() {
        return m_column.getCurrentRow();
    }

    @Override
    public void setCurrentRow(int currentRow) {
        // numRows itself is allowed, as the one-past-the-end position in ClientDataSource's [0,
        // numRows] range.
        assert currentRow <= m_column.numRows();
        m_column.move(currentRow);
    }

    @Override
    public void clear() {
        m_column.clear();
    }

    @Override
    public void deserialize(int rowCount, ByteBuffer payload, ILongDataSource longDataSource) throws ErrorException {
        // This is checked before decompress, so a batch that carries long data leaves the column
        // untouched and fails with a communication error.
        if (longDataSource.hasAnyLongData()) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(), "Unexpected long data.");
        }

        m_column.decompress(payload, rowCount);
    }

    @Override
    public Boolean get() throws ErrorException {
        m_diagnostics.dispatchDiagnostics(getCurrentRow(), getWarningListener());
        // Null is tested first, so a null row yields a null Boolean rather than whatever
        // getBoolean reads.
        Boolean result = m_column.isNull() ? null : Boolean.valueOf(m_column.getBoolean());
        return returnObject(result);
    }

    @Override
    protected void onOverflow(Object source, String typeName) throws ConversionFailed {
        m_conversionDiags.onOverflow(source, typeName);
    }

    @Override
    protected void onFractionalTruncation(Object source, int typeId, String typeName) throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(source, typeId, typeName);
    }
}
