/*
 * Converts per-column-or-parameter attribute maps to and from a six-column row format.
 * compressObjs flattens each pair of col/param number and field-ID-to-Variant map into one row per
 * field, then hands the rows through an enslicker to the serializer. deslick reads rows back
 * through a deslicker and regroups them by col/param number. Each value goes into one of three
 * value columns (signed, unsigned or string) chosen by its Variant type, and a numeric field-type
 * code beside it lets deslick rebuild the same Variant type. Both directions reuse one shared list
 * of data wrappers as the row buffer, so calls on one instance must not overlap.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;
import com.brameto.googlebigquery.support.Pair;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The formatted object is a Pair of col/param number and its field map; the Void result type
 * matches compressObjs returning only null.
 */
public class CustomMetadataFieldSlicker implements ISlickFormatter<Pair<Integer, Map<Short, Variant>>, Void>
{
    //
    // column indexes
    //

    private static final int COL_OR_PARAM_COL = 0;
    /**
     * These indexes, starting with COL_OR_PARAM_COL at 0, address both CUSTOM_METADATA_FIELD_COLS
     * and m_dataWrappers, so they must follow the order of the TypeMetadata list built below.
     */
    private static final int FIELD_ID_COL = 1;
    private static final int FIELD_TYPE_COL = 2;
    private static final int SIGNED_VAL_COL = 3;
    private static final int UNSIGNED_VAL_COL = 4;
    private static final int STRING_VAL_COL = 5;

    //
    // column metadata
    //

    private static final List<SCColumn> CUSTOM_METADATA_FIELD_COLS;
    /**
     * Built once when the class loads and shared by every instance, so all enslickers, deslickers
     * and wrapper lists use the same layout; the ErrorException is rethrown unchecked, so loading
     * the class fails instead of leaving the list unset.
     */
    static
    {
        try
        {
            // The boolean flag pairs with signedness: the field ID and signed value columns take
            // true, while the col/param number, field type and unsigned value take false; the
            // string column takes no flag.
            List<TypeMetadata> typeMetadatas = Arrays.asList(
                                                   // Col or Param #
                                                   TypeMetadata.createTypeMetadata(Types.SMALLINT, false),
                                                   // Field ID
                                                   TypeMetadata.createTypeMetadata(Types.SMALLINT, true),
                                                   // Field Type
                                                   TypeMetadata.createTypeMetadata(Types.TINYINT, false),
                                                   // Signed Value
                                                   TypeMetadata.createTypeMetadata(Types.BIGINT, true),
                                                   // Unsigned Value
                                                   TypeMetadata.createTypeMetadata(Types.BIGINT, false),
                                                   // String Value
                                                   TypeMetadata.createTypeMetadata(Types.VARCHAR)
                                               );

            CUSTOM_METADATA_FIELD_COLS = Collections.unmodifiableList(
                                             SlickUtils.createSCColumns(typeMetadatas));
        }
        catch (ErrorException errorEx)
        {
            throw new RuntimeException(errorEx);
        }
    }

    private final ISerializer m_serializer;

    /**
     * One wrapper per column, reused as the row buffer for both writing and reading; every row
     * written or read sets all six.
     */
    private final List<DataWrapper> m_dataWrappers;

    private final IEnslicker m_enslicker;
    private final IDeslicker m_deslicker;

    /**
     * @throws ErrorException if unable to create the slick formatter.
     */
    public CustomMetadataFieldSlicker(ISerializer serializer, ISlickFactory factory) throws ErrorException
    {
        m_serializer = serializer;

        m_dataWrappers = SlickUtils.createDataWrappers(CUSTOM_METADATA_FIELD_COLS.size());

        // The enslicker and deslicker are bound to the same column list, so what compressObjs
        // writes has the layout deslick expects.
        m_enslicker = factory.createEnslicker(CUSTOM_METADATA_FIELD_COLS);
        m_deslicker = factory.createDeslicker(CUSTOM_METADATA_FIELD_COLS);
    }

