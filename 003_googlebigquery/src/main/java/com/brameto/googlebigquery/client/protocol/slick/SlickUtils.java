package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.DiagRecord;
import com.brameto.googlebigquery.client.protocol.EncodingType;
import com.brameto.googlebigquery.client.protocol.RazorVariantKey;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.razorutils.AttributeRecord;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers for building diag and attribute records and for reading attribute values from a
 * ResizableByteBuffer.
 */
public final class SlickUtils
{
    /**
     * Positions of the three attribute key tokens. Token lists must hold at least three entries,
     * or List.get throws.
     */
    private static final int ATTRKEY_NAME_COL = 0;
    private final static int ATTRKEY_ISCUSTOM_COL = 1;
    private final static int ATTRKEY_ISKNOWN_COL = 2;

    /*
    The method constructs the diag record based on the record params.
    @param recType - type of the diag record
    @param recNum - diag record number
    @param responseObjId - the index of diag record corresponding response
    @sqlStateVal - the sqlState
    @diagMessage - the diag message
    @return the diag record
    @throws ErrorException when fails to get the diag record
    */
    public static DiagRecord buildAttributeDiagRecord(int  recType, int    recNum, String sqlStateVal,
                                                      String diagMessage, int    responseObjId)
            throws ErrorException
    {
        // recType is compared as a character code. Only 'E' and 'W' are accepted, and 'E' marks
        // the record as an error.
        if ('E' != recType && 'W' != recType)
        {
            //The given type is not matching with the constants. So, throw an ErrorException.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INTERNAL_ERROR.name());
        }

        // Timestamp is part of diag info but cannot be set during creation.
        return new DiagRecord(-1L, -1 /* unknown */, recNum, sqlStateVal, diagMessage,
                                    'E' == recType, responseObjId);
    }

    /*
    Builds the attribute key from data wrappers.
    @param tokens - the attribute tokens
    @return the attribute key
    @throws ErrorException when the key exceeds bounds
    @throws IncorrectTypeException when fails to build the key
    */
    public static RazorVariantKey buildAttributeKeyFromDataWrappers(List<DataWrapper> tokens)
            throws IncorrectTypeException, ErrorException
    {
        // All three tokens must be non-null. Otherwise control falls through to an error that
        // lists which tokens were null.
        if (null != tokens.get(ATTRKEY_NAME_COL) &&
                null != tokens.get(ATTRKEY_ISCUSTOM_COL) &&
                null != tokens.get(ATTRKEY_ISKNOWN_COL))
        {
            // Make sure that the given value doesn't exceed boundaries of valid int values.
            Long tempKey = tokens.get(ATTRKEY_NAME_COL).getBigIntAsLong();
            // The range is checked before intValue, which would otherwise wrap silently; for
            // example 2147483648 would become -2147483648.
            if (tempKey > Integer.MAX_VALUE || tempKey < Integer.MIN_VALUE)
            {
                // AttrKey field is past boundaries of a 32 bit int.
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INVALID_ATTR_KEY_EXCEEDS_BOUNDS.name(), tempKey.toString());
            }

            // Any positive value means true; zero or a negative value means false.
            boolean customKey = (tokens.get(ATTRKEY_ISCUSTOM_COL).getInteger() > 0);
            boolean knownVariant = (tokens.get(ATTRKEY_ISKNOWN_COL).getInteger() > 0);
            return new RazorVariantKey(tempKey.intValue(), customKey, knownVariant);
        }

