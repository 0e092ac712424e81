package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * The SQL type of a column or parameter: its type code, names, precision, scale and length.
 * For time and timestamp types the precision is the number of fractional second digits.
 */
public class TypeMetadata
{
    /** The default length of character and binary types. */
    private static final long DEFAULT_LENGTH = 255;

    private final short m_type;

    private String m_typeName;

    private String m_localTypeName;

    private short m_precision;

    private short m_scale;

    private long m_length;

    private TypeMetadata(short in_type)
    {
        m_type = in_type;
        m_typeName = TypeUtilities.sqlTypeToString(in_type);
        m_localTypeName = m_typeName;
        m_length = DEFAULT_LENGTH;
        switch (in_type)
        {
            case Types.NUMERIC:
            case Types.DECIMAL:
                m_precision = 38;
                break;
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                m_precision = 0;
                break;
            default:
                m_precision = (short) TypeUtilities.getColumnSize(this);
                break;
        }
    }

    /**
     * @param in_type The java.sql.Types code.
     * @return The metadata of the type, with its default precision, scale and length.
     * @throws ErrorException If the code is not a java.sql.Types code.
     */
    public static TypeMetadata createTypeMetadata(int in_type) throws ErrorException
    {
        try
        {
            JDBCType.valueOf(in_type);
        }
        catch (IllegalArgumentException e)
        {
            throw new GeneralException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.INVALID_SQL_TYPE.name(),
                new String[] { String.valueOf(in_type) });
        }
        return new TypeMetadata((short) in_type);
    }

    public short getType()
    {
        return m_type;
    }

    public String getTypeName()
    {
        return m_typeName;
    }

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

    public boolean isCharacterOrBinaryType()
    {
        return TypeUtilities.isCharacterType(m_type) || TypeUtilities.isBinaryType(m_type);
    }
}
