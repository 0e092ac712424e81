/*
 * Buffers one column of 8-bit integers, signed or unsigned, for the slick protocol, and also
 * accepts booleans as 1 or 0. Writers append rows through the put methods or a ValueHolder, and
 * readers fetch the row at m_currentRow. Values live in a byte array indexed by row, and null rows
 * are marked by set bits in the inherited m_isNulls bitmap. compress packs non-null values to the
 * front, passes them with the bitmap to the slick column codec, then clears the container.
 * decompress reads a packed section back into row order, with zeros in null rows.
 */
package com.brameto.googlebigquery.client.protocol.slick.column;

import com.brameto.googlebigquery.client.dataengine.sinks.SlickValueHolder;
import com.brameto.googlebigquery.client.protocol.NumberUtils;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableInt8Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableUInt8Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableInt8Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableUInt8Field;
import com.brameto.googlebigquery.slick.SlickColumn;
import com.brameto.googlebigquery.slick.SlickUtil;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Int8ColumnContainer contains 8-bit signed and unsigned integer values that can be accessed with byte and short
 * representations.
 */
public class Int8ColumnContainer extends DefaultColumnContainer
    implements ReadableInt8Field, ReadableUInt8Field
{
  /**
   * Row i is at index i. Unsigned values from 0 to 255 are stored as bytes and converted back
   * through NumberUtils. compress compacts this array, so it stays valid by row only until then.
   */
  private byte[] m_primitiveArray = new byte[INITIAL_SIZE];

  /**
   * Chosen at construction. It selects I08 or U08 and limits, by assertion, which typed accessors
   * apply.
   */
  private final boolean m_isSigned;

  /**
   * Create a new Int8ColumnContainer.
   * 
   * @param signed
   *          indicates whether the value are signed or not.
   * @param logger
   *          ILogger to write logs to.
   */
  public Int8ColumnContainer(final boolean signed, final ILogger logger)
  {
    // The one flag fixes the type for both the container and the codec column, so they always
    // match.
    super(logger, signed ? SlickColumn.ColumnType.I08 : SlickColumn.ColumnType.U08,
        SlickUtil.createSlickColumn(signed ? SlickColumn.ColumnType.I08 : SlickColumn.ColumnType.U08));
    m_isSigned = signed;
  }

  @Override
  public void compress(final ResizableByteBuffer outputBuffer)
  {
    super.compress(outputBuffer);

    LogUtilities.logTrace("buffer length:\n" + outputBuffer.getBuffer().array().length + "\nbuffer limit: "
        + outputBuffer.limit() + "\nbuffer position: " + outputBuffer.position() + "\ninternal array size: "
        + m_primitiveArray.length + "\nnumber of rows: " + m_numRows + "\nnumber of nulls: "
        + m_isNulls.cardinality(), m_logger);

    if (!m_isNulls.isEmpty())
    {
      // Nothing before the first null row moves, and each later non-null row fills the next free
      // slot. For example, rows 1, null, null, 3, 5 with bits {1,2} become 1, 3, 5.
      int nonNullIndex = m_isNulls.nextSetBit(0);
      for (int rowIndex = nonNullIndex + 1; rowIndex < m_numRows; ++rowIndex)
      {
        if (!m_isNulls.get(rowIndex))
        {
          m_primitiveArray[nonNullIndex++] = m_primitiveArray[rowIndex];
        }
      }
    }

    final byte[] outputBytes = outputBuffer.getBuffer().array();
    // Positions are converted to backing-array indexes by adding arrayOffset, because the codec
    // writes into the array directly. The codec's end index is converted back into the new
    // position.
    final int offset = outputBuffer.position() + outputBuffer.getBuffer().arrayOffset();
    final int endOfOutput = m_slickColumn.compress(outputBytes, offset, m_primitiveArray, m_isSigned, m_numRows, m_isNulls);

    outputBuffer.position(endOfOutput - outputBuffer.getBuffer().arrayOffset());

    // Resets the container after writing. The array is compacted and its rows would no longer read
    // correctly.
    this.clear();
  }

  @Override
  public void decompress(final ByteBuffer inputBuffer, final int numRows)
  {
    super.decompress(numRows);

    final byte[] inputBytes = inputBuffer.array();
    final int offset = inputBuffer.position() + inputBuffer.arrayOffset();

    // The codec fills the array and the bitmap for numRows rows and returns where its section
    // ends. The input position is set there.
    final int endOfSection =
        m_slickColumn.decompress(inputBytes, offset, m_primitiveArray, m_isSigned, numRows, m_isNulls);
    inputBuffer.position(endOfSection - inputBuffer.arrayOffset());

    if (!m_isNulls.isEmpty())
    {
      int nonNullIndex = m_isNulls.nextSetBit(0);
      // Last packed value. Moving back from the last row to the first null row places each value
      // without overwriting one still to be read. For example, numRows 5 with nulls {1,2} and
      // packed 1, 3, 5 gives 1, 0, 0, 3, 5.
      int primitiveArrayIndex = numRows - m_isNulls.cardinality() - 1;
      for (int rowIndex = numRows - 1; rowIndex >= nonNullIndex; --rowIndex)
      {
        assert primitiveArrayIndex <= rowIndex;
        m_primitiveArray[rowIndex] = m_isNulls.get(rowIndex) ? 0 : m_primitiveArray[primitiveArrayIndex--];
      }
    }
  }

  @Override
  public void putBoolean(final boolean value)
  {
    // Has no signedness assertion, so it works on either kind of column. It stores 1 for true and
    // 0 for false.
    super.appendRow();
    m_primitiveArray[m_numRows - 1] = (byte) (value ? 1 : 0);
  }

  @Override
  public void putSInt8(final byte value)
  {
    assert m_isSigned;

    super.appendRow();
    // appendRow creates the row before the store, so the new row's slot is m_numRows - 1.
    m_primitiveArray[m_numRows - 1] = value;
  }

  @Override
  public void putUInt8(final short value)
  {
    assert !m_isSigned;

    super.appendRow();
    // The unsigned value arrives in a short and is narrowed into a byte through NumberUtils.
    m_primitiveArray[m_numRows - 1] = NumberUtils.uInt8ToByte(value);
  }

  @Override
  public boolean getBoolean()
  {
    // Any nonzero byte reads as true. A null row reads as false after decompress, because its slot
    // was set to 0.
    return m_primitiveArray[m_currentRow] != 0;
  }

  @Override
  public byte getInt8()
  {
    assert m_isSigned;
    return m_primitiveArray[m_currentRow];
  }

  @Override
  public short getUInt8()
  {
    assert !m_isSigned;
    return NumberUtils.byteToUInt8(m_primitiveArray[m_currentRow]);
  }

  @Override
  public boolean isSigned()
  {
    return m_isSigned;
  }

  @Override
  protected void grow(final int minCapacity)
  {
    // Reallocates only when the computed length is larger. New slots are zero-filled and existing
    // ones are kept.
    final int newCapacity = this.calculateNewLength(m_primitiveArray.length, minCapacity);
    if (newCapacity > m_primitiveArray.length)
    {
      m_primitiveArray = Arrays.copyOf(m_primitiveArray, newCapacity);
    }
  }

  /**
   * The ValueHolder for Int8ColumnContainer.
   */
  private static class ValueHolder extends SlickValueHolder<Int8ColumnContainer> implements WriteableInt8Field,
      WriteableUInt8Field
  {
    /**
     * A short covers both a signed byte and an unsigned value up to 255, so one field serves both
     * setters.
     */
    private short m_value;

    /**
     * Create a new ValueHolder.
     * 
     * @param slickColumn
     *          The column that this ValueHolder writes to.
     */
    public ValueHolder(final Int8ColumnContainer slickColumn)
    {
      super(slickColumn);
    }

    @Override
    public void setBoolean(final boolean value)
    {
      m_value = (short) (value ? 1 : 0);
    }

    @Override
    public void setInt8(final byte value)
    {
      assert getColumn().m_isSigned;
      m_value = value;
    }

    @Override
    public void setCurrentValueOnColumn()
    {
      final Int8ColumnContainer column = getColumn();
      if (column.m_isSigned)
      {
        // The cast is exact for values set by setInt8 or setBoolean.
        column.putSInt8((byte) m_value);
      }
      else
      {
        // The unsigned path keeps the short, so the 0 to 255 range asserted in setUInt8 reaches
        // putUInt8 intact.
        column.putUInt8(m_value);
      }
    }

    @Override
    public void setUInt8(final short value)
    {
      assert !getColumn().m_isSigned;
      assert value >= 0 && value <= 255;
      m_value = value;
    }
  }

  @Override
  public ValueHolder createValueHolder()
  {
    return new ValueHolder(this);
  }
}
