/*
 * Rebuilds UUID values for GUID columns from five parallel column containers decoded out of one
 * buffer: a 32-bit part, two 16-bit parts, an 8-byte binary part and a validity flag. deserialize
 * reads the five containers in a fixed order, while setCurrentRow and clear keep all five on the
 * same row. get assembles the UUID for the current row lazily and caches it until the row changes
 * or new data is loaded. The high long is packed from the three integer parts, and the low long is
 * read big-endian from the binary part through a reusable byte stream.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.column.BinaryColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.DefaultColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int8ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.GuidJDBCDataSource;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 *  ClientDataSource implementation for guid
 */
public class GuidSource extends GuidJDBCDataSource implements ClientDataSource
{

    private final ConversionDiagnostics                         m_conversionDiags;
    private final Int32ColumnContainer                          m_data1Column;
    private final Int16ColumnContainer                          m_data2Column;
    private final Int16ColumnContainer                          m_data3Column;
    private final BinaryColumnContainer<Object>                 m_data4Column;
    private final Int8ColumnContainer                           m_isValidColumn;
    private final IColumnDiagnostics                            m_diagnostics;
    /**
     * Reused for every UUID build. It is reset before each fill, so its byte count reflects only
     * the current row's Data4 bytes.
     */
    private final ByteOutputStreamToLong                        m_bytesToLong = new ByteOutputStreamToLong();

    /**
     * UUID for the current row, or null when it has not been built yet. setCurrentRow, clear and
     * deserialize all drop it, so a value built for one row is never returned for another.
     */
    private java.util.UUID                                      m_cachedCurrValue = null;

