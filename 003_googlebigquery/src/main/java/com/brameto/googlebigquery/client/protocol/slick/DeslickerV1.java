/*
 * Turns decompressed column containers back into rows one at a time. load reads a row count from
 * the buffer and lets every container decompress its part in list order. move advances all
 * containers by one row together, and deslickRow reads the current values into caller-supplied
 * DataWrappers, dispatching on each column's SQL type. A column can span several containers (three
 * for a date, four for a time, seven for a timestamp, five for a GUID, eighteen for a decimal, one
 * otherwise), and the per-type helpers reassemble them. Calls must go load, then move before each
 * deslickRow; clear resets only the counters.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.EncodingType;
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
import java.sql.Types;
import java.util.List;
import java.util.UUID;

/**
 * This class is used to decompress rows of odbc data from razor slick data.
 * Binds to a list of containers and reconstructs row data using iterators for each container.
 */
public class DeslickerV1 implements IDeslicker
{
    /**
     * Indexed the same as m_columnContainers; the constructor asserts that the two sizes match.
     */
    private final List<SCColumn> m_columnMetadata;

    /**
     * Interleaved list of containers. Column-major first order.
     */
    private final List<List<IColumnContainer>> m_columnContainers;

    /**
     * Number of rows for containers
     */
    private int m_numRows;

    /**
     * Current row that the deslicker has iterated over
     */
    private int m_currentRow = -1;

    /**
     * Logger object.
     */
    private final ILogger m_logger;

    /**
     * DeSlickerV1 Constructor.
     * @param columnMetadata Column metadata, needed to get TypeMetadata and encoding.
     * @param columnContainers Interleave list of containers, column-major order.
     * @param logger Diagnostic logging.
     */
    public DeslickerV1(List<SCColumn> columnMetadata, List<List<IColumnContainer>> columnContainers,
                       ILogger logger)
    {
        // These checks run only with assertions enabled; both lists are kept by reference.
        assert null != columnMetadata;
        assert null != columnContainers;
        assert columnMetadata.size() == columnContainers.size();

        m_columnMetadata = columnMetadata;
        m_columnContainers = columnContainers;
        m_logger = logger;
    }

    @Override
    public boolean move()
    {
        // Starts true, so the &= over the containers leaves it true only if every container moved.
        boolean rowRead = true;

        // If the deslicker has no columns, it cannot read a row
        if (m_columnContainers.isEmpty())
        {
            rowRead = false;
        }
        // If we have read all the rows, return false, we cannot read a row
        else if (m_currentRow + 1 >= m_numRows)
        {
            // Pins the position at m_numRows, so getCurrentRow reports one past the last row once
            // iteration ends. Example: with 2 rows, move gives rows 0 and 1, then the third call
            // sets 2 and returns false.
            m_currentRow = m_numRows;
            rowRead = false;
        }
        // If we can read a row
        else
        {
            // Loop through all columns in sequence
            for (List<IColumnContainer> containerList : m_columnContainers)
            {
                // Go through each container for this column
                for (IColumnContainer container : containerList)
                {
                    // &= on booleans always evaluates container.move(), even after a false, so no
                    // container is left behind the others.
                    rowRead &= container.move();
                }
            }

            assert rowRead;

            // Move to the next row
            m_currentRow++;

            assert m_currentRow < m_numRows;
        }

        return rowRead;
    }

