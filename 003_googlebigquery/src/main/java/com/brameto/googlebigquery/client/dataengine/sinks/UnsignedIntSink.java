/*
 * Buffers unsigned 32-bit integers for serialization: doSet stores the value as a Long, and
 * addBatch appends it to a single Int32 column with putUInt32, or appends a null when the value is
 * null. serialize compresses the column into the given buffer, and clear empties the column but
 * keeps the held value. Overflow and fractional truncation reports are passed on to the shared
 * ConversionDiagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.UnsignedIntJDBCDataSink;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

public class UnsignedIntSink extends UnsignedIntJDBCDataSink
        implements ClientDataSink
{
    /**
     * Held as a Long because a Java int cannot represent unsigned 32-bit values above
     * 2,147,483,647; addBatch does not reset it, so repeated calls repeat the row.
     */
    private Long m_currentValue = null;
    private final ConversionDiagnostics m_conversionDiags;
    private final Int32ColumnContainer m_column;

    public UnsignedIntSink(ConversionDiagnostics conversionDiags,
                           ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), conversionConfig);
        this.m_conversionDiags = conversionDiags;
        this.m_column = new Int32ColumnContainer(false,
                m_conversionDiags.getLog());
    }

    @Override
    public void addBatch()
    {
        if (m_currentValue == null)
        {
            m_column.putNull();
        }
        else
        {
            // The Long is narrowed into the 32-bit column by putUInt32, which treats the value as
            // unsigned.
            m_column.putUInt32(m_currentValue);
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
        return null;
    }

    @Override
    public void serialize(ResizableByteBuffer buffer)
    {
        m_column.compress(buffer);
    }

    @Override
    protected void doSet(Long value) throws ErrorException
    {
        this.m_currentValue = value;
    }

    @Override
    protected void onOverflow(Object o, String targetType) throws ConversionFailed
    {
        // Forwarded to the shared diagnostics, which may throw ConversionFailed.
        m_conversionDiags.onOverflow(o, targetType);
    }

    @Override
    protected void onFractionalTruncation(Object truncatedValue, int scale,
                                          String targetDataType) throws ConversionFailed
    {
        m_conversionDiags.onFractionalTruncation(truncatedValue, scale, targetDataType);
    }

}
