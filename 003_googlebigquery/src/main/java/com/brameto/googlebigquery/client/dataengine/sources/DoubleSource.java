/*
 * Serves a 64-bit floating-point column as JDBC double values, with one column container supplying
 * the row count and the cursor. deserialize rejects payloads that come with long data and
 * otherwise fills the column. getDouble dispatches the current row's diagnostics, reads the value
 * and updates the base class's wasNull state before returning. Conversion overflow and truncation
 * callbacks are forwarded to the shared ConversionDiagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.column.DoubleColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.DoubleJDBCDataSource;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.sql.SQLException;

public class DoubleSource extends DoubleJDBCDataSource implements ClientDataSource {
    private final ConversionDiagnostics m_conversionDiags;
    private final DoubleColumnContainer m_column;
    private final IColumnDiagnostics m_diagnostics;

    public DoubleSource(ConversionDiagnostics conversionDiags, IColumnDiagnostics diagnostics, ConversionConfig config) {
        super(conversionDiags.getWarningListener(), config);
        m_conversionDiags = conversionDiags;
        m_column = new DoubleColumnContainer(m_conversionDiags.getLog());
        m_diagnostics = diagnostics;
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
        // numRows itself is accepted as the end position that ClientDataSource allows.
        assert currentRow <= m_column.numRows();
        m_column.move(currentRow);
    }

    @Override
    public void clear() {
        m_column.clear();
    }

    @Override
    public void deserialize(int rowCount, ByteBuffer payload, ILongDataSource longDataSource) throws ErrorException {
        // This check runs before decompress, so a rejected batch leaves the column as it was.
        if (longDataSource.hasAnyLongData()) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(), "Unexpected long data.");
        }
        m_column.decompress(payload, rowCount);
    }

    @Override
    public double getDouble() throws ErrorException, SQLException {
        m_diagnostics.dispatchDiagnostics(getCurrentRow(), getWarningListener());

        double result = m_column.getDouble();
        // isNull is consulted only when the value read is exactly 0.0, and -0.0 also compares
        // equal here. Any non-zero value is reported as not null, so a null row is recognised only
        // when its stored value reads as zero.
        setWasNull(result == 0.0 && m_column.isNull());
        return result;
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
