/*
 * Converts parameter metadata to and from a fixed 27-column row layout, in both directions.
 * compressObjs fills one row of reusable data wrappers for each SCParameterMetadata and hands each
 * row to the enslicker. It then serializes all rows into the buffer, appends each parameter's
 * custom metadata fields through CustomMetadataFieldSlicker, and returns a summary of the
 * parameter directions. deslickMessage reads the same two sections back in the same order and
 * rebuilds SCParameterMetadata objects, matching custom fields to rows by parameter number. The
 * index constants, the static column list and the wrapper list share one ordering, so a layout
 * change must update all three together.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import static com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata.createTypeMetadata;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.TDWType;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterType;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.utilities.CppEncodingType;
import com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix;
import com.brameto.googlebigquery.support.Pair;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Serves as both parser and formatter for the same row layout; as a formatter its result is a
 * PARAM_STATE telling which directions the formatted parameters use.
 */
public class ArgsV3Slicker implements ISlickParser<SCParameterMetadata>,
        ISlickFormatter<SCParameterMetadata, IClientProtocol.PARAM_STATE> {

    /**
     * Long.MAX_VALUE as a {@link BigInteger}, used for clamping.
     */
    private static final BigInteger s_longMax = BigInteger.valueOf(Long.MAX_VALUE);

    /**
     * Column positions within each row. Each value must equal the position of the matching entry
     * in ARGS_V3_METADATA_COLS and is used directly as an index into m_dataWrappers, so inserting
     * or reordering a column means renumbering every constant after it.
     */
    private static final int PARAM_NUM = 0;

    private static final int PARAM_TYPE = 1;

    private static final int PARAM_NAME = 2;

    private static final int PARAM_CASE_SENSITIVE = 3;

    private static final int PARAM_NULLABLE = 4;

    private static final int TYPE_DATA_SOURCE_TYPE = 5;

    private static final int TYPE_COLUMN_SIZE = 6;

    private static final int TYPE_DISPLAY_SIZE = 7;

    private static final int TYPE_DATA_TYPE_VER = 8;

    private static final int TYPE_INTERVAL_CODE = 9;

    private static final int TYPE_LENGTH = 10;

    private static final int TYPE_INTERVAL_PREC = 11;

    private static final int TYPE_LITERAL_PREFIX = 12;

    private static final int TYPE_LITERAL_SUFFIX = 13;

    private static final int TYPE_NAME = 14;

    private static final int TYPE_LOCAL_NAME = 15;

    private static final int TYPE_PRECISION = 16;

    private static final int TYPE_SCALE = 17;

    private static final int TYPE_SQL = 18;

    private static final int TYPE_VERBOSE_TYPE = 19;

    private static final int TYPE_FIXED_PREC_SCALE = 20;

    private static final int TYPE_UNSIGNED = 21;

    private static final int TYPE_TDW_TYPE = 22;

    private static final int TYPE_ENCODING = 23;

    private static final int TYPE_NUM_PREC_RADIX = 24;

    private static final int TYPE_OCTET_LENGTH = 25;

    private static final int TYPE_USER_DATA_TYPE = 26;

    /**
     * Wire types of the 27 row columns in index order. The boolean passed to createTypeMetadata is
     * the signed flag, as deslickMessage shows when it passes the negated unsigned column in the
     * same position. The list is built once, is unmodifiable and is shared by every instance.
     */
    private static final List<SCColumn>  ARGS_V3_METADATA_COLS;

    static {
        try {
            //@formatter:off
            ARGS_V3_METADATA_COLS =
                    Collections.unmodifiableList (
                            SlickUtils.createSCColumns(
                                    Arrays.asList(
                                            createTypeMetadata(Types.SMALLINT, false), //PARAM_NUM
                                            createTypeMetadata(Types.INTEGER, true), //PARAM_TYPE
                                            createTypeMetadata(Types.VARCHAR), //PARAM_NAME
                                            createTypeMetadata(Types.BOOLEAN, false), //PARAM_CASE_SENSITIVE
                                            createTypeMetadata(Types.INTEGER, true), //PARAM_NULLABLE
                                            createTypeMetadata(Types.SMALLINT, true), //TYPE_DATA_SOURCE_TYPE
                                            createTypeMetadata(Types.BIGINT, false), //TYPE_COLUMN_SIZE
                                            createTypeMetadata(Types.BIGINT, false), //TYPE_DISPLAY_SIZE
                                            createTypeMetadata(Types.SMALLINT, true), //TYPE_DATA_TYPE_VER
                                            createTypeMetadata(Types.SMALLINT, true), //TYPE_INTERVAL_CODE
                                            createTypeMetadata(Types.BIGINT, false), //TYPE_LENGTH
                                            createTypeMetadata(Types.INTEGER, true), //TYPE_INTERVAL_PREC
                                            createTypeMetadata(Types.VARCHAR), //TYPE_LITERAL_PREFIX
                                            createTypeMetadata(Types.VARCHAR), //TYPE_LITERAL_SUFFIX
                                            createTypeMetadata(Types.VARCHAR), //TYPE_NAME
                                            createTypeMetadata(Types.VARCHAR), //TYPE_LOCAL_NAME
                                            createTypeMetadata(Types.SMALLINT, true), //TYPE_PRECISION
                                            createTypeMetadata(Types.SMALLINT, true), //TYPE_SCALE
                                            createTypeMetadata(Types.SMALLINT, true), //TYPE_SQL
                                            createTypeMetadata(Types.SMALLINT, true), //TYPE_VERBOSE_TYPE
                                            createTypeMetadata(Types.BOOLEAN, false), //TYPE_FIXED_PREC_SCALE
                                            createTypeMetadata(Types.BOOLEAN, false), //TYPE_UNSIGNED
                                            createTypeMetadata(Types.INTEGER, true), //TYPE_TDW_TYPE
                                            createTypeMetadata(Types.INTEGER, true), //TYPE_ENCODING
                                            createTypeMetadata(Types.INTEGER, true), //TYPE_NUM_PREC_RADIX
                                            createTypeMetadata(Types.BIGINT, true), //TYPE_OCTET_LENGTH
                                            createTypeMetadata(Types.SMALLINT, false) //TYPE_USER_DATA_TYPE
                                            )));
            //@formatter:on
        }
        catch (ErrorException e) {
            // An exception thrown from a static initializer becomes a class initialization error,
            // so the class cannot be used at all with a partly built layout.
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds one wrapper per column and is reused for every row in both directions. compressObjs
     * and deslickMessage both overwrite it, so calls on one instance must not overlap.
     */
    private final List<DataWrapper> m_dataWrappers;

    private final ISerializer m_serializer;

    private final ISlickFactory m_slickFactory;

    private final IEnslicker m_enslicker;

    private final IDeslicker m_deslicker;

    /**
     * The wrappers, enslicker and deslicker are all built from the same column list, so the row
     * width used for writing and reading always matches m_dataWrappers.size().
     */
    public ArgsV3Slicker(ISerializer serializer, ISlickFactory slickFactory) throws ErrorException {
        m_serializer = serializer;
        m_slickFactory = slickFactory;
        m_dataWrappers = SlickUtils.createDataWrappers(ARGS_V3_METADATA_COLS.size());
        m_enslicker = m_slickFactory.createEnslicker(ARGS_V3_METADATA_COLS);
        m_deslicker = m_slickFactory.createDeslicker(ARGS_V3_METADATA_COLS);
    }

    /**
     * Writes each parameter as one row, then writes the custom metadata section into buffer. The
     * returned state depends only on parameter directions. For example, an INPUT together with a
     * RETURN_VALUE sets both flags and yields INPUT_OUTPUT. An empty list yields NONE, and
     * serializeEnslick and the custom metadata step are still called.
     */
    @Override
    public IClientProtocol.PARAM_STATE compressObjs(ResizableByteBuffer buffer, List<SCParameterMetadata> cols)
            throws ErrorException {

        boolean hasInput = false;
        boolean hasOutput = false;

        // Each pass records the direction flags, then sets all 27 wrappers before enslickRow
        // consumes them. Because every column is assigned on every pass, no value from the
        // previous parameter carries into the next row.
        for (SCParameterMetadata parameterMetadata : cols) {
            ParameterType parameterType = parameterMetadata.getParameterType();
            switch (parameterType) {
                case INPUT: {
                    hasInput = true;
                    break;
                }
                case INPUT_OUTPUT: {
                    hasInput = true;
                    hasOutput = true;
                    break;
                }
                case OUTPUT: // fall through
                case RETURN_VALUE: {
                    hasOutput = true;
                    break;
                }
                // Any other direction throws before this parameter's row is filled. Rows already
                // handed to the enslicker remain there and nothing is serialized for this call.
                default: {
                    throw new RuntimeException("Unexpected parameter type " + parameterType);
                }
            }

            m_dataWrappers.get(PARAM_NUM).setSmallInt(parameterMetadata.getParameterNumber());
            m_dataWrappers.get(PARAM_TYPE).setInteger(parameterType.getIntValue());
            m_dataWrappers.get(PARAM_NAME).setVarChar(parameterMetadata.getName());
            m_dataWrappers.get(PARAM_CASE_SENSITIVE).setBoolean(parameterMetadata.isCaseSensitive());
            m_dataWrappers.get(PARAM_NULLABLE).setInteger(parameterMetadata.getNullable().getIntValue());

            TypeMetadata typeMetadata = parameterMetadata.getTypeMetadata();

            m_dataWrappers.get(TYPE_DATA_SOURCE_TYPE).setSmallInt(parameterMetadata.getDataSourceType());
            m_dataWrappers.get(TYPE_COLUMN_SIZE).setBigInt(parameterMetadata.getColumnLength());
            m_dataWrappers.get(TYPE_DISPLAY_SIZE).setBigInt(parameterMetadata.getDisplaySize());
            m_dataWrappers.get(TYPE_DATA_TYPE_VER).setSmallInt(parameterMetadata.getTypeVersion());
            // Interval code and verbose type are not held on the parameter; both are derived from
            // the concise SQL type, which is also sent on its own as TYPE_SQL.
            m_dataWrappers.get(TYPE_INTERVAL_CODE)
                    .setSmallInt(TypeUtilities.getIntervalCodeFromConciseType(typeMetadata.getType()));
            m_dataWrappers.get(TYPE_LENGTH).setBigInt(parameterMetadata.getLength());
            m_dataWrappers.get(TYPE_INTERVAL_PREC).setInteger(parameterMetadata.getIntervalPrecision());
            // Literal prefix and suffix are sent as empty strings.
            m_dataWrappers.get(TYPE_LITERAL_PREFIX).setVarChar("");
            m_dataWrappers.get(TYPE_LITERAL_SUFFIX).setVarChar("");
            m_dataWrappers.get(TYPE_NAME).setVarChar(typeMetadata.getTypeName());
            // The local type name is sent as the type name.
            m_dataWrappers.get(TYPE_LOCAL_NAME).setVarChar(typeMetadata.getTypeName());
            m_dataWrappers.get(TYPE_PRECISION).setSmallInt(typeMetadata.getPrecision());
            m_dataWrappers.get(TYPE_SCALE).setSmallInt(typeMetadata.getScale());
            m_dataWrappers.get(TYPE_SQL).setSmallInt(typeMetadata.getType());
            m_dataWrappers.get(TYPE_VERBOSE_TYPE)
                    .setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(typeMetadata.getType()));
            // This is always false.
            m_dataWrappers.get(TYPE_FIXED_PREC_SCALE).setBoolean(false);
            // The wire carries an unsigned flag, so the signed flag is negated here and negated
            // back in deslickMessage.
            m_dataWrappers.get(TYPE_UNSIGNED).setBoolean(!typeMetadata.isSigned());
            m_dataWrappers.get(TYPE_TDW_TYPE).setInteger(TDWType.getEnumByValue(typeMetadata).getIntValue());
            m_dataWrappers.get(TYPE_ENCODING).setInteger(parameterMetadata.getEncoding().getCppID());
            // The radix is sent as its numeric base: 2, 10, or 0 for not applicable.
            // getNumPrecRadix reverses this mapping when reading.
            m_dataWrappers.get(TYPE_NUM_PREC_RADIX).setInteger(toInt(parameterMetadata.getNumPrecRadix()));
            m_dataWrappers.get(TYPE_OCTET_LENGTH).setBigInt(parameterMetadata.getOctetLength());
            m_dataWrappers.get(TYPE_USER_DATA_TYPE).setSmallInt(parameterMetadata.getUserDataType());

            // enslickRow only accumulates rows; nothing reaches the buffer until serializeEnslick
            // runs after the loop.
            m_enslicker.enslickRow(m_dataWrappers);
        }

        m_serializer.serializeEnslick(buffer, m_enslicker);

        // Pair each parameter number with its custom metadata fields.
        List<Pair<Integer, Map<Short, Variant>>> paramMetadata = new ArrayList<Pair<Integer, Map<Short, Variant>>>(
                cols.size());
        for (SCParameterMetadata param : cols) {
            paramMetadata.add(new Pair<Integer, Map<Short, Variant>>(Integer.valueOf(param.getParameterNumber()),
                    param.getOrigCustomMetadataFields()));
        }

        // The custom metadata section follows the rows in the same buffer and is keyed by
        // parameter number. deslickMessage reads the two sections in this same order.
        new CustomMetadataFieldSlicker(m_serializer, m_slickFactory).compressObjs(buffer, paramMetadata);

        return parseState(hasInput, hasOutput);
    }

    /**
     * Reads the rowset and then the custom metadata section from the message buffer, and builds
     * one SCParameterMetadata per row in row order. A NumPrecRadix value other than 0, 2 or 10 in
     * any row throws a protocol error, and no partial list is returned.
     */
    @Override
    public List<SCParameterMetadata> deslickMessage(Message msg) throws ErrorException {

        // Runs before the custom metadata read, matching the order in which compressObjs writes
        // the two sections.
        m_serializer.deserializeDeslick(msg.getBuffer().getBuffer(), m_deslicker);
        Map<Integer, Map<Short, Variant>> customMetadata = new CustomMetadataFieldSlicker(m_serializer, m_slickFactory)
                .deslick(msg.getBuffer().getBuffer());

        try {
            // getNumRows only sizes the list; the rows themselves are consumed one at a time by
            // move().
            List<SCParameterMetadata> metadata = new ArrayList<SCParameterMetadata>(m_deslicker.getNumRows());

            // move() advances to the next decoded row and returns false after the last one, so
            // deslickRow always fills the wrappers from the current row.
            while (m_deslicker.move()) {
                m_deslicker.deslickRow(m_dataWrappers);
                // The direction is decoded from the integer that compressObjs wrote with
                // getIntValue.
                ParameterType parameterType = ParameterType.getEnumByValue(m_dataWrappers.get(PARAM_TYPE).getInteger());

                short type = m_dataWrappers.get(TYPE_SQL).getSmallInt().shortValue();
                // The length is kept as a BigInteger: the raw value goes to the
                // SCParameterMetadata constructor, while TypeMetadata receives a copy clamped to
                // long.
                BigInteger length = m_dataWrappers.get(TYPE_LENGTH).getBigInt();

                // Signedness is restored by negating the wire's unsigned flag.
                TypeMetadata typeMetadata = TypeMetadata.createTypeMetadata(type,
                        !m_dataWrappers.get(TYPE_UNSIGNED).getBoolean());

                typeMetadata.setTypeName(m_dataWrappers.get(TYPE_NAME).getVarChar());
                typeMetadata.setPrecision(m_dataWrappers.get(TYPE_PRECISION).getSmallInt().shortValue());
                typeMetadata.setScale(m_dataWrappers.get(TYPE_SCALE).getSmallInt().shortValue());
                // A length above Long.MAX_VALUE, such as 2^63, is stored here as Long.MAX_VALUE.
                typeMetadata.setLength(clampToLong(length));
                typeMetadata.setIntervalPrecision(m_dataWrappers.get(TYPE_INTERVAL_PREC).getInteger());

                // The parameter number, not the row position, is the key into the custom metadata
                // map, matching the Pair keys that compressObjs writes.
                int paramNum = m_dataWrappers.get(PARAM_NUM).getSmallInt();
                // Parameters without custom fields get an immutable empty map rather than null.
                Map<Short, Variant> origCustomMetadataFields = Collections.emptyMap();

                if (customMetadata.containsKey(Integer.valueOf(paramNum))) {
                    origCustomMetadataFields = customMetadata.get(Integer.valueOf(paramNum));
                }

                // Display size is clamped to long like the length, while octet length is read with
                // getBigIntAsLong; the radix comes from the current row through getNumPrecRadix.
                SCParameterMetadata param = new SCParameterMetadata(paramNum,
                                                                    parameterType,
                                                                    typeMetadata,
                                                                    m_dataWrappers.get(PARAM_NAME).getVarChar(),
                                                                    m_dataWrappers.get(PARAM_CASE_SENSITIVE)
                                                                            .getBoolean().booleanValue(),
                                                                    Nullable.getEnumByValue(m_dataWrappers.get(
                                                                            PARAM_NULLABLE).getInteger()),
                                                                    CppEncodingType
                                                                            .getEncoding(m_dataWrappers.get(TYPE_ENCODING)
                                                                                    .getInteger()),
                                                                    m_dataWrappers.get(TYPE_USER_DATA_TYPE)
                                                                            .getSmallInt().intValue(),
                                                                    m_dataWrappers.get(TYPE_DATA_SOURCE_TYPE)
                                                                            .getSmallInt().shortValue(),
                                                                    m_dataWrappers.get(TYPE_DATA_TYPE_VER)
                                                                            .getSmallInt().shortValue(),
                                                                    m_dataWrappers.get(TYPE_OCTET_LENGTH)
                                                                            .getBigIntAsLong(),
                                                                    clampToLong(m_dataWrappers.get(TYPE_DISPLAY_SIZE)
                                                                            .getBigInt()),
                                                                    length,
                                                                    typeMetadata.getIntervalPrecision(),
                                                                    getNumPrecRadix(),
                                                                    origCustomMetadataFields);

                metadata.add(param);
            }

            return metadata;
        }
        catch (IncorrectTypeException e) {
            // This should be impossible.  We create the data wrappers with the
            // right types and we use them in an appropriate fashion.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }
    }

    /**
     * Collapses the two flags into four states. Neither flag gives NONE, output only gives OUTPUT,
     * input only gives INPUT, and both give INPUT_OUTPUT.
     */
    private IClientProtocol.PARAM_STATE parseState(boolean hasInput, boolean hasOutput) {
        if (!hasInput && !hasOutput) {
            return IClientProtocol.PARAM_STATE.NONE;
        }
        else if (!hasInput) {
            return IClientProtocol.PARAM_STATE.OUTPUT;
        }
        else if (!hasOutput) {
            return IClientProtocol.PARAM_STATE.INPUT;
        }
        else {
            return IClientProtocol.PARAM_STATE.INPUT_OUTPUT;
        }
    }

    /**
     * Encodes the radix as its numeric base. An enum constant not handled here throws
     * IllegalArgumentException, and a null radix throws NullPointerException from the switch;
     * compressObjs catches neither.
     */
    private int toInt(NumericPrecisionRadix radix) {
        switch (radix) {
            case BINARY: {
                return 2;
            }
            case DECIMAL: {
                return 10;
            }
            case NOT_APPLICABLE: {
                return 0;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Decodes the radix column of the row most recently filled by deslickRow. The switch unboxes
     * the Integer, and any value outside 0, 2 and 10, for example 8, throws a COMM_PROTOCOL_ERR
     * exception whose message includes the value.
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

    /**
     * @param value
     *            The BigInteger value which is assumed to be non-negative
     * @return The value as a long or Long.MAX_VALUE if the value cannot be
     *         represented as a long.
     * @throws IncorrectTypeException
     */
    private long clampToLong(BigInteger value) throws IncorrectTypeException {
        // Checked only when assertions are enabled. Otherwise a negative value passes the
        // comparison below and is returned unchanged as a negative long.
        assert value.signum() >= 0;

        // Example: 100 returns 100, while 2^63 is one above s_longMax and returns Long.MAX_VALUE.
        if (value.compareTo(s_longMax) <= 0) {
            return value.longValue();
        }
        else {
            return Long.MAX_VALUE;
        }
    }
}
