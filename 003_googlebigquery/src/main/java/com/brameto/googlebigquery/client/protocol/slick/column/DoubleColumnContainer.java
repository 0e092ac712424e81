/*
 * Stores one column of double values in the slick format in a primitive array, which serves both
 * writing and reading. Values are appended with putDouble, either directly or through the nested
 * ValueHolder. compress packs the non-null values to the front, encodes them and clears the row
 * state. decompress decodes a batch and then spreads the values back to their row positions,
 * putting 0 in null rows, so getDouble can index by the cursor.
 */
package com.brameto.googlebigquery.client.protocol.slick.column;

import com.brameto.googlebigquery.client.dataengine.sinks.SlickValueHolder;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableDoubleField;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableDoubleField;
import com.brameto.googlebigquery.slick.SlickColumn;
import com.brameto.googlebigquery.slick.SlickUtil;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A column container that contains DBL type content. It is used to store double content.
 */
public class DoubleColumnContainer extends DefaultColumnContainer implements ReadableDoubleField
{
    /**
     * Indexed by row, except between the compaction step and the end of compress, and between
     * decoding and expansion in decompress, when the non-null values are packed at the front.
     */
    private double[] m_primitiveArray;
    
    public DoubleColumnContainer(ILogger log)
    {
        super(log, SlickColumn.ColumnType.DBL, SlickUtil.createSlickColumn(SlickColumn.ColumnType.DBL));
        m_primitiveArray = new double[INITIAL_SIZE];
    }

    public void compress(ResizableByteBuffer buffer)
    {
        // The base call presizes the buffer by column type and row count.
        super.compress(buffer);
        
        // debugging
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
            // Removes null slots by sliding later non-null values down. Nulls at {1,3} over 5 rows
            // leave the three values in slots 0 to 2.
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
        
        // move the buffer position up by how much the column decompressed itself and save the array pointer that will be modified
        buffer.position(m_slickColumn.decompress(
              buffer.array(),
              buffer.position() + buffer.arrayOffset(),
              m_primitiveArray, 
              numRows, 
              m_isNulls)
              - buffer.arrayOffset());

        // put everything where it belongs
        if (!m_isNulls.isEmpty())
        {
            // Walks backward from the last row so each packed value is read before its slot can be
            // overwritten. The walk stops at the first null because earlier rows are already in
            // place. For 5 rows with nulls {1,3} and packed [a, b, c], the source index starts at
            // 2, giving [a, 0, b, 0, c].
            int nullIteratorIndex = m_isNulls.nextSetBit(0);
            int nonNullIteratorIndex = numRows - m_isNulls.cardinality() - 1;
            for (int i = numRows - 1; i >= nullIteratorIndex; --i)
            {
                assert nonNullIteratorIndex <= i;
                m_primitiveArray[i] = m_isNulls.get(i) ? 0 : m_primitiveArray[nonNullIteratorIndex--];
            }
        }
    }

    @Override
    public void putDouble(double value)
    {
        appendRow();
        // appendRow has already grown the array, so index m_numRows - 1 is in range.
        m_primitiveArray[m_numRows - 1] = value;
    }

    @Override
    public double getDouble()
    {
        // Valid only after move has selected a row; a null row reads as 0 after decompress.
        return m_primitiveArray[m_currentRow];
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
    
    // Column content implementation
    
    private static class ValueHolder extends SlickValueHolder<DoubleColumnContainer> implements WriteableDoubleField
    {
        private double m_value;
        
        public ValueHolder(DoubleColumnContainer column)
        {
            super(column);
        }

        @Override
        public void setDouble(double value)
        {
            // Buffered until setCurrentValueOnColumn appends it as a new row.
            m_value = value;
        }

        @Override
        public void setCurrentValueOnColumn()
        {
            getColumn().putDouble(m_value);
        }
    }
    
    @Override
    public ValueHolder createValueHolder()
    {
        return new ValueHolder(this);
    }
}
