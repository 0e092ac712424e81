package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;

/**
 * The sink of an INTEGER parameter: takes numbers, booleans (1 and 0) and the text of numbers, drops
 * fractions towards zero, and hands the Integer to {@link #doSet(Integer)}.
 */
public abstract class SignedIntJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "INTEGER";

    /**
     * MIN and MAX are the range of an int, -2147483648 to 2147483647.
     */
    private static final BigDecimal MIN = BigDecimal.valueOf(Integer.MIN_VALUE);

    private static final BigDecimal MAX = BigDecimal.valueOf(Integer.MAX_VALUE);

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected SignedIntJDBCDataSink(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
    }

    /**
     * Receives the converted value.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(Integer in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        doSet(null);
    }

    @Override
    protected void setExactValue(BigDecimal in_value) throws ErrorException
    {
        // intValue() keeps only the low 32 bits without checking. The value must already lie
        // within MIN and MAX when it leaves toInteger.
        doSet(toInteger(in_value, MIN, MAX).intValue());
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        // Text is parsed to an exact number and then takes the same range and fraction path as
        // numbers.
        setExactValue(parseExact(in_value));
    }
}
