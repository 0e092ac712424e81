package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.conv.CharConverter;
import com.brameto.googlebigquery.support.conv.ConversionResult;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;

/**
 * The sink of a DECIMAL or NUMERIC parameter: takes numbers, booleans (1 and 0) and the text of numbers,
 * rounds them (half up) to the scale of the parameter, and hands the BigDecimal to
 * {@link #doSet(BigDecimal)}. More integral digits than the precision leaves room for overflow.
 */
public abstract class DecimalJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "DECIMAL";

    /** The precision of the parameter. */
    private final short m_precision;

    /** The scale of the parameter. */
    private final short m_scale;

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_typeMetadata     The type of the parameter: its precision and scale.
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected DecimalJDBCDataSink(
        IWarningListener in_warningListener,
        TypeMetadata in_typeMetadata,
        ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
        // Precision and scale are read once, when the sink is created; the sink never reads the
        // metadata again.
        m_precision = in_typeMetadata.getPrecision();
        m_scale = in_typeMetadata.getScale();
    }

    /**
     * Receives the converted value.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(BigDecimal in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        doSet(null);
    }

    @Override
    protected void setExactValue(BigDecimal in_value) throws ErrorException
    {
        // Numbers go through their plain text (1E+3 as "1000"), so numbers and text share one path
        // for rounding and range checks.
        setCharacterValue(in_value.toPlainString());
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        ConversionResult result = new ConversionResult();
        // result's state picks the diagnostic below. Every state except invalid text still ends
        // with the converted value being set.
        BigDecimal value = CharConverter.toExactNum(in_value, result, m_precision, m_scale);
        switch (result.getState())
        {
            // Text that is not a number is always an error, whatever the diagnostics allow.
            case INVALID_CHAR_VAL_FOR_CAST:
                throw new ConversionFailed(in_value, TYPE_NAME);
            case NUMERIC_OUT_OF_RANGE:
                // If onOverflow returns, the value toExactNum gave is set.
                onOverflow(in_value, TYPE_NAME);
                break;
            // Rounding up and rounding down both count as dropping fractional digits: 1.235 at
            // scale 2 becomes 1.24.
            case FRAC_TRUNCATION_ROUNDED_DOWN:
            case FRAC_TRUNCATION_ROUNDED_UP:
                onFractionalTruncation(in_value, m_scale, TYPE_NAME);
                break;
            default:
                break;
        }
        doSet(value);
    }
}
