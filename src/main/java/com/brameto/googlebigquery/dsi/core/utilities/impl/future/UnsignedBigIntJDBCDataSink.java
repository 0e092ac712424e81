package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The sink of an UNSIGNED BIGINT parameter: takes numbers, booleans (1 and 0) and the text of numbers,
 * drops fractions towards zero, and hands a value up to Long.MAX_VALUE to {@link #doSet(Long)}, a larger
 * one to {@link #doSet(BigInteger)}.
 */
public abstract class UnsignedBigIntJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "UNSIGNED BIGINT";

    /**
     * 2^64 - 1 = 18446744073709551615, the largest unsigned 64-bit value. It does not fit a long,
     * so it is built from a BigInteger.
     */
    private static final BigDecimal MAX = new BigDecimal(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE));

    private static final BigDecimal LONG_MAX = BigDecimal.valueOf(Long.MAX_VALUE);

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected UnsignedBigIntJDBCDataSink(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
    }

    /**
     * Receives a converted value up to Long.MAX_VALUE.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(Long in_value) throws ErrorException;

    /**
     * Receives a converted value above Long.MAX_VALUE.
     *
     * @param in_value The value, at most 2^64 - 1.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(BigInteger in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        // The cast selects doSet(Long). A bare null would match both overloads and not compile.
        doSet((Long) null);
    }

    @Override
    protected void setExactValue(BigDecimal in_value) throws ErrorException
    {
        // The lower bound is zero, so no negative value reaches either doSet.
        BigDecimal value = toInteger(in_value, BigDecimal.ZERO, MAX);
        // Values up to Long.MAX_VALUE go to doSet(Long) and larger ones to doSet(BigInteger). For
        // example, 9223372036854775808 takes the BigInteger path.
        if (0 < value.compareTo(LONG_MAX))
        {
            doSet(value.toBigInteger());
        }
        else
        {
            doSet(value.longValue());
        }
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        setExactValue(parseExact(in_value));
    }
}
