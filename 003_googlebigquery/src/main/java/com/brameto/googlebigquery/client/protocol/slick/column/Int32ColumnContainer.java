/*
 * Buffers one column of 32-bit integers, signed or unsigned, for the slick protocol. Rows are
 * appended through putSInt32/putUInt32 or a ValueHolder, and read at m_currentRow. Each row has
 * one int slot, and the inherited m_isNulls bitmap marks null rows with set bits. compress
 * compacts the non-null values, has the slick column codec write them with the bitmap into the
 * output buffer, then clears the container. decompress reads a packed section back and restores
 * the row layout, writing 0 into null rows.
 */
package com.brameto.googlebigquery.client.protocol.slick.column;

import com.brameto.googlebigquery.client.dataengine.sinks.SlickValueHolder;
import com.brameto.googlebigquery.client.protocol.NumberUtils;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableInt32Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableUInt32Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableInt32Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableUInt32Field;
import com.brameto.googlebigquery.slick.SlickColumn;
import com.brameto.googlebigquery.slick.SlickUtil;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Int32ColumnContainer contains 32-bit signed and unsigned integer values that can be accessed with int and long
 * representations.
 */
public class Int32ColumnContainer extends DefaultColumnContainer
    implements ReadableInt32Field, ReadableUInt32Field
{
  /**
   * Indexed by row. Unsigned values are stored in the same 32 bits and mapped through NumberUtils
   * when put and got. After compaction in compress, the contents are packed rather than per row
   * until the container is cleared.
   */
  private int[] m_primitiveArray = new int[INITIAL_SIZE];

  /**
   * Set once. It selects I32 or U32 and guards, by assertion, which accessors may be used.
   */
  private final boolean m_isSigned;

  /**
   * Create a new Int32ColumnContainer.
   * 
   * @param signed
   *          indicates whether the value are signed or not.
   * @param logger
   *          ILogger to write logs to.
   */
  public Int32ColumnContainer(final boolean signed, final ILogger logger)
  {
    // The flag chooses a single type for both the container and the codec column built by
    // SlickUtil.
    super(logger, signed ? SlickColumn.ColumnType.I32 : SlickColumn.ColumnType.U32,
        SlickUtil.createSlickColumn(signed ? SlickColumn.ColumnType.I32 : SlickColumn.ColumnType.U32));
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
      // No row before the first null row needs to move. Every later non-null row shifts down into
      // the next free slot. For example, rows 10, 20, null, 40 with bits {2} become 10, 20, 40.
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
    // Adding arrayOffset turns the buffer position into an index in the backing array the codec
    // writes to. The returned end index is mapped back to a position by subtracting it.
    final int offset = outputBuffer.position() + outputBuffer.getBuffer().arrayOffset();
    final int endOfOutput = m_slickColumn.compress(outputBytes, offset, m_primitiveArray, m_isSigned, m_numRows, m_isNulls);

    outputBuffer.position(endOfOutput - outputBuffer.getBuffer().arrayOffset());

    // Clears the container after writing. The array now holds packed values, so the batch cannot
    // be read by row anyway.
    this.clear();
  }

  @Override
  public void decompress(final ByteBuffer inputBuffer, final int numRows)
  {
    super.decompress(numRows);

    final byte[] inputBytes = inputBuffer.array();
    final int offset = inputBuffer.position() + inputBuffer.arrayOffset();

    // The codec fills the array and the null bitmap for numRows rows and returns an absolute end
    // index. The input position is moved past this section.
    final int endOfSection =
        m_slickColumn.decompress(inputBytes, offset, m_primitiveArray, m_isSigned, numRows, m_isNulls);
    inputBuffer.position(endOfSection - inputBuffer.arrayOffset());

    if (!m_isNulls.isEmpty())
    {
      int nonNullIndex = m_isNulls.nextSetBit(0);
      // Index of the last packed value. Filling rows from the end back to the first null row keeps
      // every unread packed value below the row being written. For example, numRows 4 with nulls
      // {2} and packed 10, 20, 40 starts at index 2, giving 10, 20, 0, 40.
      int primitiveArrayIndex = numRows - m_isNulls.cardinality() - 1;
      for (int rowIndex = numRows - 1; rowIndex >= nonNullIndex; --rowIndex)
      {
        assert primitiveArrayIndex <= rowIndex;
        m_primitiveArray[rowIndex] = m_isNulls.get(rowIndex) ? 0 : m_primitiveArray[primitiveArrayIndex--];
      }
    }
  }

  @Override
  public void putSInt32(final int value)
  {
    assert m_isSigned;

    // appendRow must run before the store, because the new row's slot is m_numRows - 1.
    super.appendRow();
    m_primitiveArray[m_numRows - 1] = value;
  }

  @Override
  public void putUInt32(final long value)
  {
    assert !m_isSigned;

    super.appendRow();
    // The long argument carries the unsigned value and is narrowed into an int slot by
    // NumberUtils.
    m_primitiveArray[m_numRows - 1] = NumberUtils.uInt32ToInt(value);
  }

  @Override
  public int getInt32()
  {
    assert m_isSigned;
    return m_primitiveArray[m_currentRow];
  }

  @Override
  public long getUInt32()
  {
    assert !m_isSigned;
    // Widens the stored int back to an unsigned value in a long. The row read is the one at
    // m_currentRow.
    return NumberUtils.intToUInt32(m_primitiveArray[m_currentRow]);
  }

  @Override
  public boolean isSigned()
  {
    return m_isSigned;
  }

  @Override
  protected void grow(final int minCapacity)
  {
    // Copies only when the computed length is larger. Existing rows are kept and new slots are
    // zero.
    final int newCapacity = this.calculateNewLength(m_primitiveArray.length, minCapacity);
    if (newCapacity > m_primitiveArray.length)
    {
      m_primitiveArray = Arrays.copyOf(m_primitiveArray, newCapacity);
    }
  }

  /**
   * The ValueHolder for Int32ColumnContainer.
   */
  private static class ValueHolder extends SlickValueHolder<Int32ColumnContainer> implements WriteableInt32Field,
      WriteableUInt32Field
  {
    /**
     * A long holds either a signed int or an unsigned value up to 4294967295, so one field serves
     * both setters.
     */
    private long m_value;

    /**
     * Create a new ValueHolder.
     * 
     * @param slickColumn
     *          The column that this ValueHolder writes to.
     */
    public ValueHolder(final Int32ColumnContainer slickColumn)
    {
      super(slickColumn);
    }

    @Override
    public void setBoolean(final boolean value)
    {
      // Writes 1 or 0 with no signedness check, and that value is valid for both put paths.
      m_value = value ? 1 : 0;
    }

    @Override
    public void setInt32(final int value)
    {
      assert getColumn().m_isSigned;
      m_value = value;
    }

    @Override
    public void setCurrentValueOnColumn()
    {
      final Int32ColumnContainer column = getColumn();
      if (column.m_isSigned)
      {
        // The cast is exact, because setInt32 stored an int.
        column.putSInt32((int) m_value);
      }
      else
      {
        column.putUInt32(m_value);
      }
    }

    @Override
    public void setUInt32(final long value)
    {
      assert !getColumn().m_isSigned;
      assert value >= 0 && value <= 4294967295L;
      m_value = value;
    }
  }

  @Override
  public ValueHolder createValueHolder()
  {
    return new ValueHolder(this);
  }
}