        throw buildInvalidAttrKeyError(tokens);
    }

    /*
    constructs the attribute record.
    @param attrKey - the attribute key
    @param attrVal - the attribute value
    @return constructed attribute record
    @throws NumericOverflowException - when overflow
    @throws ErrorException - when fail to construct
    @throws IncorrectTypeException - when fail to construct
    */
    public static AttributeRecord buildAttributeRecord(RazorVariantKey attrKey, byte[] attrVal)
            throws IncorrectTypeException, NumericOverflowException, ErrorException
    {
        // A null value is kept as a null variant in the record rather than being deserialized.
        return new AttributeRecord(attrKey, (null == attrVal) ? null : deserializeAttribute(new ResizableByteBuffer(attrVal)));
    }


    /*
    Deserializes the attribute
    @param srcBuffer - source buffer
    @return the attribute variant
    @throws NumericOverflowException - when overflow
    @throws ErrorException - when fail to deserialize
    @throws IncorrectTypeException - when fail to deserialize
    */
    public static Variant deserializeAttribute(ResizableByteBuffer srcBuffer)
            throws IncorrectTypeException, NumericOverflowException, ErrorException
    {
        // An attribute starts with a VarUInt32 tag, compared against character codes, followed by
        // a payload in the encoding that the tag selects.
        int  attrType = (int)srcBuffer.getVarUInt32();
        switch(attrType)
        {
            case 's':
                return new Variant(Variant.TYPE_INT16, srcBuffer.getVarSInt16());
            case 'I':
                return new Variant(Variant.TYPE_UINT32, srcBuffer.getVarUInt32());
            case 'i':
                return new Variant(Variant.TYPE_INT32, srcBuffer.getVarSInt32());
            case 'N':
                return new Variant(Variant.TYPE_UINT64, srcBuffer.getVarUInt64());
            case 'n':
                return new Variant(Variant.TYPE_INT64, srcBuffer.getVarSInt64());
            case  'X':
                return new Variant(8, null);
            // Pointer attributes are always rejected.
            case 'P':
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.INCORRECT_TYPE.name(),
                        "ATTR_POINTER is not supported.");
            case 'S':
                // The cast to char keeps the value as an unsigned 16-bit quantity, 0 to 65535.
                return new Variant(Variant.TYPE_UINT16, (char)srcBuffer.getVarUInt16());
            case 'W':
                // Wide strings are read as a length-prefixed byte array.
                return new Variant(Variant.TYPE_WSTRING, deserializeString(srcBuffer));
        }

        // Unknown tags end up here, and the numeric tag is included in the message.
        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INCORRECT_TYPE.name(),
                "The Attribute Data type is not correct. "+attrType);
    }

    /*
    Creates the list of data wrappers.
    @param numberOfAttrs - the number of attributes
    @return list of data wrappers
    */
    public static List<DataWrapper> createDataWrappers(int numberOfAttrs)
    {
        // A negative count makes the ArrayList constructor throw IllegalArgumentException, and
        // zero gives an empty list.
        List<DataWrapper> dataTokens = new ArrayList<DataWrapper>(numberOfAttrs);

        for (int i = 0; i < numberOfAttrs; i++)
        {
            dataTokens.add(new DataWrapper());
        }

        // The list's size is fixed, but each wrapper in it can still be filled in place.
        return Collections.unmodifiableList(dataTokens);
    }

    /*
    constructs the diag record.
    @param milliseconds - timestamp in milliseconds
    @param rowNumber - row number
    @param recType - the record type
    @param recNum - the record number
    @param sqlState - the sqlState
    @param diagMessage - the diag message
    @return constructed record diag
    @throws ErrorException - when fail to construct the diag record
    */
    public static DiagRecord getDiagRecord(long milliseconds, int  rowNumber, int  recType,
                                               int  recNum, String sqlState, String diagMessage)
            throws ErrorException
    {
        // Uses the same type rule as buildAttributeDiagRecord: only 'E' or 'W' is accepted, and
        // 'E' means error.
        boolean encType = 'E' == recType;
        if ( !encType &&
               !('W' == recType ))
        {
            //The given type is not matching with the constants. So, throw an ErrorException.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INTERNAL_ERROR.name());
        }
        return new DiagRecord(milliseconds, rowNumber, recNum, sqlState, diagMessage, encType);
    }

    /*
    return the diag record created from the given params.
    @param milliseconds: the milliseconds
    @param causingRowNum: the causing row number
    @param recType: the record type
    @param recNum: the record number
    @param sqlStateVal: the sql state value
    @param diagMessage: the diag message
    @param objId: the object id
    @return a DiagRecord object
    @throws ErrorException when fails to get the diag record
    */
    public static DiagRecord getDiagRecord(long milliseconds, int  causingRowNum, int  recType,
                                               int recNum, String sqlStateVal, String diagMessage,
                                               int objId)
            throws ErrorException
    {
        // Same check as the overload above; this one also passes objId through to the record.
        boolean encType = 'E' == recType;
        if ( !encType && !('W' == recType ))
        {
            //The given record type is not matching with the constants. So, throw an ErrorException.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INTERNAL_ERROR.name());
        }
        return new DiagRecord(milliseconds, causingRowNum, recNum, sqlStateVal, diagMessage, encType, objId);
    }

    /*
    creates a list of SCColumn objects
    @param typeMetadataList: the TypeMetadata list
    @return the corresponding SCColumns
    */
    public static List<SCColumn> createSCColumns(List<TypeMetadata> typeMetadataList)
    {
        // The output keeps the input order, one column per metadata entry.
        List<SCColumn> columns = new ArrayList<SCColumn>(typeMetadataList.size());
        for (TypeMetadata typeMetadata : typeMetadataList)
        {
            columns.add(new SCColumn(typeMetadata));
        }
        return columns;
    }

    public static void writeEnslickHeader(long responseId, ResizableByteBuffer responseBuffer)
    {
        // The header consists solely of the response id, written as a VarUInt32.
        responseBuffer.putVarUInt32(responseId);
    }

    //Build the appropriate string explaining how an invalid attribute key was built.
    private static ErrorException buildInvalidAttrKeyError(List<DataWrapper> tokens)
    {
        StringBuilder errorMsg = new StringBuilder();

        // Each of the three tokens is reported, with "null." for a missing one and tabs between
        // the fields.
        errorMsg.append("Insufficient means to build the attribute key.")
                .append("\t").append("Key name: ");
        if (null == tokens.get(ATTRKEY_NAME_COL))
        {
            errorMsg.append("null.");
        }
        else
        {
            errorMsg.append(tokens.get(ATTRKEY_NAME_COL));
        }

        errorMsg.append("\t").append("IsCustom: ");
        if (null == tokens.get(ATTRKEY_ISCUSTOM_COL))
        {
            errorMsg.append("null.");
        }
        else
        {
            errorMsg.append(tokens.get(ATTRKEY_ISCUSTOM_COL));
        }

        errorMsg.append("\t").append("IsKnown: ");
        if (null == tokens.get(ATTRKEY_ISKNOWN_COL))
        {
            errorMsg.append("null.");
        }
        else
        {
            errorMsg.append(tokens.get(ATTRKEY_ISKNOWN_COL));
        }

        return SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), errorMsg.toString());
    }

    /**
     * String field: size (VarUInt64) followed by string bytes, decoded with the charset of the
     * default encoding type.
     * @param srcBuffer - source buffer
     * @return string
     * @throws ErrorException
     */
    private static String deserializeString(ResizableByteBuffer srcBuffer) throws ErrorException
    {
        assert( null != srcBuffer );

        byte [] data = deserializeByteArray(srcBuffer);
        // The charset is taken from the default encoding type at the time of the call.
        return new String (data, EncodingType.getDefaultEncodingType().getCharset() );
    }

    /**
     * Byte array field:  size (VarUInt64) followed by bytes
     * @param srcBuffer - source buffer
     * @return byte array
     * @throws ErrorException
     */
    private static byte[] deserializeByteArray(ResizableByteBuffer srcBuffer) throws ErrorException
    {
        assert( null != srcBuffer );

        // The length prefix is read first, then get fills exactly that many bytes. A size of 0
        // yields an empty array.
        byte[] data = new byte[deserializeSize(srcBuffer)];
        srcBuffer.get(data);

        return data;
    }

    /**
     * Read field's size - VarUInt64 number
     * @param srcBuffer - source buffer
     * @return - field's size
     * @throws ErrorException
     */
    private static int deserializeSize(ResizableByteBuffer srcBuffer) throws ErrorException
    {
        assert( null != srcBuffer );

        long sizeLong = srcBuffer.getVarUInt64();
        // Java arrays are int-indexed, so sizes above Integer.MAX_VALUE are rejected. A value that
        // reads back negative from the 64-bit field is rejected as well.
        if( sizeLong < 0 || sizeLong > Integer.MAX_VALUE )
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.COMM_PROTOCOL_ERR.name(),
                "Size is not supported: " + sizeLong);
        }

        return (int)sizeLong;
    }
}
