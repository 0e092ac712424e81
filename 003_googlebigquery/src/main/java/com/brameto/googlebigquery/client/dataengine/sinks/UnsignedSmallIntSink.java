/*
 * Buffers unsigned 16-bit integers for serialization: doSet keeps the value as an Integer, and
 * addBatch writes it into an Int16 column with putUInt16, or writes a null entry when no value is
 * set. serialize compresses the column into the supplied buffer, and clear empties the column
 * while leaving the held value in place. Overflow and fractional truncation reports are handed to
 * the shared ConversionDiagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.UnsignedSmallIntJDBCDataSink;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

public class UnsignedSmallIntSink extends UnsignedSmallIntJDBCDataSink
        implements ClientDataSink
{
    /**
     * Held as an Integer because a Java short only reaches 32,767, below the unsigned 16-bit
     * maximum of 65,535; addBatch does not reset it, so repeated calls repeat the row.
     */
    private Integer m_currentValue = null;
    private final ConversionDiagnostics m_conversionDiags;
    private final Int16ColumnContainer m_column;

    public UnsignedSmallIntSink(ConversionDiagnostics conversionDiags,
                                ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), conversionConfig);
        this.m_conversionDiags = conversionDiags;
        this.m_column = new Int16ColumnContainer(false,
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
            // putUInt16 stores the Integer in the 16-bit column as an unsigned value.
            m_column.putUInt16(m_currentValue);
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
    public void serialize(ResizableByteBuffer resizableByteBuffer)
    {
        m_column.compress(resizableByteBuffer);
    }

    @Override
    protected void doSet(Integer value) throws ErrorException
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
