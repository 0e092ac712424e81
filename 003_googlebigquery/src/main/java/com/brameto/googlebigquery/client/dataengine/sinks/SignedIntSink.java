/*
 * Collects signed 32-bit integers one row at a time into a signed Int32ColumnContainer and writes
 * that column out when asked. doSet stores the value for the current row, and addBatch appends it
 * to m_column, as a null when no value is held. serialize compresses the entries appended so far
 * into the row output, and clear empties the column. The inherited conversion logic reports
 * overflow and fractional truncation, and these reports are passed to the shared
 * ConversionDiagnostics, which also supplies the column's log.
 */
package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.SignedIntJDBCDataSink;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Sink for signed int values that writes them to the underlying column container.
 */
public class SignedIntSink extends SignedIntJDBCDataSink implements ClientDataSink{
    /**
     * The current value to write to m_column on the next addBatch().
     */
    private Integer m_currentValue = null;

    private final Int32ColumnContainer m_column;
    private final ConversionDiagnostics m_conversionDiags;

    /**
     * @param conversionDiags the ConversionDiagnostics for reporting various conversion problems.
     * @param conversionConfig user best effort conversion configuration
     */
    public SignedIntSink(ConversionDiagnostics conversionDiags, ConversionConfig conversionConfig) {
        super(conversionDiags.getWarningListener(), conversionConfig);

        m_conversionDiags = conversionDiags;

        // The column is created as signed, which matches the putSInt32 writes in addBatch.
        m_column = new Int32ColumnContainer(/*signed=*/true, m_conversionDiags.getLog());
    }

    @Override
    public void addBatch() {
        // A null holder value produces a null entry, so the column gets exactly one entry for each
        // addBatch call.
        if (m_currentValue == null) {
            m_column.putNull();
        } else {
            // The Integer is unboxed, which is safe because the null case was handled above.
            m_column.putSInt32(m_currentValue);
        }
    }

    @Override
    protected void onOverflow(Object paramValue, String warningTypeName) throws ConversionFailed {
        m_conversionDiags.onOverflow(paramValue, warningTypeName);
    }

    @Override
    protected void onFractionalTruncation(Object paramValue,
            int scale, 
            String warningTypeName) 
        throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(paramValue, scale, warningTypeName);
    }

    @Override
    public void clear() {
        // Only the column is reset. m_currentValue keeps whatever doSet last stored.
        m_column.clear();
    }
    
    @Override
    protected void doSet(Integer value) throws ErrorException {
        m_currentValue = value;
    }
    
    @Override
    public StreamPartitioner getCurrentStream() {
        // No streamed input is supported, so this always returns null.
        return null;
    }
    
    @Override
    public void serialize(ResizableByteBuffer rowOutput) {
        m_column.compress(rowOutput);
    }
}
