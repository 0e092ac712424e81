/*
 * Collects Boolean values one row at a time into an Int8ColumnContainer and writes that column to
 * a buffer on request. The base sink passes each converted value to doSet, which only holds it in
 * a field. addBatch then appends that value, or a null entry when it is null, and serialize
 * compresses every appended entry into the caller's buffer. clear empties the column so the sink
 * can be refilled. Overflow and fractional-truncation reports go to the shared conversion
 * diagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int8ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.BitBooleanJDBCDataSink;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Column sink for Boolean data type.
 */
public class BitBooleanSink extends BitBooleanJDBCDataSink implements ClientDataSink
{
    /**
     * The value in the currently processed row.
     */
    private Boolean m_currentValue = null;

    /**
     * The diagnostics for conversions.
     */
    private final ConversionDiagnostics m_conversionDiags;

    /**
     * The column for storing the data.
     */
    private final Int8ColumnContainer m_column;

    /**
     * Construct a BitBooleanSink.
     * 
     * @param conversionDiags The diagnostics for the sink.
     * @param conversionConfig Configuration for conversions.
     */
    public BitBooleanSink(final ConversionDiagnostics conversionDiags,
            final ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), conversionConfig);

        m_conversionDiags = conversionDiags;
        // The log comes from the diagnostics object, so the column and the conversion reporting
        // write to the same log.
        m_column = new Int8ColumnContainer(false, m_conversionDiags.getLog());
    }


    @Override
    public void addBatch()
    {
        // A null from doSet, or no doSet since construction, appends a null entry. The held value
        // is not reset after appending, so two addBatch calls without a new doSet append the same
        // value twice.
        if (null == m_currentValue)
        {
            // Store a NULL value
            m_column.putNull();
        }
        else
        {
            // Store the object value.
            m_column.putBoolean(m_currentValue);
        }
    }

    @Override
    public void clear()
    {
        m_column.clear();
    }


    @Override
    public void serialize(final ResizableByteBuffer buffer)
    {
        m_column.compress(buffer);
    }

    @Override
    protected void doSet(final Boolean value) throws ErrorException
    {
        m_currentValue = value;
    }

    @Override
    public StreamPartitioner getCurrentStream()
    {
        // Boolean values are never streamed, so callers always get null here.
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
