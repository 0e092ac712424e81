package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.sql.Types;

/**
 * The SQL type of a column or parameter: its type code, names, precision, scale and length.
 * For time and timestamp types the precision is the number of fractional second digits.
 */
public class TypeMetadata
{
    /** The default length of character and binary types. */
    private static final long DEFAULT_LENGTH = 255;

    /**
     * Held as a short; createTypeMetadata checks the int code before narrowing it.
     */
    private final short m_type;

    private String m_typeName;

    private String m_localTypeName;

    private short m_precision;

    private short m_scale;

    private long m_length;

    private int m_intervalPrecision;

    private boolean m_isSigned;

    private TypeMetadata(short in_type, boolean in_isSigned) throws ErrorException
    {
        m_type = in_type;
        m_isSigned = in_isSigned;
        m_typeName = TypeUtilities.sqlTypeToString(in_type);
        m_localTypeName = m_typeName;
        // Set before the switch because getColumnSize reads the length of character and binary
        // types, so VARCHAR gets precision 255.
        m_length = DEFAULT_LENGTH;
        switch (in_type)
        {
            case Types.NUMERIC:
            case Types.DECIMAL:
                // 38 digits. getColumnSize returns the precision for these types, so it cannot
                // supply it.
                m_precision = 38;
                break;
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                // No fractional second digits, so getColumnSize gives 8 for TIME and 19 for
                // TIMESTAMP.
                m_precision = 0;
                break;
            default:
                // Called on this object while it is still being built, so the scale and interval
                // precision are still 0. INTEGER gets 10 and BIGINT 19.
                m_precision = (short) TypeUtilities.getColumnSize(this);
                break;
        }
    }

    /**
     * A type as a data source describes it.
     *
     * @param in_type              The type code.
     * @param in_typeName          The name of the type.
     * @param in_precision         The precision.
     * @param in_scale             The scale.
     * @param in_intervalPrecision The precision of the leading field of an interval type.
     * @param in_isSigned          True if values of the type can be negative.
     */
    public TypeMetadata(
        short in_type,
        String in_typeName,
        short in_precision,
        short in_scale,
        int in_intervalPrecision,
        boolean in_isSigned)
    {
        // Takes the code unchecked; an unknown code fails only later, in
        // TypeUtilities.getColumnSize.
        m_type = in_type;
        m_typeName = in_typeName;
        m_localTypeName = in_typeName;
        m_precision = in_precision;
        m_scale = in_scale;
        m_intervalPrecision = in_intervalPrecision;
        m_isSigned = in_isSigned;
        // The length is not a parameter; it is 255 until setLength is called.
        m_length = DEFAULT_LENGTH;
    }

    /**
     * @param in_type The java.sql.Types code.
     * @return The metadata of the type, with its default precision, scale and length; the numeric
     *         types are signed.
     * @throws ErrorException If the code is not a known type code.
     */
    public static TypeMetadata createTypeMetadata(int in_type) throws ErrorException
    {
        return createTypeMetadata(in_type, TypeUtilities.isSigned(in_type));
    }

    /**
     * @param in_type     The java.sql.Types code.
     * @param in_isSigned True if values of the type can be negative.
     * @return The metadata of the type, with its default precision, scale and length.
     * @throws ErrorException If the code is not a known type code.
     */
    public static TypeMetadata createTypeMetadata(int in_type, boolean in_isSigned) throws ErrorException
    {
        // Checked on the int before the cast: 65548 would narrow to 12 (VARCHAR) but is rejected
        // here.
        if (!TypeUtilities.isKnownType(in_type))
        {
            throw new GeneralException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.INVALID_SQL_TYPE.name(),
                new String[] { String.valueOf(in_type) });
        }
        return new TypeMetadata((short) in_type, in_isSigned);
    }

    public short getType()
    {
        return m_type;
    }

    public String getTypeName()
    {
        return m_typeName;
    }

    /**
     * Leaves the local type name as it was.
     */
    public void setTypeName(String in_typeName)
    {
        m_typeName = in_typeName;
    }

    public void setLocalTypeName(String in_localTypeName)
    {
        m_localTypeName = in_localTypeName;
    }

    public short getPrecision()
    {
        return m_precision;
    }

    /**
     * TypeUtilities derives the column size of NUMERIC, TIME and TIMESTAMP from this, so changing
     * it changes their sizes.
     */
    public void setPrecision(short in_precision)
    {
        m_precision = in_precision;
    }

    public short getScale()
    {
        return m_scale;
    }

    public void setScale(short in_scale)
    {
        m_scale = in_scale;
    }

    /**
     * @return The maximum length of character and binary values.
     */
    public long getLength()
    {
        return m_length;
    }

    public void setLength(long in_length)
    {
        m_length = in_length;
    }

    /**
     * @return The precision of the leading field of an interval type.
     */
    public int getIntervalPrecision()
    {
        return m_intervalPrecision;
    }

    public void setIntervalPrecision(int in_intervalPrecision)
    {
        m_intervalPrecision = in_intervalPrecision;
    }

    /**
     * @return True if values of the type can be negative.
     */
    public boolean isSigned()
    {
        return m_isSigned;
    }

    public boolean isApproximateNumericType()
    {
        return TypeUtilities.isApproximateNumericType(m_type);
    }

    public boolean isExactNumericType()
    {
        return TypeUtilities.isExactNumericType(m_type);
    }

    public boolean isIntegerType()
    {
        return TypeUtilities.isIntegerType(m_type);
    }

    public boolean isIntervalType()
    {
        return TypeUtilities.isIntervalType(m_type);
    }

    public boolean isBinaryType()
    {
        return TypeUtilities.isBinaryType(m_type);
    }

    public boolean isCharacterType()
    {
        return TypeUtilities.isCharacterType(m_type);
    }

    public boolean isCharacterOrBinaryType()
    {
        return TypeUtilities.isCharacterType(m_type) || TypeUtilities.isBinaryType(m_type);
    }
}
