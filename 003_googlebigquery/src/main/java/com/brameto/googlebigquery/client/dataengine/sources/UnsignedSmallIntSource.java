/*
 * Presents an unsigned 16-bit result column to the JDBC data-source base class through one
 * Int16ColumnContainer. deserialize fills it from the buffer and setCurrentRow positions it.
 * getInt reads the current row as an int, dispatching that row's diagnostics first and then
 * setting wasNull. Overflow and truncation hooks from the base class are forwarded to the shared
 * ConversionDiagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.UnsignedSmallIntJDBCDataSource;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.sql.SQLException;

public class UnsignedSmallIntSource extends UnsignedSmallIntJDBCDataSource implements
        ClientDataSource {

    private final Int16ColumnContainer m_column;
    private final ConversionDiagnostics m_conversionDiags;
    private final IColumnDiagnostics m_diagnostics;

    public UnsignedSmallIntSource(final ConversionDiagnostics conversionDiags,
            final IColumnDiagnostics diagnostics,
            final ConversionConfig factory) {
        // The warning listener goes to the base class and the log goes to the container, both from
        // one ConversionDiagnostics.
        super(conversionDiags.getWarningListener(), factory);
        m_conversionDiags = conversionDiags;
        m_column = new Int16ColumnContainer(false, m_conversionDiags.getLog());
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
    public void setCurrentRow(int value) {
        // numRows itself is allowed, as one past the last row; the check runs only with assertions
        // enabled.
        assert value <= m_column.numRows();
        m_column.move(value);
    }

    @Override
    public void clear() {
        m_column.clear();
    }

    @Override
    public void deserialize(int count, ByteBuffer buffer, ILongDataSource longDataSource) throws ErrorException {
        // This type never carries long data, so any long data fails as a communication error
        // before the buffer is read.
        if (longDataSource.hasAnyLongData()) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(),
                            "Unexpected long data.");
        }

        m_column.decompress(buffer, count);
    }

    @Override
    public int getInt() throws ErrorException, SQLException {
        m_diagnostics.dispatchDiagnostics(getCurrentRow(), getWarningListener());
        // An int holds the whole unsigned 16-bit range, up to 65,535. Because null rows read as 0,
        // isNull is checked only for a zero: a null row gives wasNull true and a stored 0 gives
        // false.
        int value = m_column.getUInt16();
        // Null rows read as zero.
        setWasNull(value == 0 && m_column.isNull());
        return value;
    }

    @Override
    protected void onOverflow(Object value, String description) throws ConversionFailed {
        // Forwarded unchanged to the shared ConversionDiagnostics, which may throw
        // ConversionFailed.
        m_conversionDiags.onOverflow(value, description);
    }

    @Override
    protected void onFractionalTruncation(Object value, int scale, String description) throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(value, scale, description);
    }

}
