/*
 * Decodes a column description message into SCColumn objects. deslickMessage reads a 32-column
 * rowset and then the custom metadata section from the same buffer. It turns each row into a
 * TypeMetadata and an SCColumn that carries the column's name, label, table, schema, catalog,
 * search, update, uniqueness, case and nullability attributes. Custom fields are matched to rows
 * by their 1-based row position. The index constants, the static column list and the reusable
 * wrapper list share one ordering; the class only reads, so it builds no enslicker.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import static com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata.createTypeMetadata;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Updatable;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.utilities.CppEncodingType;
import com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Parser only. Each instance reuses one set of wrappers, so calls to deslickMessage on the same
 * instance must not overlap.
 */
public class ColsV3Slicker implements ISlickParser<SCColumn> {

    /**
     * Long.MAX_VALUE as a {@link BigInteger}, used for clamping.
     */
    private static final BigInteger s_longMax = BigInteger.valueOf(Long.MAX_VALUE);

    /**
     * Positions within each decoded row, matching entries of COLS_V3_METADATA_COLS. Positions 14,
     * 17, 18, 24, 25 and 27 have no constant, but they still occupy slots in the layout and must
     * stay in the list so that later positions keep their offsets.
     */
    private static final int COL_SEARCH = 0;

    private static final int COL_LABEL = 1;

    private static final int COL_NAME = 2;

    private static final int COL_TABLE = 3;

    private static final int COL_SCHEMA = 4;

    private static final int COL_CATALOG = 5;

    private static final int COL_UPDATE = 6;

    private static final int COL_UNIQUE = 7;

    private static final int COL_CASE = 8;

    private static final int COL_NULL = 9;

    private static final int TYPE_DATA_SOURCE_TYPE = 10;

    private static final int TYPE_COLUMN_SIZE = 11;

    private static final int TYPE_DISPLAY_SIZE = 12;

    private static final int TYPE_DATA_TYPE_VERSION = 13;

    private static final int TYPE_LENGTH = 15;

    private static final int TYPE_INTERVAL_PREC = 16;

    private static final int TYPE_NAME = 19;

    private static final int TYPE_LOCAL_NAME = 20;

    private static final int TYPE_PRECISION = 21;

    private static final int TYPE_SCALE = 22;

    private static final int TYPE_SQL = 23;

    private static final int TYPE_UNSIGNED = 26;

    private static final int TYPE_ENCODING = 28;

    private static final int TYPE_NUM_PREC_RADIX = 29;

    private static final int TYPE_OCTET_LENGTH = 30;

    private static final int TYPE_USER_DATA_TYPE = 31;

    /**
     * Row layout in position order; the boolean passed to createTypeMetadata is the signed flag.
     * Ten column-attribute entries come before the type entries, so type positions are shifted by
     * ten relative to the parameter layout.
     */
    private static final List<SCColumn>  COLS_V3_METADATA_COLS;

    static {
        try {
            //@formatter:off
            COLS_V3_METADATA_COLS = Collections.unmodifiableList (
                SlickUtils.createSCColumns(
                    Arrays.asList(
                        createTypeMetadata(Types.INTEGER, true),        // COL_SEARCH
                        createTypeMetadata(Types.VARCHAR),              // COL_LABEL
                        createTypeMetadata(Types.VARCHAR),              // COL_NAME
                        createTypeMetadata(Types.VARCHAR),              // COL_TABLE
                        createTypeMetadata(Types.VARCHAR),              // COL_SCHEMA
                        createTypeMetadata(Types.VARCHAR),              // COL_CATALOG
                        createTypeMetadata(Types.INTEGER, true),        // COL_UPDATE
                        createTypeMetadata(Types.BOOLEAN, false),       // COL_UNIQUE
                        createTypeMetadata(Types.BOOLEAN, false),       // COL_CASE
                        createTypeMetadata(Types.INTEGER, true),        // COL_NULL
                        createTypeMetadata(Types.SMALLINT, true),       // TYPE_DATA_SOURCE
                        createTypeMetadata(Types.BIGINT, false),        // TYPE_COLUMN_SIZE
                        createTypeMetadata(Types.BIGINT, false),        // TYPE_DISPLAY_SIZE
                        createTypeMetadata(Types.SMALLINT, true),       // TYPE_DATA_TYPE_VERSION
                        createTypeMetadata(Types.SMALLINT, true),       // TYPE_INTERVAL_CODE
                        createTypeMetadata(Types.BIGINT, false),        // TYPE_LENGTH
                        createTypeMetadata(Types.INTEGER, true),        // TYPE_INTERVAL_PREC
                        createTypeMetadata(Types.VARCHAR),              // TYPE_LITERAL_PREFIX
                        createTypeMetadata(Types.VARCHAR),              // TYPE_LITERAL_SUFFIX
                        createTypeMetadata(Types.VARCHAR),              // TYPE_NAME
                        createTypeMetadata(Types.VARCHAR),              // TYPE_LOCAL_NAME
                        createTypeMetadata(Types.SMALLINT, true),       // TYPE_PRECISION
                        createTypeMetadata(Types.SMALLINT, true),       // TYPE_SCALE
                        createTypeMetadata(Types.SMALLINT, true),       // TYPE_SQL
                        createTypeMetadata(Types.SMALLINT, true),       // TYPE_VERBOSE_TYPE
                        createTypeMetadata(Types.BOOLEAN, false),       // TYPE_FIXED_PREC_SCALE
                        createTypeMetadata(Types.BOOLEAN, false),       // TYPE_UNSIGNED
                        createTypeMetadata(Types.INTEGER, true),        // TYPE_TDW_TYPE
                        createTypeMetadata(Types.INTEGER, true),        // TYPE_ENCODING
                        createTypeMetadata(Types.INTEGER, true),        // TYPE_NUM_PREC_RADIX
                        createTypeMetadata(Types.BIGINT, true),         // TYPE_OCTET_LENGTH
                        createTypeMetadata(Types.SMALLINT, false)       // TYPE_USER_DATA_TYPE
                        )));
            //@formatter:on
        }
        catch (ErrorException e) {
            // An exception thrown from a static initializer becomes a class initialization error,
            // so the class is unusable if the layout cannot be built.
            throw new RuntimeException(e);
        }
    }