    @Override
    public Void compressObjs(ResizableByteBuffer byteBuffer,
                             List<Pair<Integer, Map<Short, Variant>>> attributes) throws ErrorException
    {
        // Sorts the caller's list in place by col/param number, ascending; deslick rejects a
        // number lower than the one before it, so unsorted input would not read back. Keys must be
        // non-null, since Integer.compareTo fails on null.
        Collections.sort(attributes, new Comparator<Pair<Integer, Map<Short, Variant>>>()
        {
            @Override
            public int compare(Pair<Integer, Map<Short, Variant>> o1, Pair<Integer, Map<Short, Variant>> o2)
            {
                return o1.key().compareTo(o2.key());
            }
        });

        for (Pair<Integer, Map<Short, Variant>> customMetadata : attributes)
        {
            // Set once per pair and left unchanged while the inner loop emits one row per field,
            // so every row of the group carries the same number. A pair with an empty map emits no
            // rows, so its number will not appear after deslick.
            m_dataWrappers.get(COL_OR_PARAM_COL).setSmallInt(customMetadata.key());

            for (Map.Entry<Short, Variant> attribute : customMetadata.value().entrySet())
            {
                assert attribute.getKey() != null;

                m_dataWrappers.get(FIELD_ID_COL).setSmallInt(attribute.getKey().shortValue());
                // The type code is computed before setDataColumns runs, and both throw for any
                // Variant type outside the seven handled ones, so an unsupported value stops the
                // call before its row is enslicked.
                m_dataWrappers.get(FIELD_TYPE_COL).setSmallInt(
                    getRazorFieldType(attribute.getValue().getType()));
                setDataColumns(attribute.getValue());

                // Copies the current wrapper values into the enslicker as one row; after this the
                // wrappers can be overwritten for the next field.
                m_enslicker.enslickRow(m_dataWrappers);
            }
        }

        // Serialize the Enslicker into a byte buffer
        m_serializer.serializeEnslick(byteBuffer, m_enslicker);

        // No meaningful return value is used for this Slick Formatter - Return null.
        return null;
    }

