package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.conv.ConversionResult;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * The sink of a TIME parameter: takes times, the time of day of timestamps (the date is dropped) and the
 * text hh:mm:ss[.f...], drops the fractional second digits past the precision of the parameter, and hands
 * the LocalTime to {@link #doSet(LocalTime)}.
 */
public abstract class LocalTimeJDBCDataSink extends JDBCDataSink
{
    /**
     * This one name goes to the superclass and to the truncation diagnostic, so both report the
     * parameter as TIME.
     */
    private static final String TYPE_NAME = "TIME";

    /** The number of fractional second digits of the parameter. */
    private final int m_precision;

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_typeMetadata     The type of the parameter: its precision is its fractional second digits.
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected LocalTimeJDBCDataSink(
        IWarningListener in_warningListener,
        TypeMetadata in_typeMetadata,
        ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
        // The precision is read once, so every value set on this sink is cut to the same number of
        // fractional second digits.
        m_precision = in_typeMetadata.getPrecision();
    }

    /**
     * Receives the converted value.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(LocalTime in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        doSet(null);
    }

    @Override
    protected void setTimeValue(LocalTime in_value) throws ErrorException
    {
        // Only the nanosecond field is replaced. The hour, minute and second pass through
        // unchanged.
        doSet(in_value.withNano(truncateNanos(in_value, in_value.getNano(), m_precision)));
    }

    @Override
    protected void setTimestampValue(LocalDateTime in_value) throws ErrorException
    {
        // The date is dropped first, so a timestamp takes the same precision path as a time.
        setTimeValue(in_value.toLocalTime());
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        ConversionResult result = new ConversionResult();
        LocalTime value = NonTrivialJDBCConversions.stringToLocalTime(in_value, m_precision, result);
        // Any state other than SUCCESS is reported as a fractional truncation. The parsed value is
        // still set afterwards.
        if (ConversionResult.TypeConversionState.SUCCESS != result.getState())
        {
            onFractionalTruncation(in_value, m_precision, TYPE_NAME);
        }
        doSet(value);
    }
}
