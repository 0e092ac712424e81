/*
 * Buffers one column of 64-bit integers, signed or unsigned, for the slick protocol. Rows are
 * appended through putSInt64/putUInt64 or a ValueHolder, and read at m_currentRow. Both kinds
 * share one long array, so an unsigned value above the signed range is kept as its
 * two's-complement bits and widened to a BigInteger only in getUInt64. compress packs the non-null
 * rows, has the slick column codec write them with the null bitmap, then clears the container.
 * decompress reverses this, leaving 0 in null rows.
 */
package com.brameto.googlebigquery.client.protocol.slick.column;

import com.brameto.googlebigquery.client.dataengine.sinks.SlickValueHolder;
import com.brameto.googlebigquery.client.protocol.NumberUtils;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableInt64Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableUInt64Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableInt64Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableUInt64Field;
import com.brameto.googlebigquery.slick.SlickColumn;
import com.brameto.googlebigquery.slick.SlickUtil;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Int64ColumnContainer contains 64-bit signed and unsigned integer values that can be accessed with long and BigInteger
 * representations. Note that getUInt64AsLong() may return a negative number for large unsigned values, so getUInt64()
 * is the preferred way to get unsigned ints.
 */
public class Int64ColumnContainer extends DefaultColumnContainer
    implements ReadableInt64Field, ReadableUInt64Field
{
  /**
   * One slot per row. Signed and unsigned values are stored the same way, as raw 64-bit patterns.
   */
  private long[] m_primitiveArray = new long[INITIAL_SIZE];
  /**
   * Equals 2^64, the exclusive upper bound that setUInt64 asserts on.
   */
  private static final BigInteger s_uint64MaxPlusOne = BigInteger.valueOf(2).pow(64);

  /**
   * Fixed at construction. It selects I64 or U64, and the assertions use it to permit only the
   * matching accessors.
   */
  private final boolean m_isSigned;

  /**
   * Create a new Int64ColumnContainer.
   * 
   * @param signed
   *          indicates whether the value are signed or not.
   * @param logger
   *          ILogger to write logs to.
   */
  public Int64ColumnContainer(final boolean signed, final ILogger logger)
  {
    // Both the container type and the codec column come from this one flag.
    super(logger, signed ? SlickColumn.ColumnType.I64 : SlickColumn.ColumnType.U64,
        SlickUtil.createSlickColumn(signed ? SlickColumn.ColumnType.I64 : SlickColumn.ColumnType.U64));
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
      // Compaction starts at the first null row, and each later non-null row is moved down into
      // the next free slot. For example, rows null, 7, 9 with bits {0} become 7, 9.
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
    // The codec writes into the backing array, so the position is shifted by arrayOffset. The
    // returned end index is shifted back to become the new position.
    final int offset = outputBuffer.position() + outputBuffer.getBuffer().arrayOffset();
    final int endOfOutput = m_slickColumn.compress(outputBytes, offset, m_primitiveArray, m_isSigned, m_numRows, m_isNulls);

    outputBuffer.position(endOfOutput - outputBuffer.getBuffer().arrayOffset());

    // Resets the container after writing. The array is packed at this point and no longer matches
    // rows.
    this.clear();
  }

  @Override
  public void decompress(final ByteBuffer inputBuffer, final int numRows)
  {
    super.decompress(numRows);

    final byte[] inputBytes = inputBuffer.array();
    final int offset = inputBuffer.position() + inputBuffer.arrayOffset();

    // Fills the array and the null bitmap for numRows rows from the packed section. The position
    // is then set just past the end index the codec returned.
    final int endOfSection =
        m_slickColumn.decompress(inputBytes, offset, m_primitiveArray, m_isSigned, numRows, m_isNulls);
    inputBuffer.position(endOfSection - inputBuffer.arrayOffset());

    if (!m_isNulls.isEmpty())
    {
      int nonNullIndex = m_isNulls.nextSetBit(0);
      // Points at the last packed value. Rows are refilled from the end down to the first null
      // row, and the source index never passes the row index, so no unread value is overwritten.
      // For example, numRows 3 with nulls {0} and packed 7, 9 gives 0, 7, 9.
      int primitiveArrayIndex = numRows - m_isNulls.cardinality() - 1;
      for (int rowIndex = numRows - 1; rowIndex >= nonNullIndex; --rowIndex)
      {
        assert primitiveArrayIndex <= rowIndex;
        m_primitiveArray[rowIndex] = m_isNulls.get(rowIndex) ? 0 : m_primitiveArray[primitiveArrayIndex--];
      }
    }
  }
  
  @Override
  public void putSInt64(final long value)
  {
    assert m_isSigned;

    // appendRow adds the row first, so m_numRows - 1 is the new row's slot.
    super.appendRow();
    m_primitiveArray[m_numRows - 1] = value;
  }

  @Override
  public void putUInt64(final BigInteger value)
  {
    // The BigInteger is converted to its 64-bit pattern and then follows the long path, including
    // its unsigned assertion.
    this.putUInt64(NumberUtils.uInt64ToLong(value));
  }

  @Override
  public void putUInt64(final long value)
  {
    assert !m_isSigned;
    super.appendRow();
    m_primitiveArray[m_numRows - 1] = value;
  }

  @Override
  public long getInt64()
  {
    assert m_isSigned;
    return m_primitiveArray[m_currentRow];
  }

  @Override
  public BigInteger getUInt64()
  {
    // A null row returns null here, unlike the primitive getters, which return the stored value.
    if (m_isNulls.get(m_currentRow))
    {
      return null;
    }
    // The stored bits are widened to a non-negative BigInteger. For example, a stored -1 reads
    // back as 2^64 - 1.
    return NumberUtils.longToUInt64(this.getUInt64AsLong());
  }

  @Override
  public long getUInt64AsLong()
  {
    assert !m_isSigned;
    return m_primitiveArray[m_currentRow];
  }

  @Override
  public boolean isSigned()
  {
    return m_isSigned;
  }

  @Override
  protected void grow(final int minCapacity)
  {
    // Grows only when the computed length exceeds the current one. Arrays.copyOf keeps the rows
    // already stored.
    final int newCapacity = this.calculateNewLength(m_primitiveArray.length, minCapacity);
    if (newCapacity > m_primitiveArray.length)
    {
      m_primitiveArray = Arrays.copyOf(m_primitiveArray, newCapacity);
    }
  }

  /**
   * The ValueHolder for Int64ColumnContainer.
   */
  private static class ValueHolder extends SlickValueHolder<Int64ColumnContainer> implements WriteableInt64Field,
      WriteableUInt64Field
  {
    /**
     * Holds signed values directly and unsigned values as their 64-bit two's-complement pattern.
     */
    private long m_value;

    /**
     * Create a new ValueHolder.
     * 
     * @param slickColumn
     *          The column that this ValueHolder writes to.
     */
    public ValueHolder(final Int64ColumnContainer slickColumn)
    {
      super(slickColumn);
    }

    @Override
    public void setBoolean(final boolean value)
    {
      // Stores 1 or 0, which are the same in the signed and unsigned forms.
      m_value = value ? 1 : 0;
    }

    @Override
    public void setUInt64AsLong(final long value)
    {
      assert !getColumn().m_isSigned;
      m_value = value;
    }

    @Override
    public void setUInt64(final BigInteger uint64Value)
    {
      assert uint64Value != null;
      assert !getColumn().m_isSigned;
      assert uint64Value.signum() >= 0;
      assert uint64Value.compareTo(Int64ColumnContainer.s_uint64MaxPlusOne) < 0;
      // longValue keeps the low 64 bits, so 2^64 - 1 becomes -1L. The assertions above limit the
      // input to 0 through 2^64 - 1.
      m_value = uint64Value.longValue();
    }

    @Override
    public void setInt64(final long value)
    {
      assert getColumn().m_isSigned;
      m_value = value;
    }

    @Override
    public void setCurrentValueOnColumn()
    {
      final Int64ColumnContainer column = getColumn();
      if (column.m_isSigned)
      {
        column.putSInt64(m_value); 
      }
      else
      {
        // The unsigned path passes the raw bits. putUInt64 stores them unchanged.
        column.putUInt64(m_value);
      }
    }
  }

  @Override
  public ValueHolder createValueHolder()
  {
    return new ValueHolder(this);
  }
}