    @Override
    public void deslickRow(List<DataWrapper> dataWrappers) throws ErrorException
    {
        // Wrappers beyond the column count are left untouched.
        assert m_columnMetadata.size() <= dataWrappers.size();

        // Set data for each column
        for (int index = 0; index < m_columnMetadata.size(); ++index)
        {
            // To Aid in getting data easier
            DataWrapper dataWrapper = dataWrappers.get(index);
            TypeMetadata typeMd = m_columnMetadata.get(index).getTypeMetadata();
            List<IColumnContainer> containers = m_columnContainers.get(index);

            // The column is null only if all of its containers are null
            boolean isNull = true;
            // A multi-container column such as a date is null only when every part is null; the
            // loop stops at the first non-null part, and the column is then read as a value.
            for (IColumnContainer container : containers)
            {
                isNull &= container.isNull();
                if (!isNull)
                {
                    break;
                }
            }

            if (isNull)
            {
                // The null still records the column's SQL type in the wrapper before the column is
                // skipped.
                dataWrapper.setNull(typeMd.getType());
                continue;
            }

            // Get data
            try
            {
                // Dispatches on the type from the column metadata; any type not listed raises an
                // internal error.
                switch (typeMd.getType())
                {
                    case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                    case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
                    // wide character types
                    case -8: case -9: case -10:
                        // Binary, character and the listed wide types share a single container of
                        // raw bytes; the column's encoding is passed so that character types can
                        // be decoded.
                        getBinary(typeMd, containers, dataWrapper, m_columnMetadata.get(index)
                                      .getEncoding());
                        break;
                    case Types.DECIMAL: case Types.NUMERIC:
                        getBigDecimal(typeMd, containers, dataWrapper);
                        break;
                    case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                    case Types.BIGINT:
                        // Both branches call the same helpers, and each helper reads isSigned
                        // itself to choose the signed or unsigned container getter.
                        if (typeMd.isSigned())
                        {
                            if (Types.TINYINT == typeMd.getType())
                            {
                                getInt8(typeMd, containers, dataWrapper);
                            }
                            else if (Types.SMALLINT == typeMd.getType())
                            {
                                getInt16(typeMd, containers, dataWrapper);
                            }
                            else if (Types.INTEGER == typeMd.getType())
                            {
                                getInt32(typeMd, containers, dataWrapper);
                            }
                            else if (Types.BIGINT == typeMd.getType())
                            {
                                getInt64(typeMd, containers, dataWrapper);
                            }
                        }
                        else
                        {
                            // unsigned
                            if (Types.TINYINT == typeMd.getType())
                            {
                                getInt8(typeMd, containers, dataWrapper);
                            }
                            else if (Types.SMALLINT == typeMd.getType())
                            {
                                getInt16(typeMd, containers, dataWrapper);
                            }
                            else if (Types.INTEGER == typeMd.getType())
                            {
                                getInt32(typeMd, containers, dataWrapper);
                            }
                            else if (Types.BIGINT == typeMd.getType())
                            {
                                getInt64(typeMd, containers, dataWrapper);
                            }
                        }
                        break;
                    case Types.REAL:
                        getFloat(typeMd, containers, dataWrapper);
                        break;
                    case Types.FLOAT: case Types.DOUBLE:
                        getDouble(typeMd, containers, dataWrapper);
                        break;
                    case Types.BIT:
                    case Types.BOOLEAN:
                        getBoolean(typeMd, containers, dataWrapper);
                        break;
                    case Types.DATE:
                        getDate(typeMd, containers, dataWrapper);
                        break;
                    case Types.TIME:
                        getTime(typeMd, containers, dataWrapper);
                        break;
                    case Types.TIMESTAMP:
                        getTimestamp(typeMd, containers, dataWrapper);
                        break;
                    // GUID
                    case -11:
                        getGuid(typeMd, containers, dataWrapper);
                        break;
                    default:
                        throw SCDriver.s_SCExceptionBuilder
                            .createGeneralException(SCMessageKey.INTERNAL_ERROR.name());
                }
            }
            catch (IncorrectTypeException ex)
            {
                // Type mismatches from the wrapper setters are reported as an internal
                // ErrorException carrying the cause.
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INTERNAL_ERROR.name(), ex);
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
    public void load(ByteBuffer dataBuffer) throws ErrorException
    {
        // Verify the number of rows is a valid int32
        long numRows = ResizableByteBuffer.getVarUInt32(dataBuffer);
        // The count arrives as an unsigned 32-bit varint held in a long; a value above
        // Integer.MAX_VALUE, such as 3,000,000,000, cannot fit m_numRows and is rejected as
        // invalid slick data.
        if (0 <= numRows && numRows <= Integer.MAX_VALUE)
        {
            m_numRows = (int)numRows;
            // Resetting to -1 makes the first move land on row 0.
            m_currentRow = -1;
        }
        // Invalid data
        else
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INVALID_SLICK_DATA.name(), new String[] { "Invalid number of rows: " + numRows });
        }

        // Assume data is valid
        for (List<IColumnContainer> containerList : m_columnContainers)
        {
            // Containers read the buffer in sequence, column by column and then container by
            // container, so the buffer layout must follow that same order; each is told the row
            // count.
            for (IColumnContainer container : containerList)
            {
                container.decompress(dataBuffer, m_numRows);
            }
        }
    }

    @Override
    public void clear()
    {
        // With zero rows, move returns false until the next load; container contents are not
        // touched.
        m_numRows = 0;
        m_currentRow = -1;
    }

    private void getBoolean(TypeMetadata typeMd, List<IColumnContainer> containers,
                            DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        assert 1 == containers.size();

        // The single-container helpers read container 0 and, where they use setData, pass the
        // column's own type, so a BIT column stays BIT and a BOOLEAN column stays BOOLEAN.
        boolean value = containers.get(0).getBoolean();
        dataWrapper.setData(typeMd.getType(), value);

        // The trailing assert in each helper checks that the setter recorded the column's declared
        // type.
        assert (typeMd.getType() == dataWrapper.getType());
    }

