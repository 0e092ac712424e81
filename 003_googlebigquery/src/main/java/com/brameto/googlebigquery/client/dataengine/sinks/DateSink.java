package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.LocalDateJDBCDataSink;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.time.LocalDate;

/**
 * Column sink for Date type.
 */
public class DateSink extends LocalDateJDBCDataSink implements ClientDataSink
{
    /**
     * The value in the currently processed row.
     */
    private LocalDate m_currentValue = null;

    /**
     * The diagnostics for conversions.
     */
    private final ConversionDiagnostics m_conversionDiags;

    /**
     * The columns for storing the Date data.
     */
    private final Int16ColumnContainer m_yearColumn;
    private final Int16ColumnContainer m_monthColumn;
    private final Int16ColumnContainer m_dayColumn;

    /**
     * Construct a DateSink.
     * 
     * @param conversionDiags The diagnostics for the sink.
     * @param conversionConfig Configuration for conversions.
     */
    public DateSink(final ConversionDiagnostics conversionDiags, final ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), conversionConfig);

        m_conversionDiags = conversionDiags;
        m_yearColumn = new Int16ColumnContainer(true, m_conversionDiags.getLog());
        m_monthColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_dayColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());
    }


    @Override
    public void addBatch()
    {
        // NULL goes into all three columns so they keep the same row count and stay aligned.
        if (null == m_currentValue)
        {
            // Store a NULL value
            m_yearColumn.putNull();
            m_monthColumn.putNull();
            m_dayColumn.putNull();
        }
        else
        {
            // Store the date broken up into year, month & day.

            m_yearColumn.putSInt16(getCurrValueYearAsSInt16());
            // Month (1-12) and day (1-31) are always positive, so the unsigned put is used.
            m_monthColumn.putUInt16(m_currentValue.getMonthValue());
            m_dayColumn.putUInt16(m_currentValue.getDayOfMonth());
        }
    }

    /**
     * Year as stored: 2024 stays 2024, year 0 becomes -1, year -5 becomes -6. Years above 9999 or
     * below -9998 throw IllegalArgumentException, which is unchecked and escapes addBatch.
     */
    private short getCurrValueYearAsSInt16()
    {
        // Only called from addBatch after the null check.
        assert m_currentValue != null;

        int year = m_currentValue.getYear();
        if (year <= 0)
        {
            // Shift non-positive years down by one so that there is no year zero
            // (year 0, i.e. 1 BCE, becomes -1).
            --year;
        }

        // Year is stored as a SINT16, limited to four digits.
        if (-9999 <= year && year <= 9999)
        {
            return (short) year;
        }
        else
        {
            // The message shows the year after the shift, so a LocalDate year of -9999 is reported
            // as -10000.
            throw new IllegalArgumentException("Year must be in the range [-9999,9999]. Was: " + year);
        }
    }

    @Override
    public void clear()
    {
        m_yearColumn.clear();
        m_monthColumn.clear();
        m_dayColumn.clear();
    }


    @Override
    public void serialize(final ResizableByteBuffer buffer)
    {
        // Year, month, day in this order form the serialized layout; addBatch and clear keep the
        // three columns in step.
        m_yearColumn.compress(buffer);
        m_monthColumn.compress(buffer);
        m_dayColumn.compress(buffer);
    }

    @Override
    protected void doSet(final LocalDate value) throws ErrorException
    {
        m_currentValue = value;
    }

    @Override
    public StreamPartitioner getCurrentStream()
    {
        return null;
    }


    @Override
    protected void onOverflow(final Object value, final String targetType) throws ConversionFailed
    {
        m_conversionDiags.onOverflow(value, targetType);
    }

    @Override
    protected void onFractionalTruncation(final Object value, final int valueScale, final String targetType)
            throws ConversionFailed
    {
        m_conversionDiags.onFractionalTruncation(value, valueScale, targetType);
    }
}
