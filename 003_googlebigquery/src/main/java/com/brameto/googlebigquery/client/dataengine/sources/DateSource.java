/*
 * Rebuilds dates from three parallel 16-bit columns for year, month and day and serves them as
 * LocalDate values. The three columns are moved, cleared and decompressed together, so they stay
 * on the same row. The year column alone supplies the row count, the cursor and the null state.
 * getLocalDate dispatches the row's diagnostics and returns null with wasNull set when the year is
 * null. Otherwise it converts the wire year into LocalDate's numbering before building the date.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.column.DefaultColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.LocalDateJDBCDataSource;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.time.LocalDate;

public class DateSource extends LocalDateJDBCDataSource implements ClientDataSource {
    private final ConversionDiagnostics m_conversionDiags;
    private final Int16ColumnContainer m_yearColumn;
    private final Int16ColumnContainer m_monthColumn;
    private final Int16ColumnContainer m_dayColumn;
    private final IColumnDiagnostics m_diagnostics;

    public DateSource(ConversionDiagnostics conversionDiags, IColumnDiagnostics diagnostics, ConversionConfig config) {
        super(conversionDiags.getWarningListener(), config);
        m_conversionDiags = conversionDiags;
        m_yearColumn = new Int16ColumnContainer(true, conversionDiags.getLog());
        m_monthColumn = new Int16ColumnContainer(false, conversionDiags.getLog());
        m_dayColumn = new Int16ColumnContainer(false, conversionDiags.getLog());
        m_diagnostics = diagnostics;
    }

    @Override
    public int getNumRows() {
        return m_yearColumn.numRows();
    }

    @Override
    public int getCurrentRow() {
        return m_yearColumn.getCurrentRow();
    }

    @Override
    public void setCurrentRow(int currentRow) {
        // Only the year column's count is checked; the month and day columns are expected to hold
        // the same number of rows after deserialize.
        assert currentRow <= m_yearColumn.numRows();
        m_yearColumn.move(currentRow);
        m_monthColumn.move(currentRow);
        m_dayColumn.move(currentRow);
    }

    @Override
    public void clear() {
        m_yearColumn.clear();
        m_monthColumn.clear();
        m_dayColumn.clear();
    }

    @Override
    public void deserialize(int rowCount, ByteBuffer payload, ILongDataSource longDataSource) throws ErrorException {
        if (longDataSource.hasAnyLongData()) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(), "Unexpected long data.");
        }

        // All three columns read from one payload buffer in turn, so this order fixes which part
        // of the payload each column takes.
        m_yearColumn.decompress(payload, rowCount);
        m_monthColumn.decompress(payload, rowCount);
        m_dayColumn.decompress(payload, rowCount);

        DefaultColumnContainer.checkNullRowsAreConsistent(m_yearColumn, m_monthColumn, m_dayColumn);
    }

    @Override
    protected LocalDate getLocalDate() throws ErrorException {
        m_diagnostics.dispatchDiagnostics(getCurrentRow(), getWarningListener());

        if (m_yearColumn.isNull()) {
            setWasNull(true);
            return null;
        }

        // Years on the wire have no year 0: -1 is 1 BC, -2 is 2 BC and so on.
        // LocalDate counts 1 BC as year 0, so BC years are shifted by one.

        short year = m_yearColumn.getInt16();
        // A zero year cannot occur in this encoding, so it is rejected before wasNull is updated,
        // and the exception is unchecked.
        if (year == 0) {
            throw new RuntimeException("Year (as transmitted on the wire) must not be 0!");
        }
        setWasNull(false);

        // Example: wire year -1 becomes 0 and wire year -44 becomes -43, while positive years pass
        // through unchanged.
        if (year < 0) {
            // BC year, incrementing by one to transform the year range from [...,-1] to [...,0]
            year = (short) (year + 1);
        }

        // Month and day are read unsigned. LocalDate.of throws a DateTimeException if they do not
        // form a valid date, such as month 13 or February 30.
        return LocalDate.of(year,
                            m_monthColumn.getUInt16(),
                            m_dayColumn.getUInt16());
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