    private void getDouble(TypeMetadata typeMd, List<IColumnContainer> containers,
                           DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        assert 1 == containers.size();

        double value = containers.get(0).getDouble();
        dataWrapper.setData(typeMd.getType(), value);

        assert (typeMd.getType() == dataWrapper.getType());
    }

    private void getFloat(TypeMetadata typeMd, List<IColumnContainer> containers,
                          DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        assert 1 == containers.size();

        // setReal fixes the wrapper type itself, so the assert below is what ties it to typeMd.
        dataWrapper.setReal(containers.get(0).getFloat());

        assert (typeMd.getType() == dataWrapper.getType());
    }

    private void getInt8(TypeMetadata typeMd, List<IColumnContainer> containers,
                         DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        assert 1 == containers.size();

        IColumnContainer container = containers.get(0);

        if (typeMd.isSigned())
        {
            // The signed byte is widened to short with its sign kept, so -1 stays -1; the unsigned
            // path passes getUInt8's value as is.
            dataWrapper.setTinyInt((short)container.getInt8());
        }
        else
        {
            dataWrapper.setTinyInt(container.getUInt8());
        }
        assert (typeMd.getType() == dataWrapper.getType());
    }

    /**
     * Same signed/unsigned split as getInt8, for SMALLINT columns; getInt32 and getInt64 follow
     * the same pattern.
     */
    private void getInt16(TypeMetadata typeMd, List<IColumnContainer> containers,
                          DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        assert containers.size() == 1;

        IColumnContainer container = containers.get(0);

        if (typeMd.isSigned())
        {
            dataWrapper.setSmallInt(container.getInt16());
        }
        else
        {
            dataWrapper.setSmallInt(container.getUInt16());
        }

        assert (typeMd.getType() == dataWrapper.getType());
    }

    private void getInt32(TypeMetadata typeMd, List<IColumnContainer> containers,
                          DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        assert containers.size() == 1;

        IColumnContainer container = containers.get(0);

        if (typeMd.isSigned())
        {
            dataWrapper.setInteger(container.getInt32());
        }
        else
        {
            dataWrapper.setInteger(container.getUInt32());
        }

        assert (typeMd.getType() == dataWrapper.getType());
    }

    private void getInt64(TypeMetadata typeMd, List<IColumnContainer> containers,
                          DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        assert containers.size() == 1;

        IColumnContainer container = containers.get(0);

        if (typeMd.isSigned())
        {
            dataWrapper.setBigInt(container.getInt64());
        }
        else
        {
            dataWrapper.setBigInt(container.getUInt64());
        }

        assert (typeMd.getType() == dataWrapper.getType());
    }

    private void getDate(TypeMetadata typeMd, List<IColumnContainer> containers,
                         DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        // Containers hold year, month and day in that order; the year is read signed, while month
        // and day are read unsigned. Example: stored month 12 is passed as 11.
        assert containers.size() == 3;

        IColumnContainer year = containers.get(0);
        IColumnContainer month = containers.get(1);
        IColumnContainer day = containers.get(2);
        // Java Calendar months are Jan = 0
        dataWrapper.setDate(year.getInt16(), month.getUInt16() - 1, day.getUInt16());

        assert (typeMd.getType() == dataWrapper.getType());
    }

    private void getTime(TypeMetadata typeMd, List<IColumnContainer> containers,
                         DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        // Containers hold hour, minute, second and fraction; the unsigned 32-bit fraction is cast
        // to int for setTime.
        assert containers.size() == 4;

        IColumnContainer hour = containers.get(0);
        IColumnContainer minute = containers.get(1);
        IColumnContainer second = containers.get(2);
        IColumnContainer frac = containers.get(3);
        dataWrapper.setTime(hour.getUInt16(), minute.getUInt16(), second.getUInt16(),
                            (int)frac.getUInt32());

        assert (typeMd.getType() == dataWrapper.getType());
    }

    private void getTimestamp(TypeMetadata typeMd, List<IColumnContainer> containers,
                              DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        // Seven containers, from year down to fraction in the order below; month gets the same
        // minus-one shift as in getDate.
        assert containers.size() == 7;

        IColumnContainer year = containers.get(0);
        IColumnContainer month = containers.get(1);
        IColumnContainer day = containers.get(2);
        IColumnContainer hour = containers.get(3);
        IColumnContainer minute = containers.get(4);
        IColumnContainer second = containers.get(5);
        IColumnContainer fraction = containers.get(6);
        // Remember that Java Calendar month 0 is Jan
        dataWrapper.setTimestamp(year.getInt16(), month.getUInt16() - 1, day.getUInt16(),
                            hour.getUInt16(), minute.getUInt16(), second.getUInt16(),
                            (int)fraction.getUInt32());

        assert (typeMd.getType() == dataWrapper.getType());
    }

