package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.column.DefaultColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.LocalTimeJDBCDataSource;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.time.LocalTime;

/**
 * <p>A source for accessing TIME data. This implementation leverages having four independent integer column
 * descriptions for the underlying scalar field set for a value composing a single value.</p>
 */
public class TimeSource extends LocalTimeJDBCDataSource implements ClientDataSource
{
    /**
     * A helper for performing data conversion upon the retrieval of data
     */
    private final ConversionDiagnostics m_conversionDiags;

    /**
     * The current set of hour data represented by this column.
     */
    private final Int16ColumnContainer m_hourColumn;

    /**
     * The current set of minute data represented by this column.
     */
    private final Int16ColumnContainer m_minuteColumn;

    /**
     * The current set of second data represented by this column.
     */
    private final Int16ColumnContainer m_secondColumn;

    /**
     *  The current set of nanosecond data represented by this column.
     */
    private final Int32ColumnContainer m_fractionColumn;

    /*
     * A container for the dispatch of diagnostic logic when stepping in the row set.
     */
    private final IColumnDiagnostics m_diagnostics;


    /**
     * Construct a new source.
     *
     * @param impliedTypeMetadata           The type metadata of the column.
     * @param conversionDiags   A helper for data conversion while retrieving data.
     * @param diagnostics       A container for diagnostics that should be dispatched when stepping through the row set.
     * @param conversionConfig  A configuration for how data retrieved from the source should be converted, if at all.
     */
    public TimeSource(TypeMetadata impliedTypeMetadata, ConversionDiagnostics conversionDiags, IColumnDiagnostics diagnostics, ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), impliedTypeMetadata, conversionConfig);
        m_conversionDiags = conversionDiags;
        // Hour, minute, second and fraction are four separate columns that together make one value
        // per row. All four must stay on the same row.
        m_hourColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_minuteColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_secondColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_fractionColumn = new Int32ColumnContainer(false, m_conversionDiags.getLog());
        m_diagnostics = diagnostics;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumRows()
    {
        // The hour column stands for all four. Row count and position are read from it because
        // every column is moved and filled together.
        return m_hourColumn.numRows();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentRow()
    {
        return m_hourColumn.getCurrentRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCurrentRow(int rowIndex)
    {
        // All four cursors move together. If one is skipped, getLocalTime combines fields from
        // different rows.
        m_hourColumn.move(rowIndex);
        m_minuteColumn.move(rowIndex);
        m_secondColumn.move(rowIndex);
        m_fractionColumn.move(rowIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        m_hourColumn.clear();
        m_minuteColumn.clear();
        m_secondColumn.clear();
        m_fractionColumn.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deserialize(int numRows, ByteBuffer source, ILongDataSource longDataSource) throws ErrorException
    {
        if (longDataSource.hasAnyLongData())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(), "Unexpected long data.");
        }

        // The order must match the batch layout: hour, minute, second, then fraction. Each call
        // consumes numRows values from the same buffer.
        m_hourColumn.decompress(source, numRows);
        m_minuteColumn.decompress(source, numRows);
        m_secondColumn.decompress(source, numRows);
        m_fractionColumn.decompress(source, numRows);

        // Null rows must be identical across the four columns. That is what lets getLocalTime test
        // only the hour column for null.
        DefaultColumnContainer.checkNullRowsAreConsistent(m_hourColumn, m_minuteColumn, m_secondColumn, m_fractionColumn);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected LocalTime getLocalTime() throws ErrorException
    {
        m_diagnostics.dispatchDiagnostics(getCurrentRow(), getWarningListener());

        // Only the hour column is tested; the consistency check in deserialize makes the others
        // agree.
        if (m_hourColumn.isNull())
        {
            setWasNull(true);
            return null;
        }

        final int ss = m_secondColumn.getUInt16();

        // These range checks run only with assertions enabled. The fraction is at most 999999999,
        // so the int cast below cannot overflow.
        assert ss >= 0 && ss <= 61;
        assert m_fractionColumn.getUInt32() >= 0 && m_fractionColumn.getUInt32() <= 999999999;


        // LocalTime rejects leap seconds (60, 61), so the seconds are capped at 59
        // and the extra seconds are added afterwards.
        final int leapExtra =  ss > 59 ? ss - 59 : 0;


        // Worked example: ss 61 gives leapExtra 2. The time is built with second 59, then 2
        // seconds are added, so 23:59:61 becomes 00:00:01 because LocalTime wraps at midnight.
        LocalTime result = LocalTime.of
        (
                m_hourColumn.getUInt16(),
                m_minuteColumn.getUInt16(),
                ss -                               leapExtra, // ss is <= 61, leapExtra ranges from 0 to 2
                (int) m_fractionColumn.getUInt32()
        );

        if (leapExtra != 0)
        {
            result = result.plusSeconds(leapExtra);
        }

        // wasNull is set on both paths, so it always reflects this read, not a null row read
        // before.
        setWasNull(false);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOverflow(Object value, String targetTypeName) throws ConversionFailed {
        // Conversion problems are forwarded to the shared diagnostics, the same as in the other
        // sources.
        m_conversionDiags.onOverflow(value, targetTypeName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFractionalTruncation(Object value, int declaredScale, String typeName) throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(value, declaredScale, typeName);
    }
}
