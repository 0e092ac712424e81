package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;

/**
 * The sink of a REAL parameter: takes numbers, booleans (1 and 0) and the text of numbers, and hands the
 * nearest Float to {@link #doSet(Float)}; a finite number beyond Float.MAX_VALUE overflows.
 */
public abstract class FloatJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "REAL";

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected FloatJDBCDataSink(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
    }

    /**
     * Receives the converted value.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(Float in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        doSet(null);
    }

    @Override
    protected void setApproximateValue(double in_value) throws ErrorException
    {
        double value = in_value;
        // An infinity stays an infinity. Only a finite double beyond the float range overflows:
        // 1E39, for example, is clamped to Float.MAX_VALUE with its sign.
        if (Float.MAX_VALUE < Math.abs(value) && !Double.isInfinite(value))
        {
            onOverflow(in_value, TYPE_NAME);
            value = Math.copySign(Float.MAX_VALUE, value);
        }
        // NaN passes through. The cast rounds to the nearest float, so 0.1 gives 0.1f with no
        // diagnostic.
        doSet((float) value);
    }

    @Override
    protected void setExactValue(BigDecimal in_value) throws ErrorException
    {
        doSet((float) toDouble(in_value, Float.MAX_VALUE));
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        setExactValue(parseExact(in_value));
    }
}