    private void getGuid(TypeMetadata typeMd, List<IColumnContainer> containers,
                         DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        // Five containers: three time fields, the clock-sequence bytes and a version flag that
        // must be true.
        assert containers.size() == 5;

        IColumnContainer time_low = containers.get(0);
        IColumnContainer time_mid = containers.get(1);
        IColumnContainer time_hi_and_version = containers.get(2);
        IColumnContainer clock_seq = containers.get(3);
        IColumnContainer is_version_1 = containers.get(4);

        // The high 64 bits put time_low in bits 63–32, time_mid in 31–16 and time_hi_and_version
        // in 15–0. For example, 0x00000001, 0x0002 and 0x0003 give 0x0000000100020003.
        assert (is_version_1.getBoolean());

        // assemble the most significant bits
        long msbits = (time_low.getUInt32() << 32)
                      | (((long)time_mid.getUInt16()) << 16)
                      | time_hi_and_version.getUInt16();

        // read clock seq as big endian
        ByteBuffer buffer = ByteBuffer.wrap(clock_seq.getBinary()).order(ByteOrder.BIG_ENDIAN);

        // Takes the first eight clock-sequence bytes as the low 64 bits; with fewer than eight
        // bytes, ByteBuffer.getLong throws BufferUnderflowException.
        long lsbits = buffer.getLong();

        dataWrapper.setGuid(new UUID(msbits, lsbits));

        assert (typeMd.getType() == dataWrapper.getType());
    }

    private void getBinary(TypeMetadata typeMd, List<IColumnContainer> containers,
                           DataWrapper dataWrapper, EncodingType encoding)
        throws IncorrectTypeException
    {
        assert containers.size() == 1;

        IColumnContainer container = containers.get(0);

        // Handle binary types
        if (typeMd.isBinaryType())
        {
            // Binary columns keep the raw bytes, while character columns decode them with the
            // column's charset.
            dataWrapper.setData(typeMd.getType(), container.getBinary());
        }
        // Decode character types using the column encoding
        else if (typeMd.isCharacterType())
        {
            dataWrapper.setData(typeMd.getType(),
                new String(container.getBinary(), encoding.getCharset()));
        }

        assert (typeMd.getType() == dataWrapper.getType());
    }

    private void getBigDecimal(TypeMetadata typeMd, List<IColumnContainer> containers,
                               DataWrapper dataWrapper)
        throws IncorrectTypeException
    {
        assert containers.size() == 18;

        // Containers 14–17 hold word count, sign, padding and exponent; only indexes 0–13 hold
        // magnitude words, least significant first.
        IColumnContainer words = containers.get(14);
        IColumnContainer sign = containers.get(15);
        IColumnContainer pad = containers.get(16);
        IColumnContainer exp = containers.get(17);

        // The padding container is expected to read zero.
        assert pad.getInt8() == 0;

        final int bytesPerWord = 4;

        int wordCount = words.getUInt16();
        byte signedness = sign.getInt8();
        int unscaledLength = wordCount * bytesPerWord;
        // The exponent is a power of ten, and BigDecimal's scale counts digits after the point, so
        // scale is its negation: exponent -2 gives scale 2.
        int scale = -exp.getInt32();

        // The words count tells the number of 4 byte words there are.
        // The words are stored least significant first, so
        // reorder them when going to the big endian BigInteger constructor.

        ByteBuffer byteBuffer = ByteBuffer.allocate(unscaledLength + 1)
            .order(ByteOrder.BIG_ENDIAN)
            .put((byte)0); // leading zero keeps the magnitude positive

        // Writes words from most to least significant. Example: wordCount 2 with word 0 = 1 and
        // word 1 = 2 gives bytes 00 00000002 00000001, i.e. 2·2^32 + 1. A word count of zero
        // leaves only the zero byte, giving 0.
        for (int i = wordCount - 1; i >= 0; --i)
        {
            IColumnContainer word = containers.get(i);
            byteBuffer.putInt((int)word.getUInt32());
        }

        // Because of the leading zero byte, the BigInteger is non-negative even when the top
        // word's high bit is set; the sign byte is applied afterwards.
        BigInteger unscaledObjVal = new BigInteger(byteBuffer.array());

        // Example: unscaled 123 with scale 2 gives 1.23, and a negative sign byte turns it into
        // -1.23.
        BigDecimal value = new BigDecimal(unscaledObjVal, scale);

        if (signedness < 0)
        {
            value = value.negate();
        }

        dataWrapper.setData(typeMd.getType(), value);

        assert (typeMd.getType() == dataWrapper.getType());
    }
}
