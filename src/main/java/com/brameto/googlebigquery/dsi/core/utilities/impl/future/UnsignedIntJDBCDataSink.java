package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;

/**
 * The sink of an UNSIGNED INTEGER parameter: takes numbers, booleans (1 and 0) and the text of numbers, drops
 * fractions towards zero, and hands the Long to {@link #doSet(Long)}.
 */
public abstract class UnsignedIntJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "UNSIGNED INTEGER";

    private static final BigDecimal MIN = BigDecimal.ZERO;

    /**
     * 0xFFFFFFFF = 4294967295. The L suffix keeps it a positive long; as an int literal it would
     * be -1.
     */
    private static final BigDecimal MAX = BigDecimal.valueOf(0xFFFFFFFFL);

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected UnsignedIntJDBCDataSink(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
    }

    /**
     * Receives the converted value.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(Long in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        doSet(null);
    }

    @Override
    protected void setExactValue(BigDecimal in_value) throws ErrorException
    {
        // A long is needed because values above 2147483647 do not fit an int. longValue() is exact
        // for anything within MIN and MAX.
        doSet(toInteger(in_value, MIN, MAX).longValue());
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        // Text is parsed to an exact number and then takes the same range and fraction path as
        // numbers.
        setExactValue(parseExact(in_value));
    }
}
