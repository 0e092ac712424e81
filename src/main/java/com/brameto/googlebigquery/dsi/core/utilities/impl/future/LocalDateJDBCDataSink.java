package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * The sink of a DATE parameter: takes dates, the date of timestamps (the time of day is dropped) and the
 * text yyyy-[m]m-[d]d, and hands the LocalDate to {@link #doSet(LocalDate)}.
 */
public abstract class LocalDateJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "DATE";

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected LocalDateJDBCDataSink(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
    }

    /**
     * Receives the converted value.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(LocalDate in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        // A null reaches doSet as NULL. It must not go through the other setters, which call
        // methods on their argument.
        doSet(null);
    }

    @Override
    protected void setDateValue(LocalDate in_value) throws ErrorException
    {
        doSet(in_value);
    }

    @Override
    protected void setTimestampValue(LocalDateTime in_value) throws ErrorException
    {
        // Only the date part is kept. For example, 23:59:59.9 on some day gives that day, not the
        // next. No rounding happens and no warning is raised.
        doSet(in_value.toLocalDate());
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        // The text format rules live in parseDate.
        doSet(parseDate(in_value));
    }
}
