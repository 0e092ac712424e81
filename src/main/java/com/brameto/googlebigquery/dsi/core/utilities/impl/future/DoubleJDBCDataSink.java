package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;

/**
 * The sink of a DOUBLE or FLOAT parameter: takes numbers, booleans (1 and 0) and the text of numbers, and
 * hands the nearest Double to {@link #doSet(Double)}.
 */
public abstract class DoubleJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "DOUBLE";

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected DoubleJDBCDataSink(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
    }

    /**
     * Receives the converted value.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(Double in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        doSet(null);
    }

    @Override
    protected void setApproximateValue(double in_value) throws ErrorException
    {
        // A double is passed on unchanged, NaN and the infinities included, so the base's refusal
        // of those does not apply to this sink.
        doSet(in_value);
    }

    @Override
    protected void setExactValue(BigDecimal in_value) throws ErrorException
    {
        // Only a number beyond the double range overflows. doubleValue gives an infinity there, so
        // 1E400 is reported and, if that is allowed, set as Double.MAX_VALUE.
        doSet(toDouble(in_value, Double.MAX_VALUE));
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        setExactValue(parseExact(in_value));
    }
}