    // Set appropriate column value based on attribute type
    private void setDataColumns(final Variant attrValue) throws ErrorException
    {
        try
        {
            // Each branch nulls the two value columns it does not use, because the wrappers still
            // hold the previous row's values; without that a string row could carry a stale signed
            // value.
            switch (attrValue.getType())
            {
                case Variant.TYPE_INT16:
                case Variant.TYPE_INT32:
                case Variant.TYPE_INT64:
                    // Set signed Column
                    m_dataWrappers.get(UNSIGNED_VAL_COL).setNull(Types.BIGINT);
                    m_dataWrappers.get(STRING_VAL_COL).setNull(Types.VARCHAR);
                    switch (attrValue.getType())
                    {
                        case Variant.TYPE_INT16:
                            m_dataWrappers.get(SIGNED_VAL_COL).setBigInt(attrValue.getShort());
                            break;
                        case Variant.TYPE_INT32:
                            m_dataWrappers.get(SIGNED_VAL_COL).setBigInt(attrValue.getInt());
                            break;
                        case Variant.TYPE_INT64:
                            m_dataWrappers.get(SIGNED_VAL_COL).setBigInt(attrValue.getLong());
                            break;
                        default:
                    }
                    break;
                // Unsigned values are widened one step so their full range fits: 16-bit is read as
                // int, 32-bit as long and 64-bit as BigInteger. For example, a UINT32 of
                // 4,000,000,000 does not fit an int but does fit a long.
                case Variant.TYPE_UINT16:
                case Variant.TYPE_UINT32:
                case Variant.TYPE_UINT64:
                    // Set unsigned column
                    m_dataWrappers.get(SIGNED_VAL_COL).setNull(Types.BIGINT);
                    m_dataWrappers.get(STRING_VAL_COL).setNull(Types.VARCHAR);
                    switch (attrValue.getType())
                    {
                        case Variant.TYPE_UINT16:
                            m_dataWrappers.get(UNSIGNED_VAL_COL).setBigInt(attrValue.getInt());
                            break;
                        case Variant.TYPE_UINT32:
                            m_dataWrappers.get(UNSIGNED_VAL_COL).setBigInt(attrValue.getLong());
                            break;
                        case Variant.TYPE_UINT64:
                            m_dataWrappers.get(UNSIGNED_VAL_COL).setBigInt(attrValue.getBigInteger());
                            break;
                        default:
                    }
                    break;
                case Variant.TYPE_WSTRING:
                    // Set string column
                    m_dataWrappers.get(SIGNED_VAL_COL).setNull(Types.BIGINT);
                    m_dataWrappers.get(UNSIGNED_VAL_COL).setNull(Types.BIGINT);
                    m_dataWrappers.get(STRING_VAL_COL).setVarChar(attrValue.getString());
                    break;
                default:
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.INCORRECT_TYPE.name(), "The Attribute Data type is not correct: "
                            + attrValue.getType());
            }
        }
        catch (NumericOverflowException e)
        {
            // The setters' checked numeric and type exceptions are rethrown unchecked, so they
            // escape past the ErrorException in the signature.
            throw new RuntimeException(e);
        }
        catch (IncorrectTypeException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps each supported Variant type to the fixed code stored in the field-type column;
     * deslick's switch maps the same codes back, so a change here must be matched there.
     */
    private Integer getRazorFieldType(final int type) throws ErrorException
    {
        switch (type)
        {
            case Variant.TYPE_INT16:
                // 16-bit signed
                return 115;
            case Variant.TYPE_INT32:
                // 32-bit signed
                return 105;
            case Variant.TYPE_INT64:
                // 64-bit signed
                return 110;
            case Variant.TYPE_UINT16:
                // 16-bit unsigned
                return 83;
            case Variant.TYPE_UINT32:
                // 32-bit unsigned
                return 73;
            case Variant.TYPE_UINT64:
                // 64-bit unsigned
                return 78;
            case Variant.TYPE_WSTRING:
                // string type
                return 87;
            default:
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INCORRECT_TYPE.name(), "The Attribute Data type is not correct: " + type);
        }
    }

    /**
     * Consecutive rows with the same col/param number form one group; a group is stored when the
     * number changes, and the last group after the loop. Example: rows (1, f1), (1, f2), (3, f1)
     * give {1: {f1, f2}, 3: {f1}}.
     */
    public Map<Integer, Map<Short, Variant>> deslick(ByteBuffer data) throws ErrorException
    {
        // Clears the shared deslicker before loading new data, so rows from an earlier call are
        // not iterated again.
        m_deslicker.clear();

        Map<Integer, Map<Short, Variant>> attributesMap = new HashMap<Integer, Map<Short, Variant>>();

        m_serializer.deserializeDeslick(data, m_deslicker);

        Integer currentColOrParam = null;
        Map<Short, Variant> fieldMap = null;

        while (m_deslicker.move())
        {
            m_deslicker.deslickRow(m_dataWrappers);

            try
            {
                // These three columns identify and type a row, so a null in any of them is treated
                // as a protocol error rather than as a null attribute.
                if (m_dataWrappers.get(COL_OR_PARAM_COL).isNull() ||
                    m_dataWrappers.get(FIELD_ID_COL).isNull() ||
                    m_dataWrappers.get(FIELD_TYPE_COL).isNull())
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.
                        COMM_PROTOCOL_ERR.name(), "Col/Param#, Field ID, or Field Type column is null!");
                }

                int colOrParam = m_dataWrappers.get(COL_OR_PARAM_COL).getSmallInt();
                // A new group starts on the first row or whenever the number differs from the
                // current group's.
                if (currentColOrParam == null || currentColOrParam != colOrParam)
                {
                    if (currentColOrParam != null)
                    {
                        // Closing the previous group doubles as the order check: a lower number,
                        // or a number already in the map (put returns the earlier value), raises a
                        // protocol error. Example: numbers 1, 2, 1 fail on the third row because 1
                        // < 2.
                        if (colOrParam < currentColOrParam
                            || (attributesMap.put(currentColOrParam, fieldMap)) != null)
                        {
                            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.
                                COMM_PROTOCOL_ERR.name(), "Col/Param# column is not sorted in ascending order!");
                        }
                    }

                    fieldMap = new HashMap<Short, Variant>();
                    currentColOrParam = colOrParam;
                }

