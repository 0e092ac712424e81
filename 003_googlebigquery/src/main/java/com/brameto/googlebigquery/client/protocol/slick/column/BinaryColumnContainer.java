/*
 * Holds one column of variable-length byte-array cells in the slick columnar format, with separate
 * write and read storage. Rows are appended through putBinary or putNull, often via the nested
 * ValueHolder. compress then packs the non-null arrays to the front, encodes them into a
 * ResizableByteBuffer and clears the row state. decompress decodes a batch of rows as the mapped
 * type into m_decompressed. The read accessors then serve the cell at the cursor set by move, so
 * move must come before any read.
 */
package com.brameto.googlebigquery.client.protocol.slick.column;

import com.brameto.googlebigquery.client.dataengine.sinks.SlickValueHolder;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableBinaryField;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableBinaryField;
import com.brameto.googlebigquery.slick.SlickColumn;
import com.brameto.googlebigquery.slick.SlickUtil;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A column container that contains ETC type content. It is used to store any Binary and String based content.
 */
public class BinaryColumnContainer<T> extends DefaultColumnContainer implements ReadableBinaryField
{   
    /**
     * Write-side storage with one array reference per appended row. compress overwrites it in
     * place so the non-null entries sit at the front; slots at or past m_numRows hold leftovers.
     */
    private byte[][] m_primitiveArray;
    /**
     * Read-side storage filled by decompress. Every read accessor here takes the cell at
     * m_currentRow from this object, so rows added with putBinary cannot be read back through
     * getBinary.
     */
    private final SlickColumn.DecompressedETCColumn<T> m_decompressed = new SlickColumn.DecompressedETCColumn<T>();
    /**
     * Target type handed to the column decoder on each decompress.
     */
    private final Class<T> m_mappedType;
    
    public BinaryColumnContainer(ILogger log, Class<T> mappedType)
    {
        super(log, SlickColumn.ColumnType.ETC, SlickUtil.createSlickColumn(SlickColumn.ColumnType.ETC));
        m_primitiveArray = new byte[INITIAL_SIZE][]; 
        m_mappedType = mappedType;
    }
    
    public void compress(ResizableByteBuffer buffer)
    {
        // presize the buffer
        buffer.allow(SlickUtil.Presize(m_primitiveArray, m_numRows, m_isNulls));
        LogUtilities.logTrace(
              "buffer length:\n" + buffer.getBuffer().array().length + "\n" +
              "buffer limit: " + buffer.limit() + "\n" +
              "buffer position: " + buffer.position() + "\n" +
              "internal array size: " + m_primitiveArray.length + "\n" +
              "number of rows: " + m_numRows + "\n" +
              "number of nulls: " + m_isNulls.cardinality(),
              m_logger);

        // get rid of nulls
        if (!m_isNulls.isEmpty())
        {
            // Slides non-null arrays down over the null slots, starting at the first null. With
            // rows [a, null, b, null, c], the index starts at 1: b moves to slot 1, the null at 3
            // is skipped and c moves to slot 2, giving [a, b, c].
            int nonNullIteratorIndex = m_isNulls.nextSetBit(0);
            for (int i = nonNullIteratorIndex + 1; i < m_numRows; ++i)
            {
                if (!m_isNulls.get(i))
                {
                    m_primitiveArray[nonNullIteratorIndex++] = m_primitiveArray[i];
                }
            }
        }
        
        // move the buffer position up by how much the column compressed itself
        buffer.position(
              m_slickColumn.compress(
                    buffer.getBuffer().array(),
                    buffer.position() + buffer.getBuffer().arrayOffset(),
                    m_primitiveArray,
                    m_numRows, 
                    m_isNulls)
              - buffer.getBuffer().arrayOffset());

        // clean up
        clear();
    }

    public void decompress(ByteBuffer buffer, int numRows)
    {
        super.decompress(numRows);
        // The base call clears the row state and sets m_numRows. The decoded cells and the null
        // bits go into m_decompressed and m_isNulls, and the buffer position is advanced by the
        // same offset arithmetic as compress.
        buffer.position(m_slickColumn.decompress(buffer.array(), buffer.position() + buffer.arrayOffset(), numRows, m_mappedType, m_decompressed, m_isNulls) - buffer.arrayOffset());
    }

    public void putBinary(byte[] value)
    {
        appendRow();
        // Stores the caller's array reference without copying, so changing that array before
        // compress changes the encoded cell.
        m_primitiveArray[m_numRows - 1] = value; 
    }

    public byte[] getBinary()
    {
        return m_decompressed.getByteArray(m_currentRow);
    }
    
    /**
     * Queries the column container for a reusable T value for that cell.
     * @param factory the factory that will be used to create a new instance
     */
    public T getOrCreate(OutputStream buffer, SlickColumn.DecompressedETCColumn.Factory<T> factory) throws IOException{
        
        return m_decompressed.getOrCreate(m_currentRow, buffer, factory);
    }
    
    @Override
    protected void grow(int minSize)
    {
        // create a new array that is larger by a factor from the current one
        int newLength = calculateNewLength(m_primitiveArray.length, minSize);
        if (newLength > m_primitiveArray.length)
        {
            m_primitiveArray = Arrays.copyOf(m_primitiveArray, newLength);
        }
    }
    
    public InputStream getStream()
    {
        return m_decompressed.getStream(this.m_currentRow);
    }
    
    @Override
    public boolean pushToStream(OutputStream targetStream) throws IOException
    {
        return m_decompressed.pushToStream(this.m_currentRow, targetStream);
    }
    
    // Column content implementation
    
    private static class ValueHolder<T> extends SlickValueHolder<BinaryColumnContainer<T>> implements WriteableBinaryField
    {
        private byte[] m_currentValue;
        
        public ValueHolder(BinaryColumnContainer<T> column)
        {
            super(column);
        }

        @Override
        public void setCurrentValueOnColumn()
        {
            getColumn().putBinary(m_currentValue);
        }

        @Override
        public void setBinary(byte[] value)
        {
            if (value == null)
            {
                // A null array is rejected here; null cells are marked through the container's
                // putNull instead.
                throw new NullPointerException();
            }
            m_currentValue = value;
        }
    }
    
    @Override
    public ValueHolder<T> createValueHolder()
    {
        return new ValueHolder<T>(this);
    }
}
