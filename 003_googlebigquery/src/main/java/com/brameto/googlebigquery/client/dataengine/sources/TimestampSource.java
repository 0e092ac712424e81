/*
 * Presents a timestamp result column to the JDBC data-source base class as a LocalDateTime, built
 * from seven wire columns for year, month, day, hour, minute, second and fraction. deserialize
 * fills all seven containers from one buffer and setCurrentRow moves them together. The year
 * column alone gives the row count and the position, and decides null. getLocalDateTime puts the
 * current row together, dispatching that row's diagnostics first. Overflow and truncation hooks
 * from the base class go to the shared ConversionDiagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.column.DefaultColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.LocalDateTimeJDBCDataSource;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class TimestampSource extends LocalDateTimeJDBCDataSource
        implements ClientDataSource {
    /**
     * Year is the only container built with true as its first argument. It stands for the whole
     * timestamp in getNumRows, getCurrentRow and the null test.
     */
    private final Int16ColumnContainer m_yearColumn;

    private final Int16ColumnContainer m_monthColumn;
    private final Int16ColumnContainer m_dayColumn;
    private final Int16ColumnContainer m_hourColumn;
    private final Int16ColumnContainer m_minuteColumn;
    private final Int16ColumnContainer m_secondColumn;

    private final Int32ColumnContainer m_fractionColumn;

    private final ConversionDiagnostics m_conversionDiags;

    private final IColumnDiagnostics m_diagnostics;

    public TimestampSource(final TypeMetadata metadata,
            final ConversionDiagnostics conversionDiags,
            final IColumnDiagnostics diagnostics,
            final ConversionConfig factory) {
        super(conversionDiags.getWarningListener(), metadata, factory);

        m_conversionDiags = conversionDiags;

        m_yearColumn = new Int16ColumnContainer(true, m_conversionDiags.getLog());
        m_monthColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_dayColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_hourColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_minuteColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_secondColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());

        m_fractionColumn = new Int32ColumnContainer(false, m_conversionDiags.getLog());

        m_diagnostics = diagnostics;
    }

    @Override
    public int getNumRows() {
        // The year count serves for all seven columns, since deserialize decompresses each of them
        // with the same count.
        return m_yearColumn.numRows();
    }

    @Override
    public int getCurrentRow() {
        return m_yearColumn.getCurrentRow();
    }

    @Override
    public void setCurrentRow(int value) {
        // Every column has to move, or the getters would mix fields taken from different rows.
        m_yearColumn.move(value);

        m_monthColumn.move(value);
        m_dayColumn.move(value);
        m_hourColumn.move(value);
        m_minuteColumn.move(value);
        m_secondColumn.move(value);

        m_fractionColumn.move(value);
    }

    @Override
    public void clear() {
        m_yearColumn.clear();

        m_monthColumn.clear();
        m_dayColumn.clear();
        m_hourColumn.clear();
        m_minuteColumn.clear();
        m_secondColumn.clear();

        m_fractionColumn.clear();
    }

    @Override
    public void deserialize(int count, ByteBuffer buffer, ILongDataSource longDataSource) throws ErrorException {
        // A timestamp carries no long data, so any long data is treated as a protocol error,
        // raised before a byte of the buffer is read.
        if (longDataSource.hasAnyLongData()) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(),
                            "Unexpected long data.");
        }

        // All seven columns read from the same buffer in turn, so this order has to match the
        // order in which the values were written.
        m_yearColumn.decompress(buffer, count);

        m_monthColumn.decompress(buffer, count);
        m_dayColumn.decompress(buffer, count);
        m_hourColumn.decompress(buffer, count);
        m_minuteColumn.decompress(buffer, count);
        m_secondColumn.decompress(buffer, count);

        m_fractionColumn.decompress(buffer, count);

        DefaultColumnContainer.checkNullRowsAreConsistent(
                m_yearColumn,
                m_monthColumn,
                m_dayColumn,
                m_hourColumn,
                m_minuteColumn,
                m_secondColumn,
                m_fractionColumn);
    }

    @Override
    protected LocalDateTime getLocalDateTime() throws ErrorException {
        // Diagnostics go out before the null test, so they are reported for null rows too.
        m_diagnostics.dispatchDiagnostics(getCurrentRow(), getWarningListener());

        // Only the year is tested for null; for a null row the other six columns are never read.
        if (m_yearColumn.isNull()) {
            setWasNull(true);
            return null;
        }

        // Read as signed: wire -1 reaches LocalDate as year 0 and wire -44 as -43, while positive
        // years pass through unchanged.
        final short year = m_yearColumn.getInt16();
        // Zero is raised as an unchecked RuntimeException, not as an ErrorException.
        if (year == 0) {
            throw new RuntimeException("Year (as transmitted on the wire) must not be 0!");
        }
        // for years BCE, the int16 representation is year-1, so we must adjust our number
        LocalDate date = LocalDate.of(year < 0 ? year + 1 : year,
                                      m_monthColumn.getUInt16(),
                                      m_dayColumn.getUInt16());
        int second = m_secondColumn.getUInt16();
        assert second >= 0 && second <= 61;
        // LocalTime rejects seconds above 59, so any leap seconds are added afterwards.
        int leapSeconds = (second > 59 ? second - 59 : 0);
        // The fraction is cast to int and used as nano-of-second. LocalTime.of throws
        // DateTimeException outside 0 to 999,999,999, as it does for a bad hour or minute.
        LocalTime time = LocalTime.of(
                m_hourColumn.getUInt16(),
                m_minuteColumn.getUInt16(),
                second - leapSeconds,
                (int)m_fractionColumn.getUInt32());
        // Example: 23:59:60 on a year's last day is built as 23:59:59 and then shifted one second
        // to 00:00:00 on the next day, which is why the date is taken again from the shifted
        // value. Second 61 shifts by two.
        if (leapSeconds != 0) {
            LocalDateTime shifted = LocalDateTime.of(date, time).plusSeconds(leapSeconds);
            date = shifted.toLocalDate();
            time = shifted.toLocalTime();
        }

        // Reset on every non-null read so that a flag left by an earlier null row does not carry
        // over.
        setWasNull(false);
        return LocalDateTime.of(date, time);
    }

    @Override
    protected void onOverflow(Object value, String type) throws ConversionFailed {
        m_conversionDiags.onOverflow(value, type);
    }

    @Override
    protected void onFractionalTruncation(Object value, int scale, String type) throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(value, scale, type);
    }
}
