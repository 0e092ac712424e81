package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.EncodingType;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Updatable;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The slicker for column metadata requests. After the constructor is called, the deslick method can be called anytime.
 */
public class ColumnMetadataSlicker implements ISlickParser<SCColumn>
{
    // -------------------------------------------------------------------------
    // Location of metadataIds in COLS_METADATA_COLS.
    // -------------------------------------------------------------------------
    private static final int COL_SIZE = 0;

    private static final int COL_SEARCH = 1;

    private static final int COL_LABEL = 2;

    private static final int COL_NAME = 3;

    private static final int COL_TABLE = 4;

    private static final int COL_SCHEMA = 5;

    private static final int COL_CATALOG = 6;

    private static final int COL_UPDATE = 7;

    private static final int COL_UNIQUE = 8;

    private static final int COL_CASE = 9;

    /**
     * COL_NULL is 11, not 10, because index 10 is an unnamed column; every index constant here
     * must equal the position of its entry in the list built in the static block. Indices 10, 12,
     * 16, 18, 19, 25, 26 and 28 are read into wrappers but never used.
     */
    private static final int COL_NULL = 11;

    private static final int TYPE_DATA_SOURCE_TYPE = 13;

    private static final int TYPE_DISPLAY_SIZE = 14;

    private static final int TYPE_DATA_TYPE_VERSION = 15;

    private static final int TYPE_LENGTH = 17;

    private static final int TYPE_NAME = 20;

    private static final int TYPE_LOCAL_NAME = 21;

    private static final int TYPE_PRECISION = 22;

    private static final int TYPE_SCALE = 23;

    private static final int TYPE_SQL = 24;

    private static final int TYPE_UNSIGNED = 27;

    private static final int TYPE_ENCODING = 29;

    private static final int TYPE_NUM_PREC_RADIX = 30;

    private static final int TYPE_OCTET_LENGTH = 31;

    private static final int TYPE_USER_DATA_TYPE = 32;

    // -------------------------------------------------------------------------
    // The list of column file descriptors for the metadataIds corresponding to
    // getting column metadata information.
    // -------------------------------------------------------------------------
    private static final List<SCColumn> COLS_METADATA_COLS;

    // -------------------------------------------------------------------------
    // The list of column file descriptors for the COLS_V2 metadataIds.
    // -------------------------------------------------------------------------
    private static final List<SCColumn> COLSV2_METADATA_COLS;

    /**
     * An ErrorException here is rethrown unchecked, so class initialisation fails and the class
     * cannot be used at all.
     */
    static
    {
        try
        {
            // -------------------------------------------------------------------------
            // The column definitions for the COLS_V2 metadata.
            // -------------------------------------------------------------------------
            List<TypeMetadata> metadataIds = Arrays.asList(
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // COL_SIZE
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // COL_SEARCH
                    TypeMetadata.createTypeMetadata(Types.VARCHAR), // COL_LABEL
                    TypeMetadata.createTypeMetadata(Types.VARCHAR), // COL_NAME
                    TypeMetadata.createTypeMetadata(Types.VARCHAR), // COL_TABLE
                    TypeMetadata.createTypeMetadata(Types.VARCHAR), // COL_SCHEMA
                    TypeMetadata.createTypeMetadata(Types.VARCHAR), // COL_CATALOG
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // COL_UPDATE
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // COL_UNIQUE
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // COL_CASE
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // COL_NULL
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_DATA_SOURCE_TYPE
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_DISPLAY_SIZE
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_DATA_TYPE_VERSION
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.BIGINT, true), // TYPE_LENGTH
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR), // TYPE_NAME
                    TypeMetadata.createTypeMetadata(Types.VARCHAR), // TYPE_LOCAL_NAME
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_PRECISION
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_SCALE
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_SQL
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_UNSIGNED
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_ENCODING
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_NUM_PREC_RADIX
                    TypeMetadata.createTypeMetadata(Types.BIGINT, true), // TYPE_OCTET_LENGTH
                    // Only sent for COLS_V2 requests.
                    TypeMetadata.createTypeMetadata(Types.SMALLINT, false)); // TYPE_USER_DATA_TYPE

