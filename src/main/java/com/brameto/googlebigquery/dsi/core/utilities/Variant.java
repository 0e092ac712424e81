package com.brameto.googlebigquery.dsi.core.utilities;

import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;

import java.math.BigInteger;

/**
 * A property value of one of a few types.
 */
public class Variant
{
    public static final int TYPE_WSTRING = 0;
    public static final int TYPE_INT64 = 3;
    public static final int TYPE_INT16 = 5;
    public static final int TYPE_INT32 = 6;

    private final int m_type;

    private final Object m_value;

    /**
     * @param in_type  One of the TYPE_ constants.
     * @param in_value The value: a String for TYPE_WSTRING, else a number.
     */
    public Variant(int in_type, Object in_value)
    {
        m_type = in_type;
        m_value = in_value;
    }

    public int getType()
    {
        return m_type;
    }

    public Object getObject()
    {
        return m_value;
    }

    public String getString()
    {
        return null == m_value ? null : m_value.toString();
    }

    /**
     * @return The value as a long.
     * @throws NumericOverflowException If the value is not a number that fits a long.
     */
    public long getLong() throws NumericOverflowException
    {
        try
        {
            return new BigInteger(getString().trim()).longValueExact();
        }
        catch (RuntimeException e)
        {
            throw new NumericOverflowException(getString(), "BIGINT");
        }
    }

    /**
     * @return The value as an int.
     * @throws NumericOverflowException If the value is not a number that fits an int.
     */
    public int getInt() throws NumericOverflowException
    {
        long value = getLong();
        if (Integer.MIN_VALUE > value || Integer.MAX_VALUE < value)
        {
            throw new NumericOverflowException(getString(), "INTEGER");
        }
        return (int) value;
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
