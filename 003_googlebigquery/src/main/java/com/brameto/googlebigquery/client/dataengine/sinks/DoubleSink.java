/*
 * Collects Double values row by row into a DoubleColumnContainer and writes that column out on
 * request. Each converted value from the base sink arrives through doSet and is held until
 * addBatch appends it, or appends a null entry when it is null. serialize then compresses all
 * appended entries into the caller's buffer, and clear empties the column for reuse. Overflow and
 * fractional-truncation reports are passed on to the shared conversion diagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.DoubleColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.DoubleJDBCDataSink;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Column sink for Double type.
 */
public class DoubleSink extends DoubleJDBCDataSink implements ClientDataSink
{
    /**
     * The value in the currently processed row.
     */
    private Double m_currentValue = null;

    /**
     * The diagnostics for conversions.
     */
    private final ConversionDiagnostics m_conversionDiags;

    /**
     * The column for storing the data.
     */
    private final DoubleColumnContainer m_column;

    /**
     * Construct a DoubleSink.
     * 
     * @param conversionDiags The diagnostics for the sink.
     * @param conversionConfig Configuration for conversions.
     */
    public DoubleSink(final ConversionDiagnostics conversionDiags,
            final ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), conversionConfig);

        m_conversionDiags = conversionDiags;
        m_column = new DoubleColumnContainer(m_conversionDiags.getLog());
    }


    @Override
    public void addBatch()
    {
        // The held value is not cleared after being appended, so a second addBatch without a fresh
        // doSet repeats the previous row's value.
        if (null == m_currentValue)
        {
            // Store a NULL value
            m_column.putNull();
        }
        else
        {
            // Store the object value.
            m_column.putDouble(m_currentValue);
        }
    }

    @Override
    public void clear()
    {
        m_column.clear();
    }

    @Override
    public StreamPartitioner getCurrentStream()
    {
        // This sink never holds a streamable value, so there is no stream to partition and the
        // result is always null.
        return null;
    }


    @Override
    public void serialize(final ResizableByteBuffer buffer)
    {
        m_column.compress(buffer);
    }

    @Override
    protected void doSet(final Double value) throws ErrorException
    {
        m_currentValue = value;
    }


    @Override
    protected void onOverflow(final Object value, final String targetType) throws ConversionFailed
    {
        // Forwarding to the diagnostics object lets all sinks report conversion problems the same
        // way, and that call may throw ConversionFailed instead of returning.
        m_conversionDiags.onOverflow(value, targetType);
    }

    @Override
    protected void onFractionalTruncation(final Object value, final int valueScale, final String targetType)
            throws ConversionFailed
    {
        m_conversionDiags.onFractionalTruncation(value, valueScale, targetType);
    }
}
