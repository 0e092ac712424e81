package com.brameto.googlebigquery.support.conv;

/**
 * The outcome of a conversion: whether the value converted cleanly, and if not, how.
 */
public class ConversionResult
{
    /**
     * The ways a conversion can end.
     */
    public enum TypeConversionState
    {
        SUCCESS,
        INVALID_CHAR_VAL_FOR_CAST,
        DATETIME_OVERFLOW,
        NUMERIC_OUT_OF_RANGE,
        FRAC_TRUNCATION_ROUNDED_DOWN,
        FRAC_TRUNCATION_ROUNDED_UP
    }

    /**
     * Starts as SUCCESS; every setState replaces the earlier state, so the last one set is what
     * callers see.
     */
    private TypeConversionState m_state = TypeConversionState.SUCCESS;

    public TypeConversionState getState()
    {
        return m_state;
    }

    public void setState(TypeConversionState in_state)
    {
        m_state = in_state;
    }
}
