/*
 * Turns a column-metadata reply into one SCColumn per described column. The server sends this
 * metadata as a result set with one row per column, laid out as COLS_METADATA_COLS or
 * COLSV2_METADATA_COLS depending on the opcode given to the constructor. The constructor picks
 * that layout and builds a deslicker and a shared row of DataWrappers. deslickMessage loads the
 * whole message into the deslicker, then walks it row by row, filling the wrappers and mapping the
 * fields at the fixed indexes below onto a TypeMetadata and an SCColumn. For COLS_V2 it also
 * attaches the custom metadata fields read from the same buffer.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Updatable;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.utilities.CppEncodingType;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Parses one message per deslickMessage call, and each call reloads the same deslicker and
 * wrappers. Because of that, one instance should not be used by two threads at once.
 */
public class ColumnMetadataSlicker implements ISlickParser<SCColumn>
{
    //Column indexes for SCColumn fields.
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
    private static final int COL_NULL = 11;
    //Column indexes for TypeMetadata fields.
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
    //Column indexes for other fields.
    private static final int TYPE_USER_DATA_TYPE = 32;

    /*
     * Flattened format of metadata sent from the server.
     * SQL types used: 4 = INTEGER, 12 = VARCHAR, -5 = BIGINT, 5 = SMALLINT.
     */
    private static final List<SCColumn> COLS_METADATA_COLS;
    private static final List<SCColumn> COLSV2_METADATA_COLS;
    static
    {
        try
        {
            // Entry i describes the wire column at index i, so the index constants above must
            // match positions in this list. For example, TYPE_LENGTH (17) and TYPE_OCTET_LENGTH
            // (31) are the two BIGINT entries, and TYPE_USER_DATA_TYPE (32) is the final SMALLINT.
            COLSV2_METADATA_COLS = Collections.unmodifiableList(
                SlickUtils.createSCColumns(Arrays.asList(
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.BIGINT, true),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.BIGINT, true),
                    TypeMetadata.createTypeMetadata(Types.SMALLINT, false))));
            // The COLS layout is the V2 layout without its last column, so it has 32 columns and
            // no user data type column. subList gives a view over the unmodifiable list, so it
            // cannot be changed through this field either.
            COLS_METADATA_COLS = COLSV2_METADATA_COLS.subList(0, COLSV2_METADATA_COLS.size() - 1);
        }
        catch (ErrorException e)
        {
            // A failure here makes class initialisation fail, so no instance of this class can be
            // created afterwards.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * This is one wrapper per V2 column, reused for every row, so each value must be read out
     * before the next deslickRow call overwrites it.
     */
    private final List<DataWrapper> m_dataWrappers;
    private final ISerializer m_serializer;
    private final ISlickFactory m_slickFactory;
    private final IDeslicker m_deslicker;
    /**
     * This is true only for COLS_V2, and it decides whether deslickMessage parses custom metadata
     * fields from the message.
     */
    private final boolean m_hasCustomMetadataFields;

    public ColumnMetadataSlicker(
        final ISerializer serializer, 
        final ISlickFactory slickFactory,
        final Razor.OpCode opCode
    ) throws ErrorException
    {
        m_serializer = serializer;
        m_slickFactory = slickFactory;

        final List<SCColumn> columns;
        // Only COLS and COLS_V2 are accepted; any other opcode throws that opcode's
        // invalid-request exception before any field is built.
        switch (opCode)
        {
            case COLS: 
                columns = COLS_METADATA_COLS;
                m_hasCustomMetadataFields = false;
                break;
            case COLS_V2: 
                columns = COLSV2_METADATA_COLS;
                m_hasCustomMetadataFields = true;
                break;
            default:
                throw opCode.getInvalidRequestOpCodeException();
        }

        // The wrappers are always sized for the V2 layout (33), even for COLS, so the code that
        // reads index TYPE_USER_DATA_TYPE works the same way for both opcodes.
        m_dataWrappers = SlickUtils.createDataWrappers(COLSV2_METADATA_COLS.size());
        //If we're parsing COLS, then make it so that generic parsing code 
        //treats this column as if it exists (to avoid special-case logic later):
        if (opCode == Razor.OpCode.COLS)
        {
            // The COLS deslicker is built from 32 columns, so a deslicker that writes only as many
            // wrappers as it has columns leaves this wrapper alone. The 0 then stays in place for
            // every row.
            m_dataWrappers.get(TYPE_USER_DATA_TYPE).setSmallInt(0);
        }
        // The deslicker is tied to the chosen layout, so its column count differs between COLS
        // (32) and COLS_V2 (33).
        m_deslicker = m_slickFactory.createDeslicker(columns);
    }

    @Override
    public List<SCColumn> deslickMessage(Message msg) throws ErrorException
    {
        //Deserialize the metadata rows into the deslicker.
        m_serializer.deserializeDeslick(msg.getBuffer().getBuffer(),
            m_deslicker);

        final Map<Integer, Map<Short, Variant>> allCustomMetadata;
        if (m_hasCustomMetadataFields )
        {
            // The result maps a 1-based column number to that column's custom fields, keyed by a
            // short field id.
            allCustomMetadata = new CustomMetadataFieldSlicker(m_serializer, m_slickFactory)
                .deslick(msg.getBuffer().getBuffer());
        }
        else
        {
            allCustomMetadata = Collections.<Integer, Map<Short, Variant>>emptyMap();
        }

        // getNumRows already reflects the message loaded above, so this only presizes the list to
        // the row count.
        final List<SCColumn> metadataColumns = new ArrayList<>(m_deslicker.getNumRows());
        try
        {
            // Each row describes one result column, so this counter is the 1-based column number
            // used to look up custom metadata.
            int column = 1; //1-indexed.
            // move returns false once every row has been read. If the message holds zero rows, the
            // method returns an empty list.
            while (m_deslicker.move())
            {
                m_deslicker.deslickRow(m_dataWrappers);

                //Get base data type from the wrappers.
                final TypeMetadata type = new TypeMetadata(
                    m_dataWrappers.get(TYPE_SQL).getInteger().shortValue(),
                    m_dataWrappers.get(TYPE_NAME).getVarChar()
                    , m_dataWrappers.get(TYPE_PRECISION).getInteger().shortValue()
                    , m_dataWrappers.get(TYPE_SCALE).getInteger().shortValue()
                    , getTypeLength()
                    , m_dataWrappers.get(TYPE_UNSIGNED).getInteger().shortValue() == 0);
                // This replaces the length given to the constructor with the column size, after
                // the negative-value adjustment in getColumnSize.
                type.setLength(getColumnSize());
                type.setLocalTypeName(m_dataWrappers.get(TYPE_LOCAL_NAME).getVarChar());

                final Map<Short, Variant> customMetadata;
                // A column with no custom fields, and every column under COLS, gets an empty map
                // instead of null.
                if (allCustomMetadata.containsKey(column))
                {
                    customMetadata = allCustomMetadata.get(column);
                }
                else
                {
                    customMetadata = Collections.emptyMap();
                }

                //Generate the SCColumn.
                SCColumn metadataColumn =
                    new SCColumn(
                        type,
                        CppEncodingType.getEncoding(
                            m_dataWrappers.get(TYPE_ENCODING).getInteger()),
                        m_dataWrappers.get(TYPE_USER_DATA_TYPE).getSmallInt(),
                        m_dataWrappers.get(TYPE_DATA_SOURCE_TYPE).getInteger().shortValue(),
                        m_dataWrappers.get(TYPE_DATA_TYPE_VERSION).getInteger().shortValue(),
                        m_dataWrappers.get(TYPE_OCTET_LENGTH).getBigIntAsLong(),
                        m_dataWrappers.get(TYPE_LENGTH).getBigInt(),
                        m_dataWrappers.get(TYPE_LENGTH).getBigInt().intValue(),
                        m_dataWrappers.get(COL_SIZE).getInteger(),
                        getDisplaySize(),
                        getNumPrecRadix(),
                        customMetadata
                    );

                //Common fields.
                metadataColumn.setSearchable(
                    Searchable.getEnumByValue(
                        m_dataWrappers.get(COL_SEARCH).getInteger()));
                // The remaining setters copy the common column fields straight from the wrappers.
                // Searchable, Updatable and Nullable map their integer codes through each enum's
                // getEnumByValue.
                metadataColumn.setLabel(m_dataWrappers.get(COL_LABEL).getVarChar());
                metadataColumn.setName(m_dataWrappers.get(COL_NAME).getVarChar());
                metadataColumn.setTableName(m_dataWrappers.get(COL_TABLE).getVarChar());
                metadataColumn.setSchemaName(m_dataWrappers.get(COL_SCHEMA).getVarChar());
                metadataColumn.setCatalogName(m_dataWrappers.get(COL_CATALOG).getVarChar());
                metadataColumn.setUpdatable(
                    Updatable.getEnumByValue(m_dataWrappers.get(COL_UPDATE).getInteger()));
                // Only a value of exactly 1 counts as true, so 0, 2 or any other value sets the
                // flag to false. The same rule holds for case sensitivity on the next line.
                metadataColumn.setAutoUnique(m_dataWrappers.get(COL_UNIQUE).getInteger().shortValue() == 1);
                metadataColumn.setCaseSensitive(m_dataWrappers.get(COL_CASE).getInteger().shortValue() == 1);
                metadataColumn.setNullable(
                    Nullable.getEnumByValue(m_dataWrappers.get(COL_NULL).getInteger()));
                
                metadataColumns.add(metadataColumn);
                column++;
            }
            return metadataColumns;
        }
        catch (IncorrectTypeException e)
        {
            // IncorrectTypeException comes from a wrapper accessor that does not match the
            // wrapper's stored type, and it is reported as an internal error.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INTERNAL_ERROR.name(), e);
        }
    }

    /*
     * Gets the numeric precision radix as a member of NumericPrecisionRadix
     * by reading the column corresponding to TYPE_NUM_PREC_RADIX in m_dataWrappers
     *
     * @return A member of serverdsiiplugin.metadata.NumericPrecisionRadix
     */
    private com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix getNumPrecRadix()
        throws IncorrectTypeException, ErrorException
    {
        final com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix numPrecRadix;
        int radixValue = m_dataWrappers.get(TYPE_NUM_PREC_RADIX).getInteger();
        // Only 0, 2 and 10 are accepted. For example, 10 maps to DECIMAL, while 8 throws a
        // protocol error whose message includes the value.
        switch (radixValue)
        {
            case 0:
                numPrecRadix = com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix.NOT_APPLICABLE;
                break;
            case 2:
                numPrecRadix = com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix.BINARY;
                break;
            case 10:
                numPrecRadix = com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix.DECIMAL;
                break;
            default:
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.COMM_PROTOCOL_ERR.name(),
                    "Invalid NumPrecRadix value returned: " + m_dataWrappers.get(TYPE_NUM_PREC_RADIX).getInteger());
        }

        return numPrecRadix;
    }

    /**
     * Convert the argument passed in from a INT32 to a UINT32
     * @param colVal An unsigned integer sent as an INT32
     * @return Returns the INT32 colVal as a UINT32
     */
    private static long fixUint32ValueWronglySentAsInt32(long colVal)
    {
        // A negative value means the top bit of an unsigned 32-bit value was set. Adding 2^32
        // recovers it, so -1 becomes 4294967295 and -2147483648 becomes 2147483648, while
        // non-negative values pass through unchanged.
        if(colVal < 0)
        {
            // Essentially acts as an more readable/maintainable form of returning
            // (long) (colVal + Math.pow(2, 32));
            colVal += 4294967296L;
        }
        return colVal;
    }

    /*
     * Gets the column size as a long by reading the
     * column corresponding to COL_SIZE in m_dataWrappers
     *
     * @return Returns the column size we read from m_dataWrappers
     */
    private long getColumnSize() throws IncorrectTypeException
    {
        // In order to support UINT32 based values we have to
        // fix the value parsed as an INT32
        return fixUint32ValueWronglySentAsInt32(m_dataWrappers.get(COL_SIZE).getInteger());
    }

    /*
     * Gets the display size as a long by reading the
     * column corresponding to TYPE_DISPLAY_SIZE in m_dataWrappers
     *
     * @return Returns the display size we read from m_dataWrappers
     */
    private long getDisplaySize() throws IncorrectTypeException
    {
        // In order to support UINT32 based values we have to
        // fix the value parsed as an INT32
        return fixUint32ValueWronglySentAsInt32(m_dataWrappers.get(TYPE_DISPLAY_SIZE).getInteger());
    }

    /*
     * Gets the type length as an int by reading the
     * column corresponding to TYPE_LENGTH in m_dataWrappers
     *
     * @return Returns the type length we read from m_dataWrappers
     */
    private int getTypeLength() throws IncorrectTypeException
    {
        // The value is clamped rather than cast. For example, 255 stays 255, while 5000000000 or
        // -1 both become Integer.MAX_VALUE (2147483647).
        final long responseTypeLength = m_dataWrappers.get(TYPE_LENGTH).getBigIntAsLong();
        // Since Java doesn't support unsigned ints, we need to set any value
        // that is negative or outside of the INT32 range to INT32_MAX
        return (0 <= responseTypeLength && responseTypeLength <= Integer.MAX_VALUE) ?
            (int) responseTypeLength : Integer.MAX_VALUE;
    }

}
