/*
 * Buffers timestamp values column-wise for serialization: doSet records the latest LocalDateTime,
 * addBatch splits it into seven parallel column containers (year, month, day, hour, minute,
 * second, nanosecond fraction), and serialize compresses those columns into a buffer in that fixed
 * order. A null value becomes a null entry in every column, so all seven columns always gain
 * exactly one entry per addBatch. clear empties the columns but leaves the held value alone.
 * Conversion overflow and truncation events are forwarded to the shared ConversionDiagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.LocalDateTimeJDBCDataSink;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.time.LocalDateTime;

public class TimestampSink extends LocalDateTimeJDBCDataSink implements ClientDataSink
{
    /**
     * Value from the last doSet, or null for a SQL null; neither addBatch nor clear resets it, so
     * calling addBatch twice without a new doSet appends the same row twice.
     */
    private LocalDateTime m_currentValue = null;
    private final ConversionDiagnostics m_conversionDiags;
    /**
     * These seven containers stay row-aligned because addBatch writes to each of them once per
     * call, in both the null and the non-null branch.
     */
    private final Int16ColumnContainer m_yearColumn;
    private final Int16ColumnContainer m_monthColumn;
    private final Int16ColumnContainer m_dayColumn;
    private final Int16ColumnContainer m_hourColumn;
    private final Int16ColumnContainer m_minuteColumn;
    private final Int16ColumnContainer m_secondColumn;
    private final Int32ColumnContainer m_fractionColumn;

    public TimestampSink(TypeMetadata typeMetadata, ConversionDiagnostics conversionDiags,
                         ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), typeMetadata, conversionConfig);
        this.m_conversionDiags = conversionDiags;
        // Only the year column is built with the flag set to true; the other six use false.
        this.m_yearColumn = new Int16ColumnContainer(true,
                m_conversionDiags.getLog());
        this.m_monthColumn = new Int16ColumnContainer(false,
                m_conversionDiags.getLog());
        this.m_dayColumn = new Int16ColumnContainer(false,
                m_conversionDiags.getLog());
        this.m_hourColumn = new Int16ColumnContainer(false,
                m_conversionDiags.getLog());
        this.m_minuteColumn = new Int16ColumnContainer(false,
                m_conversionDiags.getLog());
        this.m_secondColumn = new Int16ColumnContainer(false,
                m_conversionDiags.getLog());
        this.m_fractionColumn = new Int32ColumnContainer(false,
                m_conversionDiags.getLog());
    }

    @Override
    public void addBatch()
    {
        if (m_currentValue == null)
        {
            m_yearColumn.putNull();
            m_monthColumn.putNull();
            m_dayColumn.putNull();
            m_hourColumn.putNull();
            m_minuteColumn.putNull();
            m_secondColumn.putNull();
            m_fractionColumn.putNull();
        }
        else
        {
            // The year is computed before any put call, so if getCurrValueYearAsSInt16 throws, no
            // column has received this row and the columns stay aligned.
            m_yearColumn.putSInt16(getCurrValueYearAsSInt16());
            m_monthColumn.putUInt16(m_currentValue.getMonthValue());
            m_dayColumn.putUInt16(m_currentValue.getDayOfMonth());
            m_hourColumn.putUInt16(m_currentValue.getHour());
            m_minuteColumn.putUInt16(m_currentValue.getMinute());
            m_secondColumn.putUInt16(m_currentValue.getSecond());
            // getNano returns 0 to 999,999,999, which fits in an unsigned 32-bit slot.
            m_fractionColumn.putUInt32(m_currentValue.getNano());
        }
    }

    /**
     * Get the year value to serialize across the wire, handling the special cases of negative and/or large numbers.
     *
     * @return year value to serialize across the wire
     */
    private short getCurrValueYearAsSInt16()
    {
        /*
         * At the point of this call, m_currentValue is guaranteed to be non-null
         */
        assert m_currentValue != null;

        // LocalDateTime uses proleptic years, where 0 is 1 BC and -1 is 2 BC.
        int yearValue = m_currentValue.getYear();

        // Year 1 stays 1, year 0 becomes -1, and year -5 becomes -6, so the written value never
        // contains a zero year.
        if (yearValue <= 0)
        {
            // shift non-positive years down by one: 0 -> -1, -1 -> -2
            --yearValue;
        }

        // The range check runs after the shift: year 9999 passes, year 10000 is rejected, and year
        // -9999 becomes -10000 and is rejected.
        if (yearValue < -9999 || yearValue > 9999)
        {
            throw new IllegalArgumentException(
                    "Year must be in the range [-9999,9999]. Was: " + yearValue);
        }

        // After the range check the value fits in a short, so the cast cannot lose bits.
        return (short) yearValue;
    }

    @Override
    public void clear()
    {
        m_yearColumn.clear();
        m_monthColumn.clear();
        m_dayColumn.clear();
        m_hourColumn.clear();
        m_minuteColumn.clear();
        m_secondColumn.clear();
        m_fractionColumn.clear();
    }

    @Override
    public void serialize(ResizableByteBuffer buffer)
    {
        // Columns are compressed one after another into the same buffer, so this order sets the
        // byte layout; it matches the field order used in addBatch and clear.
        m_yearColumn.compress(buffer);
        m_monthColumn.compress(buffer);
        m_dayColumn.compress(buffer);
        m_hourColumn.compress(buffer);
        m_minuteColumn.compress(buffer);
        m_secondColumn.compress(buffer);
        m_fractionColumn.compress(buffer);
    }

    @Override
    protected void doSet(LocalDateTime dateTime) throws ErrorException
    {
        // LocalDateTime is immutable, so keeping the reference is enough; the value is only split
        // into columns when addBatch runs.
        this.m_currentValue = dateTime;
    }

    @Override
    public StreamPartitioner getCurrentStream()
    {
        return null;
    }

    @Override
    protected void onOverflow(Object o, String targetType) throws ConversionFailed
    {
        // Forwarded to the shared diagnostics, which decide whether to warn or throw
        // ConversionFailed.
        m_conversionDiags.onOverflow(o, targetType);
    }

    @Override
    protected void onFractionalTruncation(Object truncatedValue, int scale,
                                          String targetDataType) throws ConversionFailed
    {
        m_conversionDiags.onFractionalTruncation(truncatedValue, scale, targetDataType);
    }

}