    /**
     * One wrapper per column, overwritten by each deslickRow call.
     */
    private final List<DataWrapper> m_dataWrappers;

    private final ISerializer m_serializer;

    private final ISlickFactory m_slickFactory;

    private final IDeslicker m_deslicker;

    /**
     * The deslicker is built from the same list that sizes the wrappers, which keeps the two the
     * same width.
     */
    public ColsV3Slicker(ISerializer serializer, ISlickFactory slickFactory) throws ErrorException {
        m_serializer = serializer;
        m_slickFactory = slickFactory;
        m_dataWrappers = SlickUtils.createDataWrappers(COLS_V3_METADATA_COLS.size());
        m_deslicker = m_slickFactory.createDeslicker(COLS_V3_METADATA_COLS);
    }

    /**
     * Returns the columns in row order. A bad NumPrecRadix value in any row throws, and no partial
     * list is returned.
     */
    @Override
    public List<SCColumn> deslickMessage(Message msg) throws ErrorException {
        // The rowset is read before the custom metadata section, and both come from the same
        // buffer.
        m_serializer.deserializeDeslick(msg.getBuffer().getBuffer(), m_deslicker);
        Map<Integer, Map<Short, Variant>> customMetadata = new CustomMetadataFieldSlicker(m_serializer, m_slickFactory)
                .deslick(msg.getBuffer().getBuffer());

        List<SCColumn> columns = new ArrayList<SCColumn>(m_deslicker.getNumRows());

        try {
            // Custom metadata is keyed by 1-based row position rather than by any value in the
            // row: the third row looks up key 3.
            int currentColumn = 1;

            while (m_deslicker.move()) {
                m_deslicker.deslickRow(m_dataWrappers);

                short type = m_dataWrappers.get(TYPE_SQL).getSmallInt().shortValue();
                short precision = m_dataWrappers.get(TYPE_PRECISION).getSmallInt().shortValue();
                short scale = m_dataWrappers.get(TYPE_SCALE).getSmallInt().shortValue();
                int intervalPrec = m_dataWrappers.get(TYPE_INTERVAL_PREC).getInteger().intValue();
                // The wire sends an unsigned flag, so it is negated to get signedness.
                boolean signed = !m_dataWrappers.get(TYPE_UNSIGNED).getBoolean();

                String typeName = m_dataWrappers.get(TYPE_NAME).getVarChar();

                // The type is built from the SQL type, name, precision, scale, interval precision
                // and sign; length and local name are set separately afterwards.
                TypeMetadata typeMetadata = new TypeMetadata(type, typeName, precision, scale, intervalPrec, signed);

                // Lengths above Long.MAX_VALUE, such as 2^63, are stored here as Long.MAX_VALUE,
                // while the unclamped BigInteger is passed separately to the SCColumn constructor.
                typeMetadata.setLength(clampToLong(m_dataWrappers.get(TYPE_LENGTH).getBigInt()));

                typeMetadata.setLocalTypeName(m_dataWrappers.get(TYPE_LOCAL_NAME).getVarChar());

                // Rows with no custom fields get an immutable empty map rather than null.
                Map<Short, Variant> origCustomMetadataFields = Collections.emptyMap();

                if (customMetadata.containsKey(Integer.valueOf(currentColumn))) {
                    origCustomMetadataFields = customMetadata.get(Integer.valueOf(currentColumn));
                }

                // Column size and display size are clamped to long, while octet length uses
                // getBigIntAsLong. getNumPrecRadix reads the same row that was just deslicked.
                SCColumn col = new SCColumn(typeMetadata,
                                            CppEncodingType
                                                    .getEncoding(m_dataWrappers.get(TYPE_ENCODING).getInteger()),
                                            m_dataWrappers.get(TYPE_USER_DATA_TYPE).getSmallInt().intValue(),
                                            m_dataWrappers.get(TYPE_DATA_SOURCE_TYPE).getSmallInt().shortValue(),
                                            m_dataWrappers.get(TYPE_DATA_TYPE_VERSION).getSmallInt().shortValue(),
                                            m_dataWrappers.get(TYPE_OCTET_LENGTH).getBigIntAsLong(),
                                            m_dataWrappers.get(TYPE_LENGTH).getBigInt(),
                                            typeMetadata.getIntervalPrecision(),
                                            clampToLong(m_dataWrappers.get(TYPE_COLUMN_SIZE).getBigInt()),
                                            clampToLong(m_dataWrappers.get(TYPE_DISPLAY_SIZE).getBigInt()),
                                            getNumPrecRadix(),
                                            origCustomMetadataFields);

                // Integer codes are turned back into enums with getEnumByValue; the remaining
                // setters copy names and flags straight from the wrappers.
                col.setSearchable(Searchable.getEnumByValue(m_dataWrappers.get(COL_SEARCH).getInteger().intValue()));
                col.setLabel(m_dataWrappers.get(COL_LABEL).getVarChar());
                col.setName(m_dataWrappers.get(COL_NAME).getVarChar());
                col.setTableName(m_dataWrappers.get(COL_TABLE).getVarChar());
                col.setSchemaName(m_dataWrappers.get(COL_SCHEMA).getVarChar());
                col.setCatalogName(m_dataWrappers.get(COL_CATALOG).getVarChar());
                col.setUpdatable(Updatable.getEnumByValue(m_dataWrappers.get(COL_UPDATE).getInteger().intValue()));
                col.setAutoUnique(m_dataWrappers.get(COL_UNIQUE).getBoolean());
                col.setCaseSensitive(m_dataWrappers.get(COL_CASE).getBoolean());
                col.setNullable(Nullable.getEnumByValue(m_dataWrappers.get(COL_NULL).getInteger().intValue()));

                columns.add(col);
                // Advances only after a row succeeds, so the key always equals the row's 1-based
                // position.
                currentColumn++;
            }

            return columns;
        }
        catch (IncorrectTypeException e) {
            // This should be impossible.  We create the data wrappers with the
            // right types and we use them in an appropriate fashion.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }
    }

    /**
     * @param value
     *            The BigInteger value which is assumed to be non-negative
     * @return The value as a long or Long.MAX_VALUE if the value cannot be
     *         represented as a long.
     * @throws IncorrectTypeException
     */
    private long clampToLong(BigInteger value) throws IncorrectTypeException {
        // Checked only when assertions are enabled. Otherwise a negative value passes the
        // comparison below and is returned unchanged; 100 returns 100, and 2^63 returns
        // Long.MAX_VALUE.
        assert value.signum() >= 0;

        if (value.compareTo(s_longMax) <= 0) {
            return value.longValue();
        }
        else {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Reads the radix column of the current row, so it must be called after deslickRow for that
     * row. The values 0, 2 and 10 map to NOT_APPLICABLE, BINARY and DECIMAL. Any other value
     * throws a COMM_PROTOCOL_ERR exception that names it, and a null value fails when the switch
     * unboxes it.
     */
    private NumericPrecisionRadix getNumPrecRadix() throws IncorrectTypeException, ErrorException {
        switch (m_dataWrappers.get(TYPE_NUM_PREC_RADIX).getInteger()) {
            case 0: {
                return NumericPrecisionRadix.NOT_APPLICABLE;
            }
            case 2: {
                return NumericPrecisionRadix.BINARY;
            }
            case 10: {
                return NumericPrecisionRadix.DECIMAL;
            }
            default: {
                throw SCDriver.s_SCExceptionBuilder
                        .createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(),
                                                "Invalid NumPrecRadix value returned: "
                                                        + m_dataWrappers.get(TYPE_NUM_PREC_RADIX).getInteger());
            }
        }
    }
}