    /**
     * @param conversionDiags
     *            Context to use for checking overflow/truncation conditions
     * @param diagnostics
     *            Issues warnings always (other than perf-based warnings)
     * @param conversionConfig
     *            the conversion configuration
     */
    public GuidSource(
        ConversionDiagnostics conversionDiags,
        IColumnDiagnostics diagnostics,
        ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), conversionConfig);
        m_conversionDiags = conversionDiags;
        m_data1Column = new Int32ColumnContainer(false, m_conversionDiags.getLog());
        m_data2Column = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_data3Column = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_data4Column = new BinaryColumnContainer<Object>(m_conversionDiags.getLog(), Object.class);
        m_isValidColumn = new Int8ColumnContainer(false, m_conversionDiags.getLog());
        m_diagnostics = diagnostics;
    }

    @Override
    public int getNumRows()
    {
        return m_data1Column.numRows();
    }

    @Override
    public int getCurrentRow()
    {
        return m_data1Column.getCurrentRow();
    }

    @Override
    public void setCurrentRow(int rowIndex)
    {
        // Moving to the row that is already current does nothing, which keeps the cached UUID
        // valid.
        if (rowIndex != getCurrentRow())
        {
            // Every container must move, because each one holds one part of the same logical row.
            m_data1Column.move(rowIndex);
            m_data2Column.move(rowIndex);
            m_data3Column.move(rowIndex);
            m_data4Column.move(rowIndex);
            m_isValidColumn.move(rowIndex);
            m_cachedCurrValue = null;
        }
    }

    @Override
    public void clear()
    {
        m_data1Column.clear();
        m_data2Column.clear();
        m_data3Column.clear();
        m_data4Column.clear();
        m_isValidColumn.clear();
        m_cachedCurrValue = null;
    }

    @Override
    public void deserialize(
            final int numRows, 
            final ByteBuffer byteBuffer,
            final ILongDataSource longSource) throws ErrorException
    {
        // GUID has no long-data path, so any long data for the chunk is rejected before the buffer
        // is touched.
        if (longSource.hasAnyLongData()) 
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(),"Unexpected long data.");
        }
        
        // The five containers read from the same buffer one after another, so this order has to
        // match the order in which the parts were encoded.
        m_data1Column.decompress(byteBuffer, numRows);
        m_data2Column.decompress(byteBuffer, numRows);
        m_data3Column.decompress(byteBuffer, numRows);
        m_data4Column.decompress(byteBuffer, numRows);
        m_isValidColumn.decompress(byteBuffer, numRows);

        // The five containers are checked together for their null rows. The cache is dropped
        // afterwards because the current row now refers to newly loaded data.
        DefaultColumnContainer.checkNullRowsAreConsistent(
            m_data1Column, m_data2Column, m_data3Column, m_data4Column, m_isValidColumn);
        m_cachedCurrValue = null;

    }
    
    /**
     * Builds the UUID from the parts at the current row. get calls it only when the first part's
     * row is not null.
     */
    private java.util.UUID createUUID() throws ErrorException 
    {
        // A row that is not null but carries a false validity flag is rejected as a protocol
        // error.
        if (!m_isValidColumn.getBoolean()) 
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(),"IsValid flag was false");
        }
        
        // The first part fills the upper 32 bits, and the two 16-bit parts fill the next 16 bits
        // and the lowest 16 bits. For example, parts 0x12345678, 0x9ABC and 0xDEF0 pack to
        // 0x123456789ABCDEF0.
        long top = m_data1Column.getUInt32() << 32L;
        top |= ((long)m_data2Column.getUInt16()) << 16L;
        top |= m_data3Column.getUInt16();
        
        try
        {
            m_bytesToLong.reset();
            m_data4Column.pushToStream(m_bytesToLong);            
        } catch (IOException e) 
        {
            // The stream's checked IOException is rethrown unchecked, because this method declares
            // only ErrorException.
            throw new RuntimeException(e);
        }
        
        // This throws unless exactly 8 bytes were pushed for the current row.
        long bottom = m_bytesToLong.getLong();
        
        return new java.util.UUID(top, bottom);
    }

    @Override
    public java.util.UUID get() throws ErrorException
    {
        m_diagnostics.dispatchDiagnostics(getCurrentRow(), getWarningListener());
        
        // A null row never builds a UUID, so null is passed to returnObject. For a non-null row
        // the UUID is built once and then reused by later calls on the same row.
        if (m_cachedCurrValue == null && !m_data1Column.isNull()) 
        {            
            m_cachedCurrValue = createUUID();
            assert (m_cachedCurrValue != null);
        }
        return returnObject(m_cachedCurrValue);
    }

    @Override
    protected void onOverflow(Object value, String conversionInfo) throws ConversionFailed
    {
        // Overflow reports go to the column's shared conversion context.
        m_conversionDiags.onOverflow(value, conversionInfo);
    }

    @Override
    protected void onFractionalTruncation(Object value, int scale, String conversionInfo) throws ConversionFailed
    {
        // Truncation reports go to the same per-column conversion context.
        m_conversionDiags.onFractionalTruncation(value, scale, conversionInfo);
    }
  
    // 
    //  Fast UUID detail: collects the 8 bytes of Data4 and reads them as a big-endian long
    // 
    private static class ByteOutputStreamToLong extends ByteArrayOutputStream
    {
        public ByteOutputStreamToLong()
        {
            // The initial capacity of 8 matches the single Data4 value the stream is meant to
            // hold.
            super(8);
        }
    
        long getLong() throws ErrorException
        {
            // With fewer or more than 8 bytes the buffer cannot form one long, so the row is
            // rejected as a protocol error.
            if (count != 8)
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(),"Data4 was wrong length: " + count);
            }
            // The bytes are read big-endian, with buf[0] as the most significant byte, so bytes 01
            // 02 03 04 05 06 07 08 give 0x0102030405060708. Masking each byte with 0xff stops
            // negative bytes from sign-extending into the higher bits.
            return ((((long)buf[0] & 0xff) << 56) | (((long)buf[1] & 0xff) << 48) |
                   (((long)buf[2] & 0xff) << 40) | (((long)buf[3] & 0xff) << 32) |
                   (((long)buf[4] & 0xff) << 24) | (((long)buf[5] & 0xff) << 16) |
                   (((long)buf[6] & 0xff) << 8) | (((long)buf[7] & 0xff)));
        }
    }
}
