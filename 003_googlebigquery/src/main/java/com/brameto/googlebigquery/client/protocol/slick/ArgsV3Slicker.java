/*
 * Converts statement parameter metadata to and from the ARGS_V3 row layout. compressObjs flattens
 * each SCParameterMetadata into one 27-column row through a shared list of DataWrapper slots and
 * serializes the rows. It then appends a custom-metadata section and reports whether the
 * parameters are input, output, both or none. deslickMessage reads the buffer in the same order,
 * rows first and custom metadata second, and rebuilds one SCParameterMetadata per row. The index
 * constants, the wrappers, the enslicker and the deslicker all follow one static column list, so
 * they must change together.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.EncodingType;
import com.brameto.googlebigquery.client.protocol.IClientProtocol.PARAM_STATE;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.TDWType;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterType;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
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
 * Parser and formatter for ARGS_V3 parameter metadata.
 */
public class ArgsV3Slicker implements ISlickParser<SCParameterMetadata>,
                                      ISlickFormatter<SCParameterMetadata, PARAM_STATE>
{

    /**
     * Upper bound used by clampToLong; any BigInteger above it is reported as Long.MAX_VALUE.
     */
    static private final BigInteger s_longMax = BigInteger.valueOf(Long.MAX_VALUE);

    /**
     * Column positions within each ARGS_V3 row. Each index must equal the position of its type in
     * ARGS_V3_METADATA_COLS and the wrapper slot of the same number, so 0 through 26 cover all 27
     * columns with none skipped.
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
     * Fixed wire layout shared by every instance. It is wrapped as unmodifiable so the columns the
     * index constants point at cannot be reordered.
     */
    private static final List<SCColumn> ARGS_V3_METADATA_COLS;

    static {
        // Entries are listed in index order, from PARAM_NUM at 0 to TYPE_USER_DATA_TYPE at 26;
        // adding or moving an entry shifts every index after it.
        try {
            ARGS_V3_METADATA_COLS = Collections.unmodifiableList(SlickUtils.createSCColumns(Arrays.asList(
                    TypeMetadata.createTypeMetadata(Types.SMALLINT, false),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.BOOLEAN, false),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.SMALLINT, true),
                    TypeMetadata.createTypeMetadata(Types.BIGINT, false),
                    TypeMetadata.createTypeMetadata(Types.BIGINT, false),
                    TypeMetadata.createTypeMetadata(Types.SMALLINT, true),
                    TypeMetadata.createTypeMetadata(Types.SMALLINT, true),
                    TypeMetadata.createTypeMetadata(Types.BIGINT, false),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),
                    TypeMetadata.createTypeMetadata(Types.SMALLINT, true),
                    TypeMetadata.createTypeMetadata(Types.SMALLINT, true),
                    TypeMetadata.createTypeMetadata(Types.SMALLINT, true),
                    TypeMetadata.createTypeMetadata(Types.SMALLINT, true),
                    TypeMetadata.createTypeMetadata(Types.BOOLEAN, false),
                    TypeMetadata.createTypeMetadata(Types.BOOLEAN, false),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),
                    TypeMetadata.createTypeMetadata(Types.BIGINT, true),
                    TypeMetadata.createTypeMetadata(Types.SMALLINT, false))));
        } catch (ErrorException ee) {
            // The failure is rethrown unchecked, so it surfaces as an error initializing the class
            // and no instance can be built.
            throw new RuntimeException(ee);
        }
    }

    /**
     * One reusable slot per column; every row written or read overwrites these, so a value holds
     * only until the next row is processed.
     */
    private final List<DataWrapper> m_dataWrappers;
    private final ISlickFactory m_slickFactory;
    private final ISerializer m_serializer;
    private final IEnslicker m_enslicker;
    private final IDeslicker m_deslicker;

    public ArgsV3Slicker(ISerializer serializer,
                         ISlickFactory slickFactory) throws ErrorException {
        m_serializer = serializer;
        m_slickFactory = slickFactory;
        // Wrappers, enslicker and deslicker are all sized or built from the same column list, so
        // rows written by compressObjs and read by deslickMessage share one layout.
        m_dataWrappers = SlickUtils.createDataWrappers(ARGS_V3_METADATA_COLS.size());
        m_enslicker = m_slickFactory.createEnslicker(ARGS_V3_METADATA_COLS);
        m_deslicker = m_slickFactory.createDeslicker(ARGS_V3_METADATA_COLS);
    }

    /**
     * Writes every parameter as one row, then the custom-metadata section, into storeTo, and
     * returns the parameter direction found. Example: one INPUT and one RETURN_VALUE parameter set
     * both flags and give INPUT_OUTPUT; an empty list writes no rows and gives NONE.
     */
    @Override
    public PARAM_STATE compressObjs(ResizableByteBuffer storeTo,
                              List<SCParameterMetadata> objs) throws ErrorException {
        boolean hasInputParams = false;
        boolean hasOutputParams = false;
        for (SCParameterMetadata paramMetadata : objs) {
            ParameterType paramType = paramMetadata.getParameterType();
            switch (paramType) {
                case INPUT:
                    hasInputParams = true;
                    break;
                case RETURN_VALUE:
                case OUTPUT:
                    hasOutputParams = true;
                    break;
                case INPUT_OUTPUT:
                    hasInputParams = true;
                    hasOutputParams = true;
                    break;
                // Any other parameter type stops the call, although rows for earlier parameters
                // have already been handed to the enslicker.
                default:
                    throw new RuntimeException("Unexpected parameter type " + paramType);
            }
            // encode Parameter content
            m_dataWrappers.get(PARAM_NUM).setSmallInt(paramMetadata.getParameterNumber());
            m_dataWrappers.get(PARAM_TYPE).setInteger(paramType.getIntValue());
            m_dataWrappers.get(PARAM_NAME).setVarChar(paramMetadata.getName());
            m_dataWrappers.get(PARAM_CASE_SENSITIVE).setBoolean(paramMetadata.isCaseSensitive());
            m_dataWrappers.get(PARAM_NULLABLE).setInteger(paramMetadata.getNullable().getIntValue());

            TypeMetadata typeMetadata = paramMetadata.getTypeMetadata();
            m_dataWrappers.get(TYPE_DATA_SOURCE_TYPE).setSmallInt(paramMetadata.getDataSourceType());
            m_dataWrappers.get(TYPE_COLUMN_SIZE).setBigInt(paramMetadata.getColumnLength());
            m_dataWrappers.get(TYPE_DISPLAY_SIZE).setBigInt(paramMetadata.getDisplaySize());
            m_dataWrappers.get(TYPE_DATA_TYPE_VER).setSmallInt(paramMetadata.getTypeVersion());
            // The interval code and the verbose type are derived from the concise SQL type, not
            // taken from the parameter.
            m_dataWrappers.get(TYPE_INTERVAL_CODE).setSmallInt(TypeUtilities.getIntervalCodeFromConciseType(typeMetadata.getType()));
            m_dataWrappers.get(TYPE_LENGTH).setBigInt(paramMetadata.getLength());
            m_dataWrappers.get(TYPE_INTERVAL_PREC).setInteger(paramMetadata.getIntervalPrecision());
            // Literal prefix and suffix are always sent empty, and TYPE_LOCAL_NAME repeats the
            // value of TYPE_NAME.
            m_dataWrappers.get(TYPE_LITERAL_PREFIX).setVarChar("");
            m_dataWrappers.get(TYPE_LITERAL_SUFFIX).setVarChar("");
            m_dataWrappers.get(TYPE_NAME).setVarChar(typeMetadata.getTypeName());
            m_dataWrappers.get(TYPE_LOCAL_NAME).setVarChar(typeMetadata.getTypeName());
            m_dataWrappers.get(TYPE_PRECISION).setSmallInt(typeMetadata.getPrecision());
            m_dataWrappers.get(TYPE_SCALE).setSmallInt(typeMetadata.getScale());
            m_dataWrappers.get(TYPE_SQL).setSmallInt(typeMetadata.getType());
            m_dataWrappers.get(TYPE_VERBOSE_TYPE).setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(typeMetadata.getType()));
            // Fixed precision/scale is always sent as false. The unsigned column holds the inverse
            // of the type's signed flag, which deslickMessage inverts back.
            m_dataWrappers.get(TYPE_FIXED_PREC_SCALE).setBoolean(false);
            m_dataWrappers.get(TYPE_UNSIGNED).setBoolean(!typeMetadata.isSigned());
            m_dataWrappers.get(TYPE_TDW_TYPE).setInteger(TDWType.getEnumByValue(typeMetadata).getIntValue());
            m_dataWrappers.get(TYPE_ENCODING).setInteger(paramMetadata.getEncoding().getRazorID());
            // The radix enum goes out as a number: BINARY as 2, DECIMAL as 10 and NOT_APPLICABLE
            // as 0.
            m_dataWrappers.get(TYPE_NUM_PREC_RADIX).setInteger(toInt(paramMetadata.getNumPrecRadix()));
            m_dataWrappers.get(TYPE_OCTET_LENGTH).setBigInt(paramMetadata.getOctetLength());
            m_dataWrappers.get(TYPE_USER_DATA_TYPE).setSmallInt(paramMetadata.getUserDataType());

            // Each filled row is passed to the enslicker before the wrappers are overwritten for
            // the next parameter.
            m_enslicker.enslickRow(m_dataWrappers);
        }
        // Rows are serialized only after the loop, so the whole parameter set is written as one
        // block ahead of the custom-metadata section.
        m_serializer.serializeEnslick(storeTo, m_enslicker);

        // Custom fields are keyed by parameter number so deslickMessage can reattach them to the
        // matching row.
        List<Pair<Integer, Map<Integer, String>>> customMetadataFields = new ArrayList<>(objs.size());
        for (SCParameterMetadata obj : objs) {
            customMetadataFields.add(new Pair<>(obj.getParameterNumber(), obj.getOrigCustomMetadataFields()));
        }
        new CustomMetadataFieldSlicker(m_serializer, m_slickFactory).compressObjs(storeTo, customMetadataFields);
        return parseState(hasInputParams, hasOutputParams);
    }

    @Override
    public List<SCParameterMetadata> deslickMessage(Message msg) throws ErrorException {
        // Reads the row block first and the custom-metadata section second, the same order in
        // which compressObjs writes them.
        m_serializer.deserializeDeslick(msg.getBuffer().getBuffer(), m_deslicker);
        Map<Integer, Map<Integer, String>> customMetadataFields =
            new CustomMetadataFieldSlicker(m_serializer, m_slickFactory).deslick(msg.getBuffer().getBuffer());

        try {
            List<SCParameterMetadata> ret = new ArrayList<>(m_deslicker.getNumRows());

            // Each move advances to the next row, and deslickRow fills the shared wrappers; all
            // values are read before the next move overwrites them.
            while(m_deslicker.move()) {
                m_deslicker.deslickRow(m_dataWrappers);

                ParameterType paramType = ParameterType.getEnumByValue(
                        m_dataWrappers.get(PARAM_TYPE).getInteger());
                short sourceType = m_dataWrappers.get(TYPE_SQL).getSmallInt().shortValue();

                // Length stays a BigInteger for the SCParameterMetadata constructor but is clamped
                // for the TypeMetadata copy. For example, 2^63 becomes 9223372036854775807 on the
                // TypeMetadata, while the parameter keeps 2^63.
                BigInteger length = m_dataWrappers.get(TYPE_LENGTH).getBigInt();

                // Signedness is restored by inverting the unsigned column that compressObjs wrote.
                TypeMetadata typeMetadata = TypeMetadata
                        .createTypeMetadata(sourceType,
                                            !m_dataWrappers.get(TYPE_UNSIGNED).getBoolean());
                typeMetadata.setTypeName(m_dataWrappers.get(TYPE_NAME).getVarChar());
                typeMetadata.setPrecision(m_dataWrappers.get(TYPE_PRECISION).getSmallInt().shortValue());
                typeMetadata.setScale(m_dataWrappers.get(TYPE_SCALE).getSmallInt().shortValue());
                typeMetadata.setLength(clampToLong(length));
                typeMetadata.setIntervalPrecision(m_dataWrappers.get(TYPE_INTERVAL_PREC).getInteger());

                int paramNumber = m_dataWrappers.get(PARAM_NUM).getSmallInt();

                // A parameter number with no entry in the custom-metadata section gets an empty
                // map instead of null.
                final Map<Integer, String> customMetadataFieldsForParam = customMetadataFields.containsKey(paramNumber) ?
                        customMetadataFields.get(paramNumber) : Collections.<Integer, String>emptyMap();

                // Display size is clamped like the length, and octet length is read directly as a
                // long. Interval precision comes from the TypeMetadata set above. getNumPrecRadix
                // reads the current row's wrapper, so it must run while this row is loaded.
                ret.add(new SCParameterMetadata(
                    paramNumber,
                    paramType,
                    typeMetadata,
                    m_dataWrappers.get(PARAM_NAME).getVarChar(),
                    m_dataWrappers.get(PARAM_CASE_SENSITIVE).getBoolean(),
                    Nullable.getEnumByValue(m_dataWrappers.get(PARAM_NULLABLE).getInteger()),
                    EncodingType.getEncoding(m_dataWrappers.get(TYPE_ENCODING).getInteger()),
                    m_dataWrappers.get(TYPE_USER_DATA_TYPE).getSmallInt().intValue(),
                    m_dataWrappers.get(TYPE_DATA_SOURCE_TYPE).getSmallInt().shortValue(),
                    m_dataWrappers.get(TYPE_DATA_TYPE_VER).getSmallInt().shortValue(),
                    m_dataWrappers.get(TYPE_OCTET_LENGTH).getBigIntAsLong().longValue(),
                    clampToLong(m_dataWrappers.get(TYPE_DISPLAY_SIZE).getBigInt()),
                    length,
                    typeMetadata.getIntervalPrecision(),
                    getNumPrecRadix(),
                    customMetadataFieldsForParam));
            }

            return ret;
        } catch (IncorrectTypeException ite) {
            // A wrapper read of the wrong type is reported as an internal driver error, with the
            // original exception as its cause.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), ite);
        }
    }

    /**
     * RETURN_VALUE counts as output in compressObjs, so a list holding only a return value yields
     * OUTPUT.
     */
    private PARAM_STATE parseState(boolean hasInputParams, boolean hasOutputParams)
    {
        if (!hasInputParams && !hasOutputParams) {
            return PARAM_STATE.NONE;
        } else if (!hasInputParams) {
            return PARAM_STATE.OUTPUT;
        } else if (!hasOutputParams) {
            return PARAM_STATE.INPUT;
        } else {
            return PARAM_STATE.INPUT_OUTPUT;
        }
    }

    /**
     * Inverse of getNumPrecRadix. Any constant other than the three listed throws
     * IllegalArgumentException, which is unchecked and leaves compressObjs as is.
     */
    private int toInt(NumericPrecisionRadix numPrecRadix)
    {
        switch (numPrecRadix) {
        case BINARY:
            return 2;
        case DECIMAL:
            return 10;
        case NOT_APPLICABLE:
            return 0;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads TYPE_NUM_PREC_RADIX from the row currently in the wrappers, so it is only valid after
     * deslickRow. Any number other than 2, 10 or 0, for example 8, is treated as a protocol error.
     */
    private NumericPrecisionRadix getNumPrecRadix() throws IncorrectTypeException, ErrorException
    {
        int numPrecisionRadix = m_dataWrappers.get(TYPE_NUM_PREC_RADIX).getInteger();
        switch (numPrecisionRadix) {
        case 2:
            return NumericPrecisionRadix.BINARY;
        case 10:
            return NumericPrecisionRadix.DECIMAL;
        case 0:
            return NumericPrecisionRadix.NOT_APPLICABLE;
        default:
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(),
                                                              "Invalid NumPrecRadix value returned: "
                                                              + m_dataWrappers.get(TYPE_NUM_PREC_RADIX).getInteger());
        }
    }

    // Returns the value, capped at Long.MAX_VALUE
    private long clampToLong(BigInteger data) throws IncorrectTypeException
    {
        // Callers pass size values that are not negative, and this assertion is checked only when
        // assertions are enabled. Example: 42 returns 42, while 2^64 exceeds s_longMax and returns
        // Long.MAX_VALUE.
        assert data.signum() >= 0;
        if (data.compareTo(s_longMax) <= 0) {
            return data.longValue();
        }
        return Long.MAX_VALUE;
    }

}
