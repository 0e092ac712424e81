/*
 * Describes one statement parameter in the same shape as a result column. It extends the inherited
 * parameter metadata with encoding, sizes, precision radix and custom fields to satisfy the
 * TypeMetadata interface. All extra values are fixed in the constructor; SQL type, precision,
 * scale and signedness are read from the wrapped type, and the column size comes from the
 * inherited column length.
 */
package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterType;
import com.brameto.googlebigquery.dsi.utilities.CppEncodingType;
import com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SCParameterMetadata extends ParameterMetadata implements TypeMetadata {
    private final CppEncodingType m_encoding;
    private final int m_userDataType;  //< user-defined data-type
    private final short m_dataSourceType;
    private final short m_typeVersion;
    private final long m_octetLength;
    private final long m_displaySize;
    private final BigInteger m_length;
    private final BigInteger m_lengthOrIntervalPrecision;
    private final int m_intervalPrecision;

    private final NumericPrecisionRadix m_numPrecRadix;
    /**
     * A read-only copy of the Variants as passed in, kept alongside the unwrapped form below.
     */
    private final Map<Short, Variant> m_origCustomMetadataFields;
    private final Map<Short, Object> m_customMetadataFields;

    public SCParameterMetadata(int ordinalPosition, ParameterType paramType,
            com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata typeMetadata,
            String name, boolean isSigned, Nullable nullable, CppEncodingType encoding, int userDataType,
            short dataSourceType, short typeVersion, long octetLength, long displaySize, BigInteger length,
            int intervalPrecision, NumericPrecisionRadix numPrecRadix, Map<Short, Variant> customMetadataFields) {
        super(ordinalPosition, paramType, typeMetadata, name, isSigned, nullable);
        m_encoding = encoding;
        m_userDataType = userDataType;
        m_dataSourceType = dataSourceType;
        m_typeVersion = typeVersion;
        m_octetLength = octetLength;
        m_displaySize = displaySize;
        m_length = length;
        m_intervalPrecision = intervalPrecision;
        m_numPrecRadix = numPrecRadix;
        // The map is copied before it is wrapped, so later changes to the caller's map do not
        // reach this object, and users of the getter cannot change it.
        m_origCustomMetadataFields = Collections.unmodifiableMap(new HashMap<Short, Variant>(customMetadataFields));
        // Uses the inherited m_typeMetadata set by the super call, so this line must follow it.
        // Interval types give their interval precision (3 gives 3), and other types give their
        // length.
        m_lengthOrIntervalPrecision = m_typeMetadata.isIntervalType() ? BigInteger.valueOf(m_intervalPrecision) : m_length;

        // Built from the already copied map, so both views hold the same keys, with each Variant
        // unwrapped to its object.
        m_customMetadataFields = new HashMap<Short, Object>(m_origCustomMetadataFields.size());
        for (Map.Entry<Short, Variant> fieldType : m_origCustomMetadataFields.entrySet()) {
            m_customMetadataFields.put(fieldType.getKey(), fieldType.getValue().getObject());
        }
    }

    /**
     * Unlike getCustomMetadataFields, this returns the Variants themselves in a map that cannot be
     * modified.
     */
    public Map<Short, Variant> getOrigCustomMetadataFields() {
        return m_origCustomMetadataFields;
    }

    @Override
    public Map<Short, Object> getCustomMetadataFields() {
        // Returns the internal map of unwrapped values directly.
        return m_customMetadataFields;
    }

    public CppEncodingType getEncoding() {
        return m_encoding;
    }

    @Override
    public int getUserDataType() {
        return m_userDataType;
    }

    @Override
    public short getSQLType() {
        return getTypeMetadata().getType();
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
    public BigInteger getLength() {
        return m_length;
    }

    @Override
    public int getIntervalPrecision() {
        return m_intervalPrecision;
    }

    @Override
    public BigInteger getLengthOrIntervalPrecision() {
        return m_lengthOrIntervalPrecision;
    }

    @Override
    public Charset getCharSet() {
        // Reads the charset straight from the stored encoding.
        return m_encoding.getCharset();
    }

    @Override
    public long getColumnSize() {
        // No separate column size is stored, so the inherited column length is reported as the
        // column size.
        return getColumnLength();
    }

    @Override
    public long getDisplaySize() {
        return m_displaySize;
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
}
