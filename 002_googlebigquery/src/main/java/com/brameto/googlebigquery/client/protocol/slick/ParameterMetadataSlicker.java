/*
 * Converts parameter metadata between SCParameterMetadata objects and a column-based wire table,
 * with one row per parameter, for the argument and execute op codes. The constructor picks either
 * a 25-column layout (ARGS, EXEC) or a 26-column layout that adds the user data type (ARGS_V2,
 * EXEC_V2, EXEC_V3). That choice also decides whether a block of custom metadata fields follows
 * the table. deslickMessage deserializes the table, reads each row into shared data wrappers and
 * builds one SCParameterMetadata per row. compressObjs fills the same wrappers for each parameter,
 * enslicks each row, serializes the table and then appends the custom fields, so one instance
 * keeps row values in its wrappers between calls.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.IClientProtocol.PARAM_STATE;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.Razor.OpCode;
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
 * Handles the special slicking and deslicking for ARGS, ARGS_V2, EXEC, EXEC_V2 and EXEC_V3
 * parameter metadata.
 * 
 */
public class ParameterMetadataSlicker implements ISlickParser<SCParameterMetadata>,
        ISlickFormatter<SCParameterMetadata, PARAM_STATE>
{
    /**
     * Upper bound used by clampToLong: a BigInteger length above this value is reported as
     * Long.MAX_VALUE.
     */
    private static final BigInteger s_longMax = BigInteger.valueOf(Long.MAX_VALUE);

    /**
     * Column indices into the data wrapper list and the column lists. Each is one more than the
     * previous, so PARAM_NUM is 0 and TYPE_USER_DATA_TYPE is 25. Their order must match the order
     * of the TypeMetadata entries built in the static block.
     */
    private static final int PARAM_NUM = 0;
    private static final int PARAM_TYPE = PARAM_NUM + 1;
    private static final int PARAM_NAME = PARAM_TYPE + 1;
    private static final int PARAM_CASE_SENSITIVE = PARAM_NAME + 1;
    private static final int PARAM_NULLABLE = PARAM_CASE_SENSITIVE + 1;
    private static final int TYPE_CREATE_PARAMS = PARAM_NULLABLE + 1;
    private static final int TYPE_DATA_SOURCE_TYPE = TYPE_CREATE_PARAMS + 1;
    private static final int TYPE_DISPLAY_SIZE = TYPE_DATA_SOURCE_TYPE + 1;
    private static final int TYPE_DATA_TYPE_VER = TYPE_DISPLAY_SIZE + 1;
    private static final int TYPE_INTERVAL_CODE = TYPE_DATA_TYPE_VER + 1;
    private static final int TYPE_LENGTH = TYPE_INTERVAL_CODE + 1;
    private static final int TYPE_LITERAL_PREFIX = TYPE_LENGTH + 1;
    private static final int TYPE_LITERAL_SUFFIX = TYPE_LITERAL_PREFIX + 1;
    private static final int TYPE_NAME = TYPE_LITERAL_SUFFIX + 1;
    private static final int TYPE_LOCAL_NAME = TYPE_NAME + 1;
    private static final int TYPE_PRECISION = TYPE_LOCAL_NAME + 1;
    private static final int TYPE_SCALE = TYPE_PRECISION + 1;
    private static final int TYPE_SQL = TYPE_SCALE + 1;
    private static final int TYPE_VERBOSE_TYPE = TYPE_SQL + 1;
    private static final int TYPE_FIXED_PREC_SCALE = TYPE_VERBOSE_TYPE + 1;
    private static final int TYPE_UNSIGNED = TYPE_FIXED_PREC_SCALE + 1;
    private static final int TYPE_TDW_TYPE = TYPE_UNSIGNED + 1;
    private static final int TYPE_ENCODING = TYPE_TDW_TYPE + 1;
    private static final int TYPE_NUM_PREC_RADIX = TYPE_ENCODING + 1;
    private static final int TYPE_OCTET_LENGTH = TYPE_NUM_PREC_RADIX + 1;
    private static final int TYPE_USER_DATA_TYPE = TYPE_OCTET_LENGTH + 1;

    /**
     * Column layouts for the two protocol variants. ARGS_METADATA_COLS holds the same columns as
     * ARGSV2_METADATA_COLS except the last one.
     */
    private static final List<SCColumn> ARGS_METADATA_COLS;
    private static final List<SCColumn> ARGSV2_METADATA_COLS;
    static
    {
        // The column definitions are fixed here, so an ErrorException is wrapped in an unchecked
        // exception, which makes class initialization fail.
        try
        {
            ARGSV2_METADATA_COLS = Collections.unmodifiableList(SlickUtils.createSCColumns(Arrays
                    .asList(TypeMetadata.createTypeMetadata(Types.SMALLINT, false), // PARAM_NUMBER
                            TypeMetadata.createTypeMetadata(Types.INTEGER, true), // PARAM_TYPE
                            TypeMetadata.createTypeMetadata(Types.VARCHAR), // PARAM_NAME
                            TypeMetadata.createTypeMetadata(Types.BOOLEAN, false), // PARAM_CASE_SENSITIVITY
                            TypeMetadata.createTypeMetadata(Types.INTEGER, true), // PARAM_NULLABLE
                            TypeMetadata.createTypeMetadata(Types.VARCHAR), // TYPE_CREATE_PARAMS
                            TypeMetadata.createTypeMetadata(Types.SMALLINT, true), // TYPE_DATA_SOURCE_TYPE
                            TypeMetadata.createTypeMetadata(Types.INTEGER, false), // TYPE_DISPLAY_SIZE
                            TypeMetadata.createTypeMetadata(Types.SMALLINT, true), // TYPE_DATA_TYPE_VER
                            TypeMetadata.createTypeMetadata(Types.SMALLINT, true), // TYPE_INTERVAL_CODE
                            TypeMetadata.createTypeMetadata(Types.BIGINT, false), // TYPE_LENGTH
                            TypeMetadata.createTypeMetadata(Types.VARCHAR), // TYPE_LITERAL_PREFIX
                            TypeMetadata.createTypeMetadata(Types.VARCHAR), // TYPE_LITERAL_SUFFIX
                            TypeMetadata.createTypeMetadata(Types.VARCHAR), // TYPE_NAME
                            TypeMetadata.createTypeMetadata(Types.VARCHAR), // TYPE_LOCAL_NAME
                            TypeMetadata.createTypeMetadata(Types.SMALLINT, true), // TYPE_PRECISION
                            TypeMetadata.createTypeMetadata(Types.SMALLINT, true), // TYPE_SCALE
                            TypeMetadata.createTypeMetadata(Types.SMALLINT, true), // TYPE_SQL
                            TypeMetadata.createTypeMetadata(Types.SMALLINT, true), // TYPE_VERBOSE_TYPE
                            TypeMetadata.createTypeMetadata(Types.BOOLEAN, false), // TYPE_FIXED_PREC_SCALE
                            TypeMetadata.createTypeMetadata(Types.BOOLEAN, false), // TYPE_UNSIGNED
                            TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_TDW_TYPE
                            TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_ENCODING
                            TypeMetadata.createTypeMetadata(Types.INTEGER, true), // TYPE_NUM_PREC_RADIX
                            TypeMetadata.createTypeMetadata(Types.BIGINT, true), // TYPE_OCTET_LENGTH
                            TypeMetadata.createTypeMetadata(Types.SMALLINT, false) // TYPE_USER_DATA_TYPE
        )));
        }
        catch (ErrorException e)
        {
            // This is unexpected as we are using internally defined columns
            throw new RuntimeException(e);
        }
        // subList(0, size - 1) keeps indices 0 through 24 and drops TYPE_USER_DATA_TYPE at index
        // 25. The view is backed by the unmodifiable list, so it is read-only as well.
        ARGS_METADATA_COLS = ARGSV2_METADATA_COLS.subList(0, ARGSV2_METADATA_COLS.size() - 1);
    }

    // Wrappers for getting Data from the Temporary Table to the Server
    private final List<DataWrapper> m_dataWrappers;
    /**
     * Writes and reads the enslicked table and, in custom-field mode, is also handed to each
     * CustomMetadataFieldSlicker.
     */
    private final ISerializer m_serializer;
    private final ISlickFactory m_slickFactory;
    /**
     * Built once from the chosen column list and reused for every compressObjs call on this
     * instance.
     */
    private final IEnslicker m_enslicker;
    /**
     * Built from the same column list as the enslicker and reused by every deslickMessage call on
     * this instance.
     */
    private final IDeslicker m_deslicker;
    /**
     * True for the V2 and V3 op codes. It decides whether a custom metadata block follows the
     * table in both directions.
     */
    private final boolean m_includeCustomMetaFields;

    /**
     * Create a new parameter metadata slicker for the given version and format.
     * 
     * @param opCode
     *            - the SETUP or EXECUTE command within the appropriate set of commands with
     *            specific slicking requirements
     * @throws ErrorException
     *             if there is an internal error with the slicing of the parameter meta data
     */
    public ParameterMetadataSlicker(ISerializer serializer, ISlickFactory slickFactory, OpCode opCode)
            throws ErrorException
    {
        List<SCColumn> inputColumns;
        // EXEC and ARGS use the 25-column layout without custom fields, while EXEC_V2, EXEC_V3 and
        // ARGS_V2 use all 26 columns plus custom fields. Any other op code throws its
        // invalid-request exception before any field is assigned.
        switch (opCode)
        {
            case EXEC:
            case ARGS:
                inputColumns = ARGS_METADATA_COLS;
                m_includeCustomMetaFields = false;
                break;
            case EXEC_V2:
            case EXEC_V3:
            case ARGS_V2:
                inputColumns = ARGSV2_METADATA_COLS;
                m_includeCustomMetaFields = true;
                break;
            default:
                throw opCode.getInvalidRequestOpCodeException();
        }

        m_serializer = serializer;
        m_slickFactory = slickFactory;
        // Input and output are based on the same columns, so always use ARGSV2 for creating data wrappers
        // since ARGS is just a subset of ARGSV2
        m_dataWrappers = SlickUtils.createDataWrappers(ARGSV2_METADATA_COLS.size());
        // A reference comparison is enough here because inputColumns holds one of the two static
        // lists itself, never a copy.
        if (inputColumns == ARGS_METADATA_COLS)
        {
            // ARGS does not send along the user data type so set that to 0 explicitly.
            m_dataWrappers.get(TYPE_USER_DATA_TYPE).setSmallInt(0);
        }
        // The enslicker and the deslicker share one column list, so the row layout written by
        // compressObjs is the layout deslickMessage reads for the same op code.
        m_enslicker = m_slickFactory.createEnslicker(inputColumns);
        m_deslicker = m_slickFactory.createDeslicker(inputColumns);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SCParameterMetadata> deslickMessage(Message message) throws ErrorException
    {
        // Loads the table from the message buffer into the deslicker. This must come before
        // getNumRows and move, which work on the loaded rows.
        m_serializer.deserializeDeslick(message.getBuffer().getBuffer(), m_deslicker);
        
        Map<Integer, Map<Short, Variant>> customFieldsByParamNum;
        // In custom-field mode the custom metadata block is read from the same buffer after the
        // table, which matches the order compressObjs writes them. The result is keyed by
        // parameter number.
        if (m_includeCustomMetaFields)
        {
            CustomMetadataFieldSlicker customMetadataFieldSlicker = new CustomMetadataFieldSlicker(
                    m_serializer, m_slickFactory);
            customFieldsByParamNum = customMetadataFieldSlicker.deslick(message.getBuffer().getBuffer());
        }
        else
        {
            // Without custom fields, no parameter gets any. compressObjs may have stored another
            // user data type in this shared wrapper, so it is reset before any row is read.
            customFieldsByParamNum = Collections.emptyMap();

            // Clear out the user data type field which is calculated from the custom metadata fields if there
            // aren't any passed in by setting to 0: ARGS
            m_dataWrappers.get(TYPE_USER_DATA_TYPE).setSmallInt(0);
        }
        
        try
        {
            // Presized to the row count that the deserialized table reports.
            List<SCParameterMetadata> parameters = new ArrayList<SCParameterMetadata>(
                    m_deslicker.getNumRows());
            
            // The loop ends when move returns false. Each pass refills the shared wrappers from
            // the current row, so every value must be read out before the next move.
            while (m_deslicker.move())
            {
                m_deslicker.deslickRow(m_dataWrappers);
                ParameterType parameterType = ParameterType.getEnumByValue(m_dataWrappers.get(
                        PARAM_TYPE).getInteger());
                // compressObjs writes TYPE_UNSIGNED as the negation of isSigned, so negating it
                // again here recovers the signedness.
                TypeMetadata typeMetadata = TypeMetadata.createTypeMetadata(m_dataWrappers.get(
                        TYPE_SQL).getSmallInt(), !m_dataWrappers.get(TYPE_UNSIGNED).getBoolean());
                typeMetadata.setTypeName(m_dataWrappers.get(TYPE_NAME).getVarChar());
                typeMetadata.setPrecision(m_dataWrappers.get(TYPE_PRECISION).getSmallInt());
                typeMetadata.setScale(m_dataWrappers.get(TYPE_SCALE).getSmallInt());
                // Lengths above Long.MAX_VALUE are capped. For example, 2^64 is stored as
                // 9223372036854775807.
                typeMetadata.setLength(clampToLong(m_dataWrappers.get(TYPE_LENGTH).getBigInt()));

                // For types that are neither character nor binary, the same length column also
                // carries the interval precision, capped to an int by getTypeLength. For example,
                // a length of 5000000000 becomes 2147483647.
                if (!typeMetadata.isCharacterOrBinaryType())
                {
                    // Set IntervalPrecision as the TypeMetadata default would set the Length instead
                    typeMetadata.setIntervalPrecision(getTypeLength());
                }

                // Get custom fields, where there is no mapping for the paramNum, default to empty custom metadata
                int paramNum = m_dataWrappers.get(PARAM_NUM).getSmallInt();
                Map<Short, Variant> customFields;
                // A parameter number with no entry in the custom field map gets an empty map; in
                // non-custom mode this applies to every row. paramNum is boxed to Integer for the
                // lookup.
                if (customFieldsByParamNum.containsKey(paramNum))
                {
                    customFields = customFieldsByParamNum.get(paramNum);
                }
                else
                {
                    customFields = Collections.emptyMap();
                }

                // The BigInteger length is passed unclamped, together with its int value.
                // TYPE_OCTET_LENGTH is read as a long, and TYPE_DISPLAY_SIZE is widened from
                // Integer to long.
                BigInteger length = m_dataWrappers.get(TYPE_LENGTH).getBigInt();
                SCParameterMetadata param = new SCParameterMetadata(
                        paramNum, // parameterNumber
                        parameterType, // parameterType
                        typeMetadata, // typeMetadata
                        m_dataWrappers.get(PARAM_NAME).getVarChar(), // name
                        m_dataWrappers.get(PARAM_CASE_SENSITIVE).getBoolean(), // caseSensitive
                        Nullable.getEnumByValue(m_dataWrappers.get(PARAM_NULLABLE).getInteger()), 
                        CppEncodingType.getEncoding(m_dataWrappers.get(TYPE_ENCODING).getInteger()), 
                        m_dataWrappers.get(TYPE_USER_DATA_TYPE).getSmallInt(), 
                        m_dataWrappers.get(TYPE_DATA_SOURCE_TYPE).getSmallInt(), 
                        m_dataWrappers.get(TYPE_DATA_TYPE_VER).getSmallInt(),
                        m_dataWrappers.get(TYPE_OCTET_LENGTH).getBigIntAsLong(),
                        m_dataWrappers.get(TYPE_DISPLAY_SIZE).getInteger().longValue(), // displaySize
                        length, length.intValue(), getNumPrecRadix(), customFields);

                parameters.add(param);
            }

            return parameters;
        }
        catch (IncorrectTypeException e)
        {
            // A wrapper type mismatch, such as reading a column with a getter of the wrong type,
            // becomes an internal-error exception.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INTERNAL_ERROR.name(), e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public PARAM_STATE compressObjs(ResizableByteBuffer outgoingBuffer,
            List<SCParameterMetadata> inputList) throws ErrorException
    {
        // Default state values
        boolean includeInput = false;
        // Both flags build up over all parameters, and parseState turns them into the returned
        // PARAM_STATE.
        boolean includeOutput = false;

        // Every wrapper in the layout is set for each parameter before enslickRow. Because the
        // wrappers are shared, a column left unset would carry the previous parameter's value or a
        // value from deslickMessage.
        for (SCParameterMetadata param : inputList)
        {
            m_dataWrappers.get(PARAM_NUM).setSmallInt(param.getParameterNumber());
            
            // Set the parameter type
            ParameterType parameterType = param.getParameterType();
            // The parameter type is written as its int value and also sets the state flags.
            // INPUT_OUTPUT sets both flags, while OUTPUT and RETURN_VALUE set only the output
            // flag. Any other type throws a RuntimeException partway through the loop, after the
            // earlier rows have already been enslicked.
            m_dataWrappers.get(PARAM_TYPE).setInteger(parameterType.getIntValue());

            // Check for the parameter state
            switch (parameterType)
            {
                case INPUT:
                    includeInput = true;
                    break;
                case INPUT_OUTPUT:
                    includeInput = true;
                    includeOutput = true;
                    break;
                case OUTPUT:
                case RETURN_VALUE:
                    includeOutput = true;
                    break;
                default:
                    throw new RuntimeException("Unexpected parameter type " + parameterType);
            }

            // Set the column data and slick
            TypeMetadata typeMetadata = param.getTypeMetadata();
            // The length column carries either the length or the interval precision, which mirrors
            // how deslickMessage derives the interval precision from this column.
            m_dataWrappers.get(TYPE_LENGTH).setBigInt(param.getLengthOrIntervalPrecision());
            m_dataWrappers.get(TYPE_SQL).setSmallInt(typeMetadata.getType());
            // The verbose type, like the interval code below, is derived from the concise SQL type
            // rather than taken from the parameter. deslickMessage reads neither column back.
            m_dataWrappers.get(TYPE_VERBOSE_TYPE).setSmallInt(
                    TypeUtilities.getVerboseTypeFromConciseType(typeMetadata.getType()));
            m_dataWrappers.get(TYPE_NAME).setVarChar(typeMetadata.getTypeName());
            // The local name repeats the type name.
            m_dataWrappers.get(TYPE_LOCAL_NAME).setVarChar(typeMetadata.getTypeName());
            m_dataWrappers.get(TYPE_PRECISION).setSmallInt(typeMetadata.getPrecision());
            m_dataWrappers.get(TYPE_SCALE).setSmallInt(typeMetadata.getScale());
            m_dataWrappers.get(TYPE_DISPLAY_SIZE).setInteger(param.getDisplaySize());
            // Stored as the negation of isSigned, and deslickMessage negates it back.
            m_dataWrappers.get(TYPE_UNSIGNED).setBoolean(!typeMetadata.isSigned());
            // The TDW type code is derived from the whole TypeMetadata, not from the SQL type
            // alone.
            m_dataWrappers.get(TYPE_TDW_TYPE).setInteger(
                    TDWType.getEnumByValue(typeMetadata).getIntValue());
            // The encoding is written as its C++ id, which deslickMessage maps back through
            // CppEncodingType.getEncoding.
            m_dataWrappers.get(TYPE_ENCODING).setInteger(param.getEncoding().getCppID());
            m_dataWrappers.get(TYPE_OCTET_LENGTH).setBigInt(param.getOctetLength());
            
            m_dataWrappers.get(PARAM_NAME).setVarChar(param.getName());
            m_dataWrappers.get(PARAM_CASE_SENSITIVE).setBoolean(param.isCaseSensitive());
            m_dataWrappers.get(PARAM_NULLABLE).setInteger(param.getNullable().getIntValue());

            m_dataWrappers.get(TYPE_DATA_SOURCE_TYPE).setSmallInt(param.getDataSourceType());
            m_dataWrappers.get(TYPE_DATA_TYPE_VER).setSmallInt(param.getTypeVersion());
            m_dataWrappers.get(TYPE_INTERVAL_CODE).setSmallInt(
                    TypeUtilities.getIntervalCodeFromConciseType(typeMetadata.getType()));
            // Fixed precision and scale is always sent as false.
            m_dataWrappers.get(TYPE_FIXED_PREC_SCALE).setBoolean(false);
            // toInt turns the radix enum into 2, 10 or 0, the values getNumPrecRadix accepts when
            // reading.
            m_dataWrappers.get(TYPE_NUM_PREC_RADIX).setInteger(toInt(param.getNumPrecRadix()));
            
            // Empty fields which aren't necessary
            m_dataWrappers.get(TYPE_CREATE_PARAMS).setVarChar("");
            // The literal prefix and suffix, like the create parameters, are always sent as empty
            // strings.
            m_dataWrappers.get(TYPE_LITERAL_PREFIX).setVarChar("");
            m_dataWrappers.get(TYPE_LITERAL_SUFFIX).setVarChar("");
            // This is set in both modes. In ARGS mode the enslicker's column list ends at index
            // 24, so this wrapper falls outside that layout.
            m_dataWrappers.get(TYPE_USER_DATA_TYPE).setSmallInt(param.getUserDataType());

            // Appends the current wrapper values to the enslicker as one row.
            m_enslicker.enslickRow(m_dataWrappers);
            
            if (param.getParameterType() == ParameterType.RETURN_VALUE)
            {
            }
        }
        
        // All rows are serialized together after the loop, so in outgoingBuffer the table comes
        // before any custom field block.
        m_serializer.serializeEnslick(outgoingBuffer, m_enslicker);

        // In custom-field mode, each parameter adds a pair of its number and its original custom
        // fields, in input order. A new CustomMetadataFieldSlicker then writes the pairs.
        if (m_includeCustomMetaFields)
        {
            List<Pair<Integer, Map<Short, Variant>>> metadataPairs = 
                    new ArrayList<Pair<Integer, Map<Short, Variant>>>(inputList.size());
            for (SCParameterMetadata param : inputList)
            {
                metadataPairs.add(new Pair<Integer, Map<Short, Variant>>(
                        param.getParameterNumber(), param.getOrigCustomMetadataFields()));
            }
            CustomMetadataFieldSlicker customFieldSlicker = new CustomMetadataFieldSlicker(m_serializer,
                    m_slickFactory);
            customFieldSlicker.compressObjs(outgoingBuffer, metadataPairs);
        }

        // For example, a list with one INPUT and one OUTPUT parameter returns INPUT_OUTPUT, and an
        // empty list returns NONE.
        return parseState(includeInput, includeOutput);
    }

    /**
     * Retrieves the length of the type from the TDW column. This is necessary as the type
     * must be an int but the typeLength from the driver manager could be expressed as a long
     * value.
     * 
     * @return the type length capped as an int
     * @throws IncorrectTypeException
     *             if the column is not a bigint
     */
    private int getTypeLength() throws IncorrectTypeException
    {
        // Reads the length column of the current row as a long. A value below 0 or above
        // Integer.MAX_VALUE returns Integer.MAX_VALUE: 3000000000 gives 2147483647, while 4096 is
        // returned unchanged.
        long length = m_dataWrappers.get(TYPE_LENGTH).getBigIntAsLong();
        if (length < 0 || length > Integer.MAX_VALUE)
        {
            // Should never be negative or map to 0
            return Integer.MAX_VALUE;
        }
        else
        {
            return (int) length;
        }
    }

    /**
     * Determine the parameter state based on the appearance of input and output parameters.
     * 
     * @param includeInput
     *            input parameter in the list
     * @param includeOutput
     *            output parameter in the list
     * @return the parameter state
     */
    private PARAM_STATE parseState(boolean includeInput, boolean includeOutput)
    {
        // Neither flag gives NONE, output alone gives OUTPUT, input alone gives INPUT, and both
        // give INPUT_OUTPUT.
        if (!includeInput && !includeOutput)
        {
            return PARAM_STATE.NONE;
        }
        else if (!includeInput)
        {
            return PARAM_STATE.OUTPUT;
        }
        else if (!includeOutput)
        {
            return PARAM_STATE.INPUT;
        }
        else
        {
            return PARAM_STATE.INPUT_OUTPUT;
        }
    }

    /**
     * Maps the radix enum to the wire integer for TYPE_NUM_PREC_RADIX: BINARY to 2, DECIMAL to 10
     * and NOT_APPLICABLE to 0. This is the inverse of getNumPrecRadix, and any other constant
     * throws IllegalArgumentException.
     */
    private int toInt(com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix numPrecRadix)
    {
        switch(numPrecRadix)
        {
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
     * Reads TYPE_NUM_PREC_RADIX from the current row and maps 10, 2 and 0 back to the enum. Any
     * other value, such as 8, raises a protocol error that names the number received.
     */
    private com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix getNumPrecRadix()
            throws IncorrectTypeException, ErrorException
    {
        int radix = m_dataWrappers.get(TYPE_NUM_PREC_RADIX).getInteger();
        
        switch(radix)
        {
            case 10:
                return com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix.DECIMAL;
            case 2:
                return com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix.BINARY;
            case 0:
                return com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix.NOT_APPLICABLE;
            default :
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(),
                    "Invalid NumPrecRadix value returned: " + m_dataWrappers.get(TYPE_NUM_PREC_RADIX).getInteger());
        }
    }

    
    /**
     * Helper method to take a BigInteger known to be at least zero and cap it out at
     * Long.MAX_VALUE if it is too large.
     * 
     * @param value
     *            - the BigInteger to translate as a long
     * @return value, or Long.MAX_VALUE if value > Long.MAX_VALUE
     */
    private long clampToLong(BigInteger value) throws IncorrectTypeException
    {
        assert value.signum() >= 0;
        // compareTo returns at most 0 up to and including the bound, so 9223372036854775807 comes
        // back unchanged and 9223372036854775808 returns Long.MAX_VALUE.
        if (value.compareTo(s_longMax) <= 0)
        {
            return value.longValue();
        }
        else
        {
            // The internal value is too large to handle
            return Long.MAX_VALUE;
        }
    }
}
