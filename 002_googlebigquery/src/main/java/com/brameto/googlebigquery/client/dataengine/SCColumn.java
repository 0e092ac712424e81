/*
 * Describes one result column for the client data engine. It wraps a type description in the
 * inherited column metadata and adds the encoding, sizes, precision radix and custom fields that
 * the implemented TypeMetadata interface asks for. Most getters return values fixed at
 * construction, but SQL type, precision, scale and signedness are read back from the wrapped type
 * on each call. The full constructor does the work, and the other two either fill in defaults or
 * copy an existing IColumn and then overwrite the display size.
 */
package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.protocol.EncodingType;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.utilities.CppEncodingType;
import com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SCColumn extends ColumnMetadata implements TypeMetadata {
    private final CppEncodingType m_encType;                        //< the encoding used for this column
    private final int m_userDataType;                               //< user-defined data type.
    private final short m_dataSourceType;
    private final short m_typeVersion;
    private final long m_octetLength;                               //< Exposes the number of bytes needed to hold a column
    private final BigInteger m_length;                              //< the length of the column
    private final int m_intervalPrecision;                          //< used when the column metadata is an interval type
    private final BigInteger m_lengthOrIntervalPrecision;           //< the length or interval unit precision, depending on the type
    private final long m_columnSize;                                //< the size of the column.
    /**
     * Not final, unlike the other fields, because the IColumn constructor sets it after delegating
     * to the default constructor, which stores 0.
     */
    private long m_displaySize;
    private final NumericPrecisionRadix m_numPrecRadix;
    /**
     * Keyed by field id; the values are the plain objects unwrapped from the Variants given to the
     * constructor.
     */
    private final Map<Short, Object> m_customMetadataFields;

    /**
     * Builds a column from a type alone, with default encoding, zero user type, source type, type
     * version, octet length and display size, radix NOT_APPLICABLE and no custom fields.
     */
    public SCColumn(final com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata type) throws NullPointerException {
        // Both the length and the column size come from the size TypeUtilities computes for the
        // type, so the helper runs twice; an ErrorException from it surfaces as a
        // RuntimeException.
        this(type, EncodingType.getDefaultEncodingType(), 0,  (short) 0, (short) 0, 0, BigInteger.valueOf(getColumnSize(type)),
                type.getIntervalPrecision(), getColumnSize(type), 0,
                NumericPrecisionRadix.NOT_APPLICABLE, Collections.<Short, Variant>emptyMap());
    }

    public SCColumn(
            final com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata type,
            final CppEncodingType encType,
            final int userDataType,
            final short dataSourceType,
            final short typeVersion,
            final long octetLength,
            final BigInteger length,
            final int intervalPrecision,
            final long columnSize,
            final long displaySize,
            final NumericPrecisionRadix numPrecRadix,
            final Map<Short, Variant> customFieldTypes) {
        super(type);
        m_encType = encType;
        m_userDataType = userDataType;
        m_dataSourceType = dataSourceType;
        m_typeVersion = typeVersion;
        m_octetLength = octetLength;
        m_length = length;
        m_intervalPrecision = intervalPrecision;
        m_columnSize = columnSize;
        m_displaySize = displaySize;
        m_numPrecRadix = numPrecRadix;
        // Interval types report their interval precision here and other types their length: an
        // interval column built with precision 6 yields 6, and a column of length 255 yields 255.
        m_lengthOrIntervalPrecision = type.isIntervalType() ? BigInteger.valueOf(intervalPrecision) : m_length;

        // Sized to the input so the copy need not grow; each Variant is replaced by its wrapped
        // object, and an empty input leaves an empty map.
        m_customMetadataFields = new HashMap<Short, Object>(customFieldTypes.size());
        for (Map.Entry<Short, Variant> fieldType : customFieldTypes.entrySet()) {
            m_customMetadataFields.put(fieldType.getKey(), fieldType.getValue().getObject());
        }
    }

    /**
     * Copies names, flags and display size from another column, while all other fields keep the
     * type-derived defaults of the single-argument constructor.
     */
    public SCColumn(final IColumn column) {
        this(column.getTypeMetadata());
        setAutoUnique(column.isAutoUnique());
        setCaseSensitive(column.isCaseSensitive());
        setCatalogName(column.getCatalogName());
        setLabel(column.getLabel());
        setName(column.getName());
        setNullable(column.getNullable());
        setSchemaName(column.getSchemaName());
        setSearchable(column.getSearchable());
        setTableName(column.getTableName());
        setUpdatable(column.getUpdatable());
        try {
            // Runs after this(...), so it replaces the 0 stored there; a failing getter is
            // rethrown unchecked because the constructor declares no ErrorException.
            m_displaySize = column.getDisplaySize();
        } catch (ErrorException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public Map<Short, Object> getCustomMetadataFields() {
        return m_customMetadataFields;
    }


    public CppEncodingType getEncoding() {
        return m_encType;
    }

    @Override
    public short getSQLType() {
        return getTypeMetadata().getType();
    }

    @Override
    public int getUserDataType() {
        return m_userDataType;
    }

    @Override
    public short getDataSourceType() {
        return m_dataSourceType;
    }

    @Override
    public short getTypeVersion() {
        return m_typeVersion;
    }

    @Override
    public boolean isUnsigned() {
        return !getTypeMetadata().isSigned();
    }

    @Override
    public long getOctetLength() {
        return m_octetLength;
    }

    @Override
    public BigInteger getLengthOrIntervalPrecision() {
        return m_lengthOrIntervalPrecision;
    }

    @Override
    public BigInteger getLength() {
        return m_length;
    }

    @Override
    public int getIntervalPrecision() {
        return m_intervalPrecision;
    }

    @Override
    public long getColumnSize() {
        return m_columnSize;
    }

    @Override
    public short getPrecision() {
        return getTypeMetadata().getPrecision();
    }

    @Override
    public short getScale() {
        return getTypeMetadata().getScale();
    }

    @Override
    public NumericPrecisionRadix getNumPrecRadix() {
        return m_numPrecRadix;
    }

    @Override
    public Charset getCharSet() {
        return getEncoding().getCharset();
    }

    @Override
    public long getDisplaySize() {
        return m_displaySize;
    }


    /**
     * Lets TypeUtilities.getColumnSize be called inside this(...) arguments, where a checked
     * exception cannot be caught, by wrapping any ErrorException in a RuntimeException.
     */
    private static long getColumnSize(com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata type) {
        try {
            return TypeUtilities.getColumnSize(type);
        } catch (ErrorException e) {
            throw new RuntimeException(e);
        }
    }
}
