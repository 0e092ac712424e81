package com.brameto.googlebigquery.dsi.core.utilities;

import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;

import java.math.BigInteger;
import java.util.Objects;

/**
 * A property value of one of a few types. The value of a numeric type may be held as any Number (an
 * unsigned 64-bit value also as a Long with its bits); an unsigned 16-bit value is a character, held as
 * a Character or its code.
 */
public class Variant
{
    public static final int TYPE_WSTRING = 0;
    public static final int TYPE_UINT16 = 2;
    public static final int TYPE_UINT32 = 3;
    public static final int TYPE_UINT64 = 4;
    public static final int TYPE_INT16 = 5;
    public static final int TYPE_INT32 = 6;
    public static final int TYPE_INT64 = 7;

    /** The values of an unsigned 64-bit type that a Long holds with its bits. */
    private static final BigInteger TWO_TO_THE_64 = BigInteger.ONE.shiftLeft(Long.SIZE);

    private final int m_type;

    private final Object m_value;

    /**
     * @param in_type  One of the TYPE_ constants.
     * @param in_value The value: a String for TYPE_WSTRING, a Character or number for TYPE_UINT16, else
     *                 a number; null for NULL.
     * @throws IncorrectTypeException   If a numeric type is given a value that is not a number.
     * @throws NumericOverflowException If the number does not fit the type.
     */
    public Variant(int in_type, Object in_value) throws IncorrectTypeException, NumericOverflowException
    {
        // The type and value are set before the range check because getBigInteger reads both.
        m_type = in_type;
        m_value = in_value;
        // Only numeric types are checked. A string type takes any object, and null is NULL for
        // every type.
        if (TYPE_WSTRING != in_type && null != in_value)
        {
            // A Character is accepted for every numeric type, not only UINT16.
            if (!(in_value instanceof Number || in_value instanceof Character))
            {
                throw new IncorrectTypeException(in_value.getClass().getSimpleName(), "NUMBER");
            }
            // The value is converted first, so a UINT64 Long with its top bit set is read as
            // unsigned: -1L becomes 2^64-1, which fits.
            BigInteger value = getBigInteger();
            // Every other code, including unknown ones, is checked as 64 bits.
            int bits = TYPE_UINT16 == in_type || TYPE_INT16 == in_type ? 16 : TYPE_UINT32 == in_type || TYPE_INT32 == in_type ? 32 : 64;
            // Codes 5 and above are signed; codes below 5 are unsigned.
            boolean signed = TYPE_INT16 <= in_type;
            // The upper bound is exclusive. INT16 accepts -32768 to 32767, and UINT32 accepts 0 to
            // 4294967295.
            BigInteger max = BigInteger.ONE.shiftLeft(signed ? bits - 1 : bits);
            BigInteger min = signed ? max.negate() : BigInteger.ZERO;
            if (0 > value.compareTo(min) || 0 <= value.compareTo(max))
            {
                // The error carries the value's text and the type code.
                throw new NumericOverflowException(getString(), String.valueOf(in_type));
            }
        }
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
     * @return The value as a number: a character gives its code, a string is parsed.
     * @throws IncorrectTypeException If the value is not a number.
     */
    public BigInteger getBigInteger() throws IncorrectTypeException
    {
        if (m_value instanceof Character)
        {
            // A character gives its code, so 'A' gives 65.
            return BigInteger.valueOf((Character) m_value);
        }
        if (m_value instanceof BigInteger)
        {
            return (BigInteger) m_value;
        }
        if (m_value instanceof Number)
        {
            // Any fraction is dropped, so 2.9 gives 2.
            long value = ((Number) m_value).longValue();
            // For UINT64 a negative long holds the unsigned bits, so -1L gives
            // 18446744073709551615.
            return TYPE_UINT64 == m_type && 0 > value
                ? BigInteger.valueOf(value).add(TWO_TO_THE_64)
                : BigInteger.valueOf(value);
        }
        try
        {
            // A string is trimmed and then parsed, so " 42 " gives 42. A null value fails here and
            // is reported as NULL.
            return new BigInteger(getString().trim());
        }
        catch (RuntimeException e)
        {
            throw new IncorrectTypeException(null == m_value ? "NULL" : m_value.getClass().getSimpleName(), "BIGINT");
        }
    }

    /**
     * @return The value as a long.
     * @throws IncorrectTypeException   If the value is not a number.
     * @throws NumericOverflowException If the value does not fit a long.
     */
    public long getLong() throws IncorrectTypeException, NumericOverflowException
    {
        return getExact(Long.MIN_VALUE, Long.MAX_VALUE, "BIGINT");
    }

    /**
     * @return The value as an int.
     * @throws IncorrectTypeException   If the value is not a number.
     * @throws NumericOverflowException If the value does not fit an int.
     */
    public int getInt() throws IncorrectTypeException, NumericOverflowException
    {
        return (int) getExact(Integer.MIN_VALUE, Integer.MAX_VALUE, "INTEGER");
    }

    /**
     * @return The value as a short.
     * @throws IncorrectTypeException   If the value is not a number.
     * @throws NumericOverflowException If the value does not fit a short.
     */
    public short getShort() throws IncorrectTypeException, NumericOverflowException
    {
        return (short) getExact(Short.MIN_VALUE, Short.MAX_VALUE, "SMALLINT");
    }

    private long getExact(long in_min, long in_max, String in_typeName)
        throws IncorrectTypeException, NumericOverflowException
    {
        BigInteger value = getBigInteger();
        // Both bounds are inclusive, unlike the constructor's exclusive upper bound.
        if (0 > value.compareTo(BigInteger.valueOf(in_min)) || 0 < value.compareTo(BigInteger.valueOf(in_max)))
        {
            throw new NumericOverflowException(getString(), in_typeName);
        }
        // After the range check, longValue and the callers' narrowing casts lose no bits.
        return value.longValue();
    }

    /**
     * @return True for a Variant of the same type whose value is equal.
     */
    @Override
    public boolean equals(Object in_other)
    {
        if (!(in_other instanceof Variant))
        {
            return false;
        }
        Variant other = (Variant) in_other;
        // Both the type and the value class matter: INT32 42 is not INT64 42, and Integer 42 is
        // not Long 42.
        return m_type == other.m_type && Objects.equals(m_value, other.m_value);
    }

    @Override
    public int hashCode()
    {
        // The hash uses the same fields as equals, so equal Variants hash alike.
        return Objects.hash(m_type, m_value);
    }

    @Override
    public String toString()
    {
        // This is null for a NULL value.
        return getString();
    }
}