            // The column at position 32 is TYPE_USER_DATA_TYPE. It must stay last, because the
            // COLS list is made by dropping the final entry.
            COLSV2_METADATA_COLS = Collections.unmodifiableList(SlickUtils.createSCColumns(metadataIds));

            // This is a view of the first 32 entries of the unmodifiable V2 list, so it is
            // read-only too. It shares those entries with the V2 list and differs only by lacking
            // TYPE_USER_DATA_TYPE.
            COLS_METADATA_COLS = COLSV2_METADATA_COLS.subList(0, COLSV2_METADATA_COLS.size() - 1);
        }
        catch (ErrorException e)
        {
            // This should never happen, how would we recover?
            throw new RuntimeException(e);
        }
    }
    // The list of data wrappers
    private final List<DataWrapper> m_dataWrappers;

    // Used to deserialize the response
    private final ISerializer m_serializer;

    // Used to create the deslickers
    private final ISlickFactory m_slickFactory;

    // The deslicker to read the column metadata response
    private final IDeslicker m_deslicker;

    // Indicator variable for whether this response contains custom metadata fields or not
    private final boolean m_hasCustomMetadataFields;

    /**
     * Creates a new instance of the colums metadata request slicker.
     *
     * @param serializer   The serializer to use.
     * @param slickFactory The factory to use.
     * @param opCode       The opcode for either COLS or COLS_V2.
     * @throws ErrorException if the opcode is neither COLS nor COLS_V2.
     */
    public ColumnMetadataSlicker(ISerializer serializer, ISlickFactory slickFactory, Razor.OpCode opCode)
            throws ErrorException
    {
        // Both fields must be set before the switch, since m_deslicker below is built from
        // m_slickFactory.
        m_serializer = serializer;
        m_slickFactory = slickFactory;

        // The opcode selects both the descriptor list and whether custom metadata follows the
        // header, so the two always agree.
        List<SCColumn> fileDescriptors;
        switch (opCode)
        {
            case COLS:
                fileDescriptors = COLS_METADATA_COLS;
                m_hasCustomMetadataFields = false;
                break;
            case COLS_V2:
                fileDescriptors = COLSV2_METADATA_COLS;
                m_hasCustomMetadataFields = true;
                break;
            // Any opcode other than COLS or COLS_V2 fails construction, so no instance exists with
            // a mismatched descriptor list.
            default:
                // This should not happen, developer error.
                throw opCode.getInvalidRequestOpCodeException();
        }

        // Create the data wrappers needed to read the result rows.
        m_dataWrappers = SlickUtils.createDataWrappers(COLSV2_METADATA_COLS.size());

        // Request specific modifications:
        //    For COLS requests, the last column is not sent, so it is set unconditionally to 0.
        //    For COLS_V2 requests, it will already be set to the correct value from the server.
        if (opCode == Razor.OpCode.COLS)
        {
            // Index 32 is TYPE_USER_DATA_TYPE. Wrappers are always sized for the 33 V2 columns, so
            // this slot exists even for COLS. The COLS descriptors stop before it, and the value
            // set once here is reported for every row.
            m_dataWrappers.get(32).setSmallInt(0);
        }

        // Build a deslicker for the appropriate fields.
        m_deslicker = m_slickFactory.createDeslicker(fileDescriptors);
    }

    /**
     * Parses the column metadata deslick response, and returns the results.
     *
     * @return The result rows converted into a list of SCColumn objects.
     * @throws ErrorException on deslick socket error.
     */
    @Override
    public List<SCColumn> deslickMessage(Message message) throws ErrorException
    {
        // Deslick the header of the response.
        m_serializer.deserializeDeslick(message.getBuffer().getBuffer(), m_deslicker);

        // This is a raw Map keyed by 1-based row number. Each value is that row's custom metadata
        // map.
        Map metadataMap;

        // Custom metadata is read from the same buffer as the header. It must follow the header
        // deslick, not precede it.
        if (m_hasCustomMetadataFields)
        {
            // If we have custom metadata fields, deslick them now, after the deslick header, which contains the number of rows.
            metadataMap = new CustomMetadataFieldSlicker(m_serializer, m_slickFactory).deslick(message.getBuffer().getBuffer());
        }
        else
        {
            metadataMap = Collections.emptyMap();
        }

        // The row count from the header is only an initial capacity. The loop below is driven by
        // move(), not by this count.
        List<SCColumn> results = new ArrayList<SCColumn>(m_deslicker.getNumRows());

        try
        {
            // Rows are numbered from 1 to match the keys in metadataMap. Starting at 0 would
            // attach each row's custom metadata to the previous row.
            int rowIndex = 1;
            // For each row that was returned in the response.
            while (m_deslicker.move())
            {
                // Deslick the row.
                m_deslicker.deslickRow(m_dataWrappers);

                // The final argument is true only when TYPE_UNSIGNED is exactly 0. The length
                // passed here is the clamped value from getTypeLength().
                TypeMetadata typeMetadata = new TypeMetadata(
                        // Data type defined as SQL type.
                        m_dataWrappers.get(TYPE_SQL).getInteger().shortValue(),
                        // Data type name.
                        m_dataWrappers.get(TYPE_NAME).getVarChar(),
                        // The number of digits.
                        m_dataWrappers.get(TYPE_PRECISION).getInteger().shortValue(),
                        // The number of digits to the right of the decimal point.
                        m_dataWrappers.get(TYPE_SCALE).getInteger().shortValue(),
                        // Data size and Transfer octet length.
                        getTypeLength(), m_dataWrappers.get(TYPE_UNSIGNED).getInteger().shortValue() == 0);

                // The length given to the constructor is replaced by COL_SIZE, read as unsigned.
                // For example, a sent value of -1 becomes 4294967295.
                typeMetadata.setLength(getColumnSize());
                typeMetadata.setLocalTypeName(m_dataWrappers.get(TYPE_LOCAL_NAME).getVarChar());

                Map customMetadata;
                // A row missing from the map, including every row of a COLS response, gets an
                // empty map rather than null.
                if (metadataMap.containsKey(rowIndex))
                {
                    customMetadata = (Map) metadataMap.get(rowIndex);
                }
                else
                {
                    customMetadata = Collections.emptyMap();
                }
                // TYPE_USER_DATA_TYPE is 0 for COLS because of the constructor. For COLS_V2 it is
                // whatever the server sent for this row.
                SCColumn column = new SCColumn(
                        typeMetadata,
                        EncodingType.getEncoding(m_dataWrappers.get(TYPE_ENCODING).getInteger()),
                        m_dataWrappers.get(TYPE_USER_DATA_TYPE).getSmallInt(), // user data type
                        m_dataWrappers.get(TYPE_DATA_SOURCE_TYPE).getInteger().shortValue(),
                        m_dataWrappers.get(TYPE_DATA_TYPE_VERSION).getInteger().shortValue(),
                        m_dataWrappers.get(TYPE_OCTET_LENGTH).getBigIntAsLong(), // max bytes needed to represent any value
                        m_dataWrappers.get(TYPE_LENGTH).getBigInt(),
                        m_dataWrappers.get(TYPE_LENGTH).getBigInt().intValue(), // Data size and Transfer octet length.
                        m_dataWrappers.get(COL_SIZE).getInteger(),
                        getDisplaySize(),
                        getNumPrecRadix(),
                        customMetadata);

                column.setSearchable(Searchable.getEnumByValue(m_dataWrappers.get(COL_SEARCH).getInteger()));
                column.setLabel(m_dataWrappers.get(COL_LABEL).getVarChar());
                column.setName(m_dataWrappers.get(COL_NAME).getVarChar());
                column.setTableName(m_dataWrappers.get(COL_TABLE).getVarChar());
                column.setSchemaName(m_dataWrappers.get(COL_SCHEMA).getVarChar());
                column.setCatalogName(m_dataWrappers.get(COL_CATALOG).getVarChar());
                column.setUpdatable(Updatable.getEnumByValue(m_dataWrappers.get(COL_UPDATE).getInteger()));
                // Only the value 1 means true, so 0, 2 or -1 all give false. COL_CASE below
                // follows the same rule.
                column.setAutoUnique(m_dataWrappers.get(COL_UNIQUE).getInteger().shortValue() == 1);
                column.setCaseSensitive(m_dataWrappers.get(COL_CASE).getInteger().shortValue() == 1);
                column.setNullable(Nullable.getEnumByValue(m_dataWrappers.get(COL_NULL).getInteger()));

                // The index is advanced before add(), but nothing between them can throw, so it
                // stays in step with the row that move() returned.
                rowIndex++;

                results.add(column);
            }
        }
        catch (IncorrectTypeException e)
        {
            // This should never happen, the deslick should throw if there is a problem.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }
        return results;
    }

    /**
     * Gets the Numeric Precision Radix for this column by deslicking it from some response's row.
     */
    private NumericPrecisionRadix getNumPrecRadix() throws IncorrectTypeException, ErrorException
    {
        NumericPrecisionRadix ret;

        // An unexpected radix throws from inside the row loop. That aborts the whole response, and
        // the rows already built are discarded.
        switch (m_dataWrappers.get(TYPE_NUM_PREC_RADIX).getInteger().intValue())
        {
            case 10:
                ret = NumericPrecisionRadix.DECIMAL;
                break;
            case 2:
                ret = NumericPrecisionRadix.BINARY;
                break;
            case 0:
                ret = NumericPrecisionRadix.NOT_APPLICABLE;
                break;
            // The message uses a fresh read of the same wrapper, so it shows the raw integer the
            // server sent.
            default:
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMM_PROTOCOL_ERR.name(),
                        "Invalid NumPrecRadix value returned: " + m_dataWrappers.get(TYPE_NUM_PREC_RADIX).getInteger());
        }

        return ret;
    }

    /**
     * This maps the signed range back to unsigned. 0 to 2147483647 pass through unchanged. -1
     * becomes 4294967295, and -2147483648 becomes 2147483648.
     */
    private static long fixUint32ValueWronglySentAsInt32(long value)
    {
        // Reinterpret a negative signed 32-bit value as its unsigned 32-bit equivalent.
        if (value < 0)
        {
            // Adding 2^32 moves any negative int into 2147483648 to 4294967295. It is done in long
            // arithmetic, so it cannot overflow.
            value += 4294967296L;
        }

        return value;
    }

    /**
     * The result is a long because values above Integer.MAX_VALUE are valid once read as unsigned.
     */
    private long getColumnSize() throws IncorrectTypeException
    {
        // The column size is an unsigned 32-bit value sent as a signed 32-bit value.
        return fixUint32ValueWronglySentAsInt32(m_dataWrappers.get(COL_SIZE).getInteger());
    }

    private long getDisplaySize() throws IncorrectTypeException
    {
        // The display size is an unsigned 32-bit value sent as a signed 32-bit value.
        return fixUint32ValueWronglySentAsInt32(m_dataWrappers.get(TYPE_DISPLAY_SIZE).getInteger());
    }

    /**
     * This squeezes the 64-bit TYPE_LENGTH into an int. Values from 0 to Integer.MAX_VALUE are
     * kept as they are. Anything negative or larger becomes Integer.MAX_VALUE, so 5000000000 and
     * -1 both give 2147483647.
     */
    private int getTypeLength() throws IncorrectTypeException
    {
        // This is the fallback for out-of-range lengths, and it is returned unless the range check
        // below passes.
        int typeLength = Integer.MAX_VALUE;

        long tempTypeLength = m_dataWrappers.get(TYPE_LENGTH).getBigIntAsLong();

        // Data size and Transfer octet length.
        if (tempTypeLength >= 0 && tempTypeLength <= Integer.MAX_VALUE)
        {
            // The cast is lossless here because the check above bounds the value.
            typeLength = (int) tempTypeLength;
        }
        return typeLength;
    }
}
