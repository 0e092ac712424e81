/*
 * Stores each UUID across five column containers: an unsigned 32-bit part, two unsigned 16-bit
 * parts, an 8-byte binary part and a validity flag. doSet holds the value for the current row, and
 * addBatch splits it into its parts, or appends a null to all five columns when nothing is held.
 * serialize compresses the five columns into the row output in a fixed order, and clear empties
 * them all. Overflow and fractional-truncation reports are passed to the shared
 * ConversionDiagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.NumberUtils;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.BinaryColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int8ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.GuidJDBCDataSink;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Sink for guid/uuid values that writes them to the underlying column containers.
 */
public class GuidSink extends GuidJDBCDataSink implements ClientDataSink {
    /**
     * The current value to write to m_data1Column, m_data2Column, etc. on the next addBatch().
     */
    private UUID m_currentValue = null;

    /**
     * Holds the top 32 bits of the UUID's most significant half. For 0x0123456789ABCDEF that is
     * 0x01234567.
     */
    private final Int32ColumnContainer m_data1Column;
    private final Int16ColumnContainer m_data2Column;
    private final Int16ColumnContainer m_data3Column;
    /**
     * Holds the least significant 64 bits as 8 bytes.
     */
    private final BinaryColumnContainer<Object> m_data4Column;
    /**
     * Receives true for each non-null row and null otherwise, so a present UUID can be told apart
     * from a missing one.
     */
    private final Int8ColumnContainer m_isValidColumn;

    private final ConversionDiagnostics m_conversionDiags;

    /**
     * One scratch buffer is reused for every row to lay out the low 64 bits in big-endian order.
     * For example, 0x1122334455667788 becomes the bytes 11 22 33 44 55 66 77 88.
     */
    private final ByteBuffer m_byteBuff = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
    
    /**
     * @param conversionDiags the ConversionDiagnostics for reporting various conversion problems.
     * @param conversionConfig user best effort conversion configuration
     */
    public GuidSink(ConversionDiagnostics conversionDiags, ConversionConfig conversionConfig) {
        super(conversionDiags.getWarningListener(), conversionConfig);

        m_conversionDiags = conversionDiags;

        m_data1Column = new Int32ColumnContainer(/*signed=*/false, m_conversionDiags.getLog());
        m_data2Column = new Int16ColumnContainer(/*signed=*/false, m_conversionDiags.getLog());
        m_data3Column = new Int16ColumnContainer(/*signed=*/false, m_conversionDiags.getLog());
        m_data4Column = new BinaryColumnContainer<Object>(m_conversionDiags.getLog(), Object.class);
        m_isValidColumn = new Int8ColumnContainer(/*signed=*/false, m_conversionDiags.getLog());
    }

    @Override
    public void addBatch() {
        // Every column gets a null together, which keeps the five columns at the same entry count
        // so that their entries line up row by row.
        if (m_currentValue == null) {
            m_data1Column.putNull();
            m_data2Column.putNull();
            m_data3Column.putNull();
            m_data4Column.putNull();
            m_isValidColumn.putNull();
        } else {
            // The most significant bits are split into 32, 16 and 16 bit parts; the least significant
            // bits are written as 8 big-endian bytes.
            m_data1Column.putUInt32(NumberUtils.intToUInt32((int)(m_currentValue.getMostSignificantBits() >>> 32)));
            // The unsigned shift followed by the cast to short keeps bits 16 to 31. For
            // 0x0123456789ABCDEF that gives 0x89AB, which is negative as a signed short. It goes
            // through NumberUtils.shortToUInt16 before it reaches putUInt16.
            m_data2Column.putUInt16(NumberUtils.shortToUInt16((short)(m_currentValue.getMostSignificantBits() >>> 16)));
            // The plain cast keeps the lowest 16 bits. In the example above that is 0xCDEF.
            m_data3Column.putUInt16(NumberUtils.shortToUInt16((short)m_currentValue.getMostSignificantBits()));
            // This resets the position to 0. Without it, the second row's putLong would throw a
            // BufferOverflowException, because the first row left the position at the 8-byte
            // limit.
            m_byteBuff.clear();
            m_byteBuff.putLong(m_currentValue.getLeastSignificantBits());
            // The array is cloned because m_byteBuff is overwritten on the next row. The clone
            // gives the column its own 8 bytes for this row.
            m_data4Column.putBinary(m_byteBuff.array().clone());

            m_isValidColumn.putBoolean(true);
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
        m_data1Column.clear();
        m_data2Column.clear();
        m_data3Column.clear();
        m_data4Column.clear();
        m_isValidColumn.clear();
    }

    @Override
    protected void doSet(UUID value) throws ErrorException {
        m_currentValue = value;
    }

    @Override
    public StreamPartitioner getCurrentStream() {
        return null;
    }

    @Override
    public void serialize(ResizableByteBuffer rowOutput) {
        // The order of these compress calls fixes the order in which the five parts appear in
        // rowOutput.
        m_data1Column.compress(rowOutput);
        m_data2Column.compress(rowOutput);
        m_data3Column.compress(rowOutput);
        m_data4Column.compress(rowOutput);
        m_isValidColumn.compress(rowOutput);
    }
}