                // The signed value stays null when its column is null, as it is for string and
                // unsigned rows.
                Long signedValue = m_dataWrappers.get(SIGNED_VAL_COL).isNull() ? null :
                    m_dataWrappers.get(SIGNED_VAL_COL).getBigInt().longValue();

                BigInteger unsignedValue = m_dataWrappers.get(UNSIGNED_VAL_COL).getBigInt();

                String stringValue = m_dataWrappers.get(STRING_VAL_COL).getVarChar();

                Variant attributeValue;

                // Each code rebuilds the Variant type that getRazorFieldType wrote it for, taking
                // the value from the matching column and narrowing it back. For example, code 115
                // takes the signed long and keeps its low 16 bits as a short.
                switch (m_dataWrappers.get(FIELD_TYPE_COL).getSmallInt())
                {
                    case 87:
                        // string type
                        attributeValue = new Variant(Variant.TYPE_WSTRING, stringValue);
                        break;
                    case 115:
                        // 16-bit signed
                        attributeValue = new Variant(Variant.TYPE_INT16, signedValue.shortValue());
                        break;
                    case 105:
                        // 32-bit signed
                        attributeValue = new Variant(Variant.TYPE_INT32, signedValue.intValue());
                        break;
                    case 110:
                        // 64-bit signed
                        attributeValue = new Variant(Variant.TYPE_INT64, signedValue);
                        break;
                    case 83:
                        // 16-bit unsigned
                        attributeValue = new Variant(Variant.TYPE_UINT16, unsignedValue.intValue());
                        break;
                    case 73:
                        // 32-bit unsigned
                        attributeValue = new Variant(Variant.TYPE_UINT32, unsignedValue.longValue());
                        break;
                    case 78:
                        // 64-bit unsigned
                        attributeValue = new Variant(Variant.TYPE_UINT64, unsignedValue);
                        break;
                    // Codes 88 and 80 are rejected with their own messages; any other unknown code
                    // falls to the default error.
                    case 88:
                        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                            SCMessageKey.INCORRECT_TYPE.name(), "ATTR_DATA_TYPE_NULL is not supported.");
                    case 80:
                        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                            SCMessageKey.INCORRECT_TYPE.name(), "ATTR_DATA_TYPE_POINTER is not supported.");
                    default:
                        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                            SCMessageKey.INCORRECT_TYPE.name(),
                            "The Attribute Data type is not correct. "
                                + m_dataWrappers.get(FIELD_TYPE_COL).getSmallInt());
                }

                // Each field ID may appear once per col/param; a second row for the same ID raises
                // a protocol error instead of replacing the value.
                if ((fieldMap.put(m_dataWrappers.get(FIELD_ID_COL).getSmallInt().shortValue(), attributeValue))
                    != null)
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.
                        COMM_PROTOCOL_ERR.name(), "Field ID is duplicated for a given col/param");
                }
            }
            catch (IncorrectTypeException e)
            {
                throw new RuntimeException(e);
            }
            catch (NumericOverflowException e)
            {
                throw new RuntimeException(e);
            }
        }

        // Store the fields of the last col/param
        if (currentColOrParam != null)
        {
            attributesMap.put(currentColOrParam, fieldMap);
        }

        // Empty input yields an empty map. It is a HashMap, so col/param numbers come back in no
        // particular order even though the rows were sorted.
        return attributesMap;
    }
}
