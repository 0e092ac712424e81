/*
 * Shared base for typed column containers in the slick format, keeping the row count, a cursor and
 * a null bitmap. Subclasses keep their own primitive array, sized through grow and
 * calculateNewLength. They implement only the put and get methods of their type; every other typed
 * accessor here throws UnsupportedOperationException. Writing advances the cursor through
 * appendRow. Reading starts with decompress, which resets the state and sizes storage, followed by
 * move calls that position the cursor for the getters and isNull.
 */
package com.brameto.googlebigquery.client.protocol.slick.column;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.sinks.SlickValueHolder;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.slick.SlickColumn;
import com.brameto.googlebigquery.slick.SlickUtil;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.util.BitSet;

/**
 * Base implementation of all column container related calls
 */
public abstract class DefaultColumnContainer implements IColumnContainer
{
    // the initial size of internal column storage
    protected final static int INITIAL_SIZE = 32;

    // the growth factor of the internal column storage
    protected final static double GROWTH_FACTOR = 1.5;

    // used for logging throughout the container
    protected final ILogger m_logger;

    // the column type
    protected final SlickColumn.ColumnType m_slickColumnType;

    // the actual column
    protected final SlickColumn m_slickColumn;

    // all of the nulls in the column
    protected final BitSet m_isNulls;

    // the current offset we are in the set
    protected int m_currentRow;

    // the number of rows in the column
    protected int m_numRows;

    /**
     * A cursor of -1 means no row is selected. appendRow relies on it so that the first write
     * lands on row 0.
     */
    protected DefaultColumnContainer(ILogger logger, SlickColumn.ColumnType type, SlickColumn slickColumn)
    {
        m_isNulls = new BitSet(INITIAL_SIZE);
        m_currentRow = -1;
        m_numRows = 0;
        m_logger = logger;
        m_slickColumnType = type;
        m_slickColumn = slickColumn;
    }

    public abstract SlickValueHolder<?> createValueHolder();
    
    @Override
    public void compress(ResizableByteBuffer buffer)
    {
        // presize the buffer
        buffer.allow(SlickUtil.Presize(m_slickColumnType, m_numRows, m_isNulls));
    }

    /**
     * clear then grow ensures the subclass array can hold numRows before the decoder writes into
     * it. m_numRows is set last because clear zeroes it.
     */
    protected void decompress(int numRows)
    {
        // reset the container and make room for the incoming rows
        clear();
        grow(numRows);
        m_numRows = numRows;
    }

    @Override
    public boolean move()
    {
        return move(m_currentRow + 1);
    }

    @Override
    public boolean move(int row)
    {
        // Moving past the end resets the cursor to -1, so a loop of move() calls stops with false
        // and the next move() starts again at row 0.
        if (row >= m_numRows)
        {
            // we cannot move forward, reset the current row and return false
            m_currentRow = -1;
            return false;
        }
        m_currentRow = row;
        return true;
    }

    @Override
    public int getCurrentRow()
    {
        return m_currentRow;
    }

    @Override
    public void clear()
    {
        // Only the row state is reset; the subclass arrays keep their grown capacity for the next
        // batch.
        m_isNulls.clear();
        m_currentRow = -1;
        m_numRows = 0;        
    }

    @Override
    public void putBoolean(boolean value)
    {  
        // This and the other typed put and get methods below throw unless a subclass overrides the
        // one for its own type.
        throw new UnsupportedOperationException();
    }

    @Override
    public void putFloat(float value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putDouble(double value)
    {  
        throw new UnsupportedOperationException();
    }

    @Override
    public void putSInt8(byte value)
    {  
        throw new UnsupportedOperationException();
    }

    @Override
    public void putUInt8(short value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putSInt16(short value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putUInt16(int value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putSInt32(int value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putUInt32(long value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putSInt64(long value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putUInt64(BigInteger value)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void putUInt64(long value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putBinary(byte[] value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putNull()
    {
        // add a row
        appendRow();

        // then modify it to be null
        m_isNulls.set(m_currentRow);
    }    
    
    @Override
    public boolean getBoolean()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public float getFloat()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public double getDouble()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte getInt8()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public short getUInt8()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public short getInt16()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getUInt16()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getInt32()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public long getUInt32()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getInt64()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public BigInteger getUInt64()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public long getUInt64AsLong()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public byte[] getBinary()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean isNull()
    {
        // Needs the cursor on a row. At -1, BitSet.get throws IndexOutOfBoundsException.
        return m_isNulls.get(m_currentRow);
    }

    @Override
    public boolean isSigned()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int numRows()
    {
        return m_numRows;
    }

    public static void checkNullRowsAreConsistent(DefaultColumnContainer... cs) throws ErrorException
    {
        // Checked only when assertions are enabled; with a single container the loop does nothing.
        assert cs.length > 1;
        BitSet isNull = cs[0].m_isNulls;
        for (int i = 1; i < cs.length; ++i)
        {
            // BitSet.equals compares only the set bits, so containers with different bitmap
            // capacities still match when the same rows are null.
            if (!cs[i].m_isNulls.equals(isNull))
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(), "Slick columns not consistent for NULL");
            }
        }
    }

    protected abstract void grow(int minRows);

    protected int calculateNewLength(int currentCount, int minRows)
    {
        // Returns the capacity unchanged only when the request is strictly smaller. Otherwise it
        // takes the larger of 1.5 times the capacity and the request. For a capacity of 32, a
        // request of 32 gives 48 and a request of 100 gives 100.
        if (minRows < currentCount)
        {
            return currentCount;
        }

        int newCount = (int) (currentCount * GROWTH_FACTOR);
        if (minRows > newCount)
        {
            newCount = minRows;
        }
        return newCount;
    }

    protected void appendRow()
    {
        // The cursor is the write position, and the row count is derived from it. grow is called
        // with the new count, so the new row's slot exists before the subclass writes it.
        m_currentRow++;
        m_numRows = m_currentRow + 1;
        grow(m_numRows);
    }
}
