package com.brameto.googlebigquery.client.protocol.slick.column;

import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Interface to declare all column container functionality.
 */
public interface IColumnContainer
{
    /**
     * Compress the column content into the buffer
     */
    public void compress(ResizableByteBuffer buffer);

    /**
     * Decompress the given number of rows from the buffer
     */
    public void decompress(ByteBuffer buffer, int numRows);

    /**
     * Move to the next value
     * @return true on success, otherwise it has reached the end
     */
    public boolean move();
    
    /**
     * Move to the specified row
     * @param row        the row to move to
     * @return true on success, otherwise it has reached the end
     */
    public boolean move(int row);

    /**
     * @return the number of the current row we are on
     */
    public int getCurrentRow();

    /**
     * Clear the container
     */
    public void clear();    
    
    /**
     * Each put appends one row after the current row. Containers throw
     * UnsupportedOperationException for types they do not hold.
     */
    public void putBoolean(boolean value);

    public void putFloat(float value);

    public void putDouble(double value);

    public void putSInt8(byte value);

    /**
     * Takes a short, which is wide enough for 0 to 255. The other unsigned puts likewise use a
     * wider type than their signed counterparts.
     */
    public void putUInt8(short value);

    public void putSInt16(short value);

    public void putUInt16(int value);

    public void putSInt32(int value);

    public void putUInt32(long value);

    public void putSInt64(long value);

    /**
     * put Unsigned Long
     */
    public void putUInt64(BigInteger value);
    
    public void putUInt64(long value);

    public void putBinary(byte[] value);

    public void putNull();

    /**
     * Getters read the current row, so move() must have returned true first.
     */
    public boolean getBoolean();

    public float getFloat();

    public double getDouble();

    public byte getInt8();

    public short getUInt8();

    public short getInt16();

    public int getUInt16();

    public int getInt32();

    public long getUInt32();

    public long getInt64();
    
    /**
     * @return unsigned long
     */
    public BigInteger getUInt64();
    
    /**
     * @return unsigned long
     */
    public long getUInt64AsLong();

    public byte[] getBinary();
    
    /**
     * Refers to the current row, like the getters.
     */
    public boolean isNull();

    /**
     * @return true if the column's type is signed
     */
    public boolean isSigned();

    /**
     * @return the number of rows in the column
     */
    public int numRows();

}
