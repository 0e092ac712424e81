/*
 * Decodes one columnar block of rows and hands the rows out one at a time. load reads a row count
 * and then lets every container of every column decompress that many values from the buffer, in
 * column order. move advances all containers together to the next row. deslickRow converts the
 * current values of each column into the caller's DataWrappers, choosing the conversion from the
 * column's SQL type. Some types are spread over several containers: a date uses 3, a time 4, a
 * timestamp 7, a GUID 5 and a decimal 18. Callers must call load before move, and call move until
 * it returns true before each deslickRow.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.IColumnContainer;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.List;
import java.util.UUID;

/**
 * The position state is m_numRows and m_currentRow, and it is reset by load and clear. The
 * container lists themselves are kept for the object's whole lifetime.
 */
public class DeslickerV1 implements IDeslicker
{
    /**
     * Entry i gives the type and encoding used to decode the containers at m_columnContainers
     * entry i.
     */
    private final List<SCColumn> m_columnMetadata;
    /**
     * Each column owns one list of containers, one per component of its type (for example, three
     * for DATE). Every container holds that component's values for all rows.
     */
    private final List<List<IColumnContainer>> m_columnContainers;

    /**
     * This is 0 until load is called, so move returns false on a fresh instance.
     */
    private int m_numRows;
    /**
     * The value is -1 before the first move, the current row index while rows remain, and
     * m_numRows after move has returned false.
     */
    private int m_currentRow = -1;

    public DeslickerV1(
        final List<SCColumn> columnMetadata,
        final List<List<IColumnContainer>> columnContainers,
        ILogger logger)
    {
        assert null != columnMetadata;
        assert null != columnContainers;
        // Metadata and containers are matched by index, so the two lists must have the same
        // length.
        assert columnMetadata.size() == columnContainers.size();
        m_columnMetadata = columnMetadata;
        m_columnContainers = columnContainers;
    }

    @Override
    public boolean move()
    {
        // With no columns there are no containers to advance, so this returns false without
        // changing m_currentRow.
        if (m_columnContainers.isEmpty())
        {
            // There are no columns, therefore there are no rows.
            return false;
        }

        // With 2 rows, the first two calls move to rows 0 and 1. The third call sets m_currentRow
        // to 2 and returns false, and every later call keeps returning false.
        if (m_currentRow + 1 >= m_numRows)
        {
            // Enforce an invariant: m_currentRow must always be in the range: [-1,m_numRows].
            // If we are at the last row, moving is not allowed and moving sets the row to m_numRows.
            m_currentRow = m_numRows;
            return false;
        }

        boolean didMove = true;
        // Every container of every column must advance to the next row.
        for (List<IColumnContainer> columnContainers : m_columnContainers)
        {
            for (IColumnContainer columnContainer : columnContainers)
            {
                // Compound assignment on a boolean does not short-circuit, so every container's
                // move runs even after one has returned false. This keeps all containers on the
                // same row.
                didMove &= columnContainer.move();
            }
        }

        assert didMove;

        ++m_currentRow;

        assert m_currentRow < m_numRows;

        return didMove;
    }

