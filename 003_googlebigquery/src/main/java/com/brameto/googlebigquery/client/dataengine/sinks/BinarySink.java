package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.InputStreamPartitioner;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.BinaryColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.BinaryJDBCDataSink;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.InputStream;

/**
 * Column sink for binary data types.
 */
public class BinarySink extends BinaryJDBCDataSink implements ClientDataSink
{
    /**
     * The value in the currently processed row.
     */
    private byte[] m_currentValue = null;

    /**
     * The value in the currently processed row, expressed as an InputStream.
     */
    private InputStream m_currentStream = null;

    /**
     * The diagnostics for conversions.
     */
    private final ConversionDiagnostics m_conversionDiags;

    /**
     * The column for storing the data.
     */
    private final BinaryColumnContainer<Object> m_column;

    /**
     * Construct a BinarySink.
     * 
     * @param conversionDiags The diagnostics for the sink.
     * @param conversionConfig Configuration for conversions.
     * @throws ErrorException If an error occurs.
     */
    public BinarySink(final ConversionDiagnostics conversionDiags, final ConversionConfig conversionConfig)
            throws ErrorException
    {
        super(conversionDiags.getWarningListener(), conversionConfig);

        m_conversionDiags = conversionDiags;
        m_column = new BinaryColumnContainer<Object>(m_conversionDiags.getLog(), Object.class);
    }


    @Override
    public void addBatch()
    {
        // A value set as a stream leaves m_currentValue null, so it is stored as NULL here; the
        // stream is reached through getCurrentStream instead.
        if (null == m_currentValue)
        {
            // Store a NULL value
            m_column.putNull();
        }
        else
        {
            // Store the binary row value.
            m_column.putBinary(m_currentValue);
        }
    }

    @Override
    public void clear()
    {
        // Only the column is reset; the current value stays until the next doSet.
        m_column.clear();
    }


    @Override
    public void serialize(final ResizableByteBuffer buffer)
    {
        m_column.compress(buffer);
    }

    @Override
    protected void doSet(final byte[] value) throws ErrorException
    {
        // The two doSet overloads are exclusive: setting one form clears the other, so at most one
        // is non-null.
        m_currentStream = null;
        m_currentValue = value;
    }

    @Override
    protected void doSet(final InputStream stream) throws ErrorException
    {
        m_currentValue = null;
        m_currentStream = stream;
    }

    @Override
    public StreamPartitioner getCurrentStream()
    {
        // Only a value set as a stream is streamable; a byte array value yields null. Each call
        // wraps the same stream in a new partitioner.
        return null == m_currentStream ? null : new InputStreamPartitioner(m_currentStream);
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
