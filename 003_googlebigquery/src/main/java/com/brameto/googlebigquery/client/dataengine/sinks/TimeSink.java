/*
 * Stores each LocalTime across four unsigned column containers: hour, minute, second and
 * nanosecond fraction. doSet holds the value for the current row, and addBatch splits it into its
 * four fields, or appends a null to every column when nothing is held. serialize compresses the
 * columns into the row output in a fixed order, and clear empties them all. Overflow and
 * fractional-truncation reports are passed to the shared ConversionDiagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.LocalTimeJDBCDataSink;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.time.LocalTime;

/**
 * Sink for Time values that writes them to the underlying column containers.
 */
public class TimeSink extends LocalTimeJDBCDataSink implements ClientDataSink{
    /**
     * The current value to write to the hour, minute, second and fraction columns on the next addBatch().
     */
    private LocalTime m_currentValue = null;
    
    private final Int16ColumnContainer m_hourColumn;
    private final Int16ColumnContainer m_minuteColumn;
    private final Int16ColumnContainer m_secondColumn;
    /**
     * This is 32 bits wide because the nanosecond value can reach 999,999,999, which is far beyond
     * the 16-bit range used for the other fields.
     */
    private final Int32ColumnContainer m_fractionColumn;
    private final ConversionDiagnostics m_conversionDiags;
    
    /**
     * @param typeMetadata type metadata of the time field
     * @param conversionDiags the ConversionDiagnostics for reporting various conversion problems.
     * @param conversionConfig user best effort conversion configuration
     */
    public TimeSink(TypeMetadata typeMetadata, 
                    ConversionDiagnostics conversionDiags,
                    ConversionConfig conversionConfig) {
        // The type metadata of the time field is passed on to the inherited conversion logic.
        super(conversionDiags.getWarningListener(), typeMetadata, conversionConfig);
        
        m_conversionDiags = conversionDiags;
        
        // Hours (0 to 23), minutes and seconds (0 to 59) all fit in unsigned 16 bits.
        m_hourColumn = new Int16ColumnContainer(/*signed=*/false, m_conversionDiags.getLog());
        m_minuteColumn = new Int16ColumnContainer(/*signed=*/false, m_conversionDiags.getLog());
        m_secondColumn = new Int16ColumnContainer(/*signed=*/false, m_conversionDiags.getLog());
        m_fractionColumn = new Int32ColumnContainer(/*signed=*/false, m_conversionDiags.getLog());
    }
    
    @Override
    public void addBatch() {
        // All four columns get a null together, so their entries stay aligned row by row.
        if (m_currentValue == null) {
            m_hourColumn.putNull();
            m_minuteColumn.putNull();
            m_secondColumn.putNull();
            m_fractionColumn.putNull();
        } else {
            // For 13:45:30.123456789 the four columns receive 13, 45, 30 and 123456789.
            m_hourColumn.putUInt16(m_currentValue.getHour());
            m_minuteColumn.putUInt16(m_currentValue.getMinute());
            m_secondColumn.putUInt16(m_currentValue.getSecond());
            m_fractionColumn.putUInt32(m_currentValue.getNano());
        }
    }
    
    @Override
    public void clear() {
        m_hourColumn.clear();
        m_minuteColumn.clear();
        m_secondColumn.clear();
        m_fractionColumn.clear();
    }
    
    @Override
    public void serialize(ResizableByteBuffer rowOutput) {
        // The order of these compress calls fixes the order in which hour, minute, second and
        // fraction appear in rowOutput.
        m_hourColumn.compress(rowOutput);
        m_minuteColumn.compress(rowOutput);
        m_secondColumn.compress(rowOutput);
        m_fractionColumn.compress(rowOutput);        
    }

    @Override
    protected void doSet(LocalTime value) throws ErrorException {
        m_currentValue = value;
    }

    @Override
    public StreamPartitioner getCurrentStream() {
        // No streamed input is supported, so this always returns null.
        return null;
    }
    
    @Override
    protected void onOverflow(Object paramValue, String warningTypeName) throws ConversionFailed {
        m_conversionDiags.onOverflow(paramValue, warningTypeName);
    }

    @Override
    protected void onFractionalTruncation(Object paramValue, int scale, String warningTypeName) 
        throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(paramValue, scale, warningTypeName);
    }
}
