package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;

/**
 * The sink of a BIT or BOOLEAN parameter: takes booleans, the numbers 0 and 1 (a fraction is dropped
 * towards zero, other numbers overflow), and the text "true", "false" or of a number; hands the Boolean to
 * {@link #doSet(Boolean)}.
 */
public abstract class BitBooleanJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "BIT";

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected BitBooleanJDBCDataSink(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
    }

    /**
     * Receives the converted value.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(Boolean in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        doSet(null);
    }

    @Override
    protected void setBooleanValue(boolean in_value) throws ErrorException
    {
        doSet(in_value);
    }

    @Override
    protected void setExactValue(BigDecimal in_value) throws ErrorException
    {
        // toInteger first drops the fraction towards zero, so 0.7 gives false and 1.9 gives true,
        // each with a truncation diagnostic. 2 and -1 overflow and, if that is allowed, are set as
        // 1 and 0.
        doSet(0 != toInteger(in_value, BigDecimal.ZERO, BigDecimal.ONE).signum());
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        // Blanks around the word are ignored and case does not matter, so " TRUE " gives true.
        String text = in_value.trim();
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))
        {
            // Boolean.valueOf also ignores case, so it agrees with the test above.
            doSet(Boolean.valueOf(text));
        }
        else
        {
            // The untrimmed text is passed because parseExact trims it itself. A word such as
            // "yes" fails there as not a number.
            setExactValue(parseExact(in_value));
        }
    }
}