    @Override
    public void deslickRow(final List<DataWrapper> outputDataWrappers) throws ErrorException
    {
        // Only the first m_columnMetadata.size() wrappers are written, and any extra wrappers keep
        // their previous contents.
        assert m_columnMetadata.size() <= outputDataWrappers.size();

        for (int col = 0; col < m_columnMetadata.size(); ++col)
        {
            final DataWrapper outputDataWrapper = outputDataWrappers.get(col);
            final TypeMetadata typeMetadata = m_columnMetadata.get(col).getTypeMetadata();
            final List<IColumnContainer> columnContainers = m_columnContainers.get(col);

            // Check to see if this value is null in all containers, in which case we don't need to 
            // deslick.
            boolean isNull = true;
            // A value counts as null only if every one of its containers is null, so the loop
            // stops at the first non-null container. A column with no containers is always treated
            // as null.
            for (IColumnContainer columnContainer : columnContainers)
            {
                isNull &= columnContainer.isNull();
                if (!isNull)
                {
                    break;
                }
            }

            if (isNull)
            {
                // A null value still records the column's type in the wrapper, so callers can read
                // the type even when there is no data.
                outputDataWrapper.setNull(typeMetadata.getType());
                continue;
            }

            try
            {
                // The SQL type picks the decoder. Each decoder expects a fixed number of
                // containers for its column and writes exactly one value into the wrapper.
                switch (typeMetadata.getType())
                {
                    case Types.BOOLEAN:
                    case Types.BIT:
                        getBoolean(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    case Types.BIGINT:
                        getInt64(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    case Types.BINARY:
                    case Types.LONGVARBINARY:
                    case Types.VARBINARY:
                    case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.LONGVARCHAR:
                    case -8: // WCHAR
                    case -9: // WVARCHAR
                    case -10: // WLONGVARCHAR
                        // Binary and character types share one decoder, and the column's encoding
                        // supplies the charset used to build strings.
                        getBinary(typeMetadata, columnContainers, outputDataWrapper,
                            m_columnMetadata.get(col).getEncoding().getCharset());
                        break;
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                        getBigDecimal(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    case Types.REAL:
                        getFloat(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    case Types.DOUBLE:
                    case Types.FLOAT:
                        getDouble(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    case Types.TINYINT:
                        getInt8(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    case Types.DATE:
                        getDate(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    case Types.TIME:
                        getTime(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    case Types.TIMESTAMP:
                        getTimestamp(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    case Types.SMALLINT:
                        getInt16(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    case Types.INTEGER:
                        getInt32(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    case -11: // GUID
                        getGuid(typeMetadata, columnContainers, outputDataWrapper);
                        break;
                    default:
                        // Unsupported types, including intervals.
                        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                            SCMessageKey.INTERNAL_ERROR.name());
                }
            }
            catch (IncorrectTypeException e)
            {
                // IncorrectTypeException from a decoder is rethrown as an internal error, in the
                // same way as the unsupported-type case above.
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INTERNAL_ERROR.name(), e);
            }
        }
    }

    @Override
    public int getCurrentRow()
    {
        return m_currentRow;
    }

    @Override
    public int getNumRows()
    {
        return m_numRows;
    }

    @Override
    public void load(final ByteBuffer byteBuffer) throws ErrorException
    {
        // The row count is a variable-length unsigned 32-bit value, so a count such as 3000000000
        // fits in the long but fails the check below.
        final long numRows = ResizableByteBuffer.getVarUInt32(byteBuffer);
        if (0 > numRows || numRows > Integer.MAX_VALUE)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INVALID_SLICK_DATA.name(),
                new String[] {"Invalid number of rows: " + numRows});
        }

        this.m_numRows = (int)numRows;
        // Loading rewinds the cursor, so a block can be reloaded and read again from the start.
        this.m_currentRow = -1;

        // Containers read from the same buffer one after another. The buffer must therefore list
        // columns, and each column's components, in exactly the order of these lists.
        for (List<IColumnContainer> columnContainers : m_columnContainers)
        {
            for (IColumnContainer columnContainer : columnContainers)
            {
                columnContainer.decompress(byteBuffer, this.m_numRows);
            }
        }
    }

    @Override
    public void clear()
    {
        // Only the counters are reset and the containers are left as they are. move then returns
        // false until the next load.
        this.m_numRows = 0;
        this.m_currentRow = -1;
    }

    private void getBoolean(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        assert 1 == columnContainers.size();
        final boolean result = columnContainers.get(0).getBoolean();
        outputDataWrapper.setData(typeMetadata.getType(), result);
        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getDouble(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        assert 1 == columnContainers.size();
        final double result = columnContainers.get(0).getDouble();
        outputDataWrapper.setData(typeMetadata.getType(), result);
        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getFloat(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        assert 1 == columnContainers.size();
        // REAL is stored through setReal rather than setData, with the float taken from the single
        // container.
        outputDataWrapper.setReal(
            columnContainers.get(0).getFloat());
        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getInt8(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        assert 1 == columnContainers.size();
        final IColumnContainer columnContainer = columnContainers.get(0);
        // The signedness from the type metadata picks the container getter, and both results go to
        // the same TINYINT setter. INT16, INT32 and INT64 below follow the same pattern.
        if (typeMetadata.isSigned())
        {
            outputDataWrapper.setTinyInt(columnContainer.getInt8());
        }
        else
        {
            outputDataWrapper.setTinyInt(columnContainer.getUInt8());
        }
        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getInt16(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        assert 1 == columnContainers.size();
        final IColumnContainer columnContainer = columnContainers.get(0);
        if (typeMetadata.isSigned())
        {
            outputDataWrapper.setSmallInt(columnContainer.getInt16());
        }
        else
        {
            outputDataWrapper.setSmallInt(columnContainer.getUInt16());
        }
        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getInt32(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        assert 1 == columnContainers.size();
        final IColumnContainer columnContainer = columnContainers.get(0);
        if (typeMetadata.isSigned())
        {
            outputDataWrapper.setInteger(columnContainer.getInt32());
        }
        else
        {
            outputDataWrapper.setInteger(columnContainer.getUInt32());
        }
        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getInt64(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        assert 1 == columnContainers.size();
        final IColumnContainer columnContainer = columnContainers.get(0);
        if (typeMetadata.isSigned())
        {
            outputDataWrapper.setBigInt(columnContainer.getInt64());
        }
        else
        {
            outputDataWrapper.setBigInt(columnContainer.getUInt64());
        }
        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getDate(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        assert 3 == columnContainers.size();

        final IColumnContainer colYear = columnContainers.get(0);
        final IColumnContainer colMonth = columnContainers.get(1);
        final IColumnContainer colDay = columnContainers.get(2);

        // The year is read as signed, while month and day are read as unsigned. The wire month is
        // reduced by one before setDate, so a wire value of 3 is passed as 2.
        outputDataWrapper.setDate(
            colYear.getInt16(),
            colMonth.getUInt16() - 1, /*m*/
            colDay.getUInt16());
        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getTime(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        assert 4 == columnContainers.size();

        final IColumnContainer colHours = columnContainers.get(0);
        final IColumnContainer colMinutes = columnContainers.get(1);
        final IColumnContainer colSeconds = columnContainers.get(2);
        final IColumnContainer colNanoseconds = columnContainers.get(3);

        // The nanosecond count is read as an unsigned 32-bit value and cast to int, which keeps
        // values up to 2147483647 unchanged.
        outputDataWrapper.setTime(
            colHours.getUInt16(),
            colMinutes.getUInt16(),
            colSeconds.getUInt16(),
            (int)colNanoseconds.getUInt32());

        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getTimestamp(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        assert 7 == columnContainers.size();

        final IColumnContainer colYear = columnContainers.get(0);
        final IColumnContainer colMonth = columnContainers.get(1);
        final IColumnContainer colDay = columnContainers.get(2);
        final IColumnContainer colHours = columnContainers.get(3);
        final IColumnContainer colMinutes = columnContainers.get(4);
        final IColumnContainer colSeconds = columnContainers.get(5);
        final IColumnContainer colNanoseconds = columnContainers.get(6);

        outputDataWrapper.setTimestamp(
            colYear.getInt16(),
            colMonth.getUInt16() - 1, /*m*/
            colDay.getUInt16(),
            colHours.getUInt16(),
            colMinutes.getUInt16(),
            colSeconds.getUInt16(),
            (int)colNanoseconds.getUInt32());

        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getGuid(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        // The first four containers hold the GUID fields: 32 bits, 16 bits, 16 bits and a byte
        // array. The fifth is a flag that must be true.
        assert 5 == columnContainers.size();

        final IColumnContainer colData1 = columnContainers.get(0);
        final IColumnContainer colData2 = columnContainers.get(1);
        final IColumnContainer colData3 = columnContainers.get(2);
        final IColumnContainer colData4 = columnContainers.get(3);
        final IColumnContainer colAllNonzero = columnContainers.get(4);

        assert colAllNonzero.getBoolean();

        final long data1 = colData1.getUInt32();
        final long data2 = colData2.getUInt16();
        final long data3 = colData3.getUInt16();

        // The unsigned getters return non-negative longs, so there is no sign extension. For
        // example, data1 0x12345678, data2 0x9ABC and data3 0xDEF0 give msb 0x123456789ABCDEF0.
        final long msb = (data1 << 32) | (data2 << 16) | data3;

        final byte[] data4AsBytes = colData4.getBinary();
        // getLong reads the first 8 bytes of data4 as a big-endian long, so data4 needs at least 8
        // bytes or ByteBuffer throws BufferUnderflowException.
        final long lsb = ByteBuffer.wrap(data4AsBytes).order(ByteOrder.BIG_ENDIAN).getLong();

        final UUID uuid = new UUID(msb, lsb);

        outputDataWrapper.setGuid(uuid);

        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getBinary(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper,
        final Charset charset)
        throws IncorrectTypeException
    {
        assert 1 == columnContainers.size();
        final IColumnContainer columnContainer = columnContainers.get(0);

        // Binary types keep the raw bytes, while character types decode those bytes with the
        // column's charset.
        if (typeMetadata.isBinaryType())
        {
            outputDataWrapper.setData(typeMetadata.getType(), columnContainer.getBinary());
        }
        else if (typeMetadata.isCharacterType())
        {
            outputDataWrapper
                .setData(typeMetadata.getType(), new String(columnContainer.getBinary(), charset));
        }
        assert typeMetadata.getType() == outputDataWrapper.getType();
    }

    private void getBigDecimal(
        final TypeMetadata typeMetadata,
        final List<IColumnContainer> columnContainers,
        final DataWrapper outputDataWrapper)
        throws IncorrectTypeException
    {
        // Containers 0 to 13 hold 32-bit magnitude words, least significant first. Container 14
        // holds the number of valid words, 15 the sign, 16 a reserved byte and 17 the scale.
        assert 18 == columnContainers.size();

        final IColumnContainer colSign = columnContainers.get(15);
        final IColumnContainer colReserved = columnContainers.get(16);
        final IColumnContainer colScale = columnContainers.get(17);

        // The reserved byte is expected to be 0 and plays no part in the value.
        assert 0 == colReserved.getInt8();

        final int BYTES_PER_WORD = 4;

        // This is the number of valid words.
        final int numWords = columnContainers.get(14).getUInt16();
        final byte sign = colSign.getInt8();
        // Only the first numWords word containers are read. For example, numWords 2 gives an
        // 8-byte magnitude.
        final int numBytes = BYTES_PER_WORD * numWords;
        // The wire scale is negated because BigDecimal's scale counts decimal places. A wire value
        // of -2 becomes scale 2, which divides the unscaled value by 100.
        final int scale = -colScale.getInt32();

        // The leading zero byte keeps BigInteger's two's-complement reading non-negative, so a
        // magnitude whose top bit is set is not read as negative.
        final ByteBuffer buffer = ByteBuffer
            .allocate(1 /*for sign*/+ numBytes)
            .order(ByteOrder.BIG_ENDIAN)
            .put((byte)0);
        // Words are written from the most significant down, producing a big-endian magnitude. For
        // example, word0 = 1 and word1 = 2 give bytes 00 00000002 00000001, which is 2·2^32 + 1 =
        // 8589934593.
        for (int i = numWords - 1; i >= 0; --i)
        {
            buffer.putInt((int)columnContainers.get(i).getUInt32());
        }

        BigInteger bigInteger = new BigInteger(buffer.array());

        // This gives unscaled × 10^-scale. For example, a magnitude of 12345 with scale 2 gives
        // 123.45.
        BigDecimal bigDecimal = new BigDecimal(bigInteger, scale);
        // The magnitude is unsigned, so a negative sign byte is applied afterwards by negation,
        // turning 123.45 into -123.45.
        if (sign < 0)
        {
            bigDecimal = bigDecimal.negate();
        }

        outputDataWrapper.setData(typeMetadata.getType(), bigDecimal);
        assert typeMetadata.getType() == outputDataWrapper.getType();
    }
}
