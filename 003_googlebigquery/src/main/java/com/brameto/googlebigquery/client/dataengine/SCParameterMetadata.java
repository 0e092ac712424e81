/*
 * Wraps the generic parameter metadata with the extra type details a prepare response carries, so
 * one object answers both the parameter-metadata and the type-metadata questions. The constructor
 * passes the common fields to the superclass and keeps the rest as final fields. It also
 * precomputes two derived values: a single length-or-interval-precision number, and a copy of the
 * custom fields with each Variant unwrapped to its plain object. Every getter afterwards returns a
 * stored value or reads from the superclass's type metadata, so nothing changes after
 * construction.
 */
package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.protocol.EncodingType;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterType;
import com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends ParameterMetadata with the SC type metadata.
 */

public class SCParameterMetadata extends ParameterMetadata implements TypeMetadata
{
    /**
     * Creates an SCParameterMetadata with the given information.
     */
    public SCParameterMetadata(int in_ordinal, ParameterType in_type,
                               com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata in_typeMetadata,
                               String in_columnLabel, boolean in_isNullable, Nullable in_nullable,
                               EncodingType in_encoding, int in_userDataType,
                               short in_dataSourceType, short in_typeVersion,
                               long in_octetLength, long in_displaySize,
                               BigInteger in_length, int in_intervalPrecision, NumericPrecisionRadix in_numPrecRadix,
                               Map<Short, Variant> in_customMetadataFields)
    {
        // The superclass must be set up first because the derived value below reads the type
        // metadata it stores.
        super(in_ordinal, in_type, in_typeMetadata, in_columnLabel, in_isNullable, in_nullable);

        m_encoding = in_encoding;
        m_userDataType = in_userDataType;
        m_dataSourceType = in_dataSourceType;
        m_typeVersion = in_typeVersion;
        m_octetLength = in_octetLength;
        m_displaySize = in_displaySize;
        m_length = in_length;
        m_intervalPrecision = in_intervalPrecision;
        m_numPrecRadix = in_numPrecRadix;

        // Store an unmodifiable copy of the custom metadata fields as given.
        m_origCustomMetadataFields = Collections.unmodifiableMap(new HashMap<Short, Variant>(in_customMetadataFields));

        // Chooses one of the two sizes depending on whether the type is an interval. For example,
        // an interval type with interval precision 6 yields 6 and ignores the length, while a
        // character type with length 255 yields 255.
        m_lengthOrIntervalPrecision =
            m_typeMetadata.isIntervalType() ? BigInteger.valueOf(m_intervalPrecision) : m_length;

        // Builds a second map from the copied fields, so later changes to the caller's map do not
        // reach either map. It is sized to the number of entries, since it holds exactly one value
        // per key.
        m_customMetadataFields = new HashMap<Short, Object>(m_origCustomMetadataFields.size());
        for (Map.Entry<Short, Variant> entry : m_origCustomMetadataFields.entrySet())
        {
            // Each Variant is unwrapped with getObject, so a null value in the given map would
            // throw here. A null map already fails when the HashMap copy is made.
            m_customMetadataFields.put(entry.getKey(), entry.getValue().getObject());
        }
    }

    /**
     * Returns the read-only map of the original Variant values, for callers that need more than
     * the unwrapped objects.
     */
    public Map<Short, Variant> getOrigCustomMetadataFields()
    {
        return m_origCustomMetadataFields;
    }

    //---------------------------------------------------------------------
    // ParameterMetadata overridden methods.
    //---------------------------------------------------------------------

    @Override
    public Map<Short, Object> getCustomMetadataFields()
    {
        // Returns the unwrapped map built in the constructor rather than a new copy, so every call
        // gives back the same instance.
        return m_customMetadataFields;
    }

    //---------------------------------------------------------------------
    // TypeMetadata methods.
    //---------------------------------------------------------------------

    public EncodingType getEncoding()
    {
        return m_encoding;
    }

    @Override
    public int getUserDataType()
    {
        return m_userDataType;
    }

    @Override
    public short getSQLType()
    {
        // The SQL type comes from the type metadata held by the superclass, not from a field of
        // this class.
        return getTypeMetadata().getType();
    }

    @Override
    public short getDataSourceType()
    {
        return m_dataSourceType;
    }

    @Override
    public short getTypeVersion()
    {
        return m_typeVersion;
    }

    @Override
    public boolean isUnsigned()
    {
        // Inverts the signed flag of the type metadata, so a signed type reports false.
        return !getTypeMetadata().isSigned();
    }

    @Override
    public long getOctetLength()
    {
        return m_octetLength;
    }

    @Override
    public BigInteger getLength()
    {
        return m_length;
    }

    @Override
    public int getIntervalPrecision()
    {
        return m_intervalPrecision;
    }

    @Override
    public BigInteger getLengthOrIntervalPrecision()
    {
        return m_lengthOrIntervalPrecision;
    }

    @Override
    public Charset getCharSet()
    {
        // Derived from the encoding on each call, so it needs the encoding passed to the
        // constructor to be non-null.
        return m_encoding.getCharset();
    }

    @Override
    public long getColumnSize()
    {
        // Uses the inherited column length, not m_length or m_octetLength.
        return getColumnLength();
    }

    @Override
    public long getDisplaySize()
    {
        return m_displaySize;
    }

    @Override
    public short getPrecision()
    {
        // Precision and scale come from the type metadata, unlike length and interval precision,
        // which are stored here.
        return getTypeMetadata().getPrecision();
    }

    @Override
    public short getScale()
    {
        return getTypeMetadata().getScale();
    }

    @Override
    public NumericPrecisionRadix getNumPrecRadix()
    {
        return m_numPrecRadix;
    }

    //---------------------------------------------------------------------
    // Member variables.
    //---------------------------------------------------------------------

    private final EncodingType m_encoding;
    private final int m_userDataType;
    private final short m_dataSourceType;
    private final short m_typeVersion;
    private final long m_octetLength;
    private final long m_displaySize;

    /**
     * The length, kept separately from the type metadata.
     */
    private final BigInteger m_length;
    private final int m_intervalPrecision;
    private final TypeMetadata.NumericPrecisionRadix m_numPrecRadix;

    /**
     * Represents either the length for most types, or the interval precision
     * for interval types. In other words, there is only length or interval
     * precision, never both.
     */
    private final BigInteger m_lengthOrIntervalPrecision;

    /** The custom metadata fields as provided in the constructor. */
    private final Map<Short, Variant> m_origCustomMetadataFields;

    /**
     * The exact same map as m_origCustomMetadataFields, but with the value
     * fields extracted to their underlying objects. */
    private final Map<Short, Object> m_customMetadataFields;
}
