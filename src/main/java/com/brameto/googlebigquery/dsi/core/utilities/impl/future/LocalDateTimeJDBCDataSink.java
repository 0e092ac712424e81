package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * The sink of a TIMESTAMP parameter: takes timestamps, dates (at midnight), times (on the current date) and
 * the text yyyy-[m]m-[d]d [hh:mm:ss[.f...]], drops the fractional second digits past the precision of the
 * parameter, and hands the LocalDateTime to {@link #doSet(LocalDateTime)}.
 */
public abstract class LocalDateTimeJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "TIMESTAMP";

    /** The number of fractional second digits of the parameter. */
    private final int m_precision;

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_typeMetadata     The type of the parameter: its precision is its fractional second digits.
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected LocalDateTimeJDBCDataSink(
        IWarningListener in_warningListener,
        TypeMetadata in_typeMetadata,
        ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
        m_precision = in_typeMetadata.getPrecision();
    }

    /**
     * Receives the converted value.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(LocalDateTime in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        doSet(null);
    }

    @Override
    protected void setTimestampValue(LocalDateTime in_value) throws ErrorException
    {
        // For example, with precision 3, a nano of 123456789 keeps only its first three digits.
        doSet(in_value.withNano(truncateNanos(in_value, in_value.getNano(), m_precision)));
    }

    @Override
    protected void setDateValue(LocalDate in_value) throws ErrorException
    {
        // Midnight has no fraction, so no truncation is needed.
        doSet(in_value.atStartOfDay());
    }

    @Override
    protected void setTimeValue(LocalTime in_value) throws ErrorException
    {
        // LocalDate.now() reads the system clock in the default zone, so the same time gives
        // different results on different days.
        setTimestampValue(LocalDate.now().atTime(in_value));
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        LocalDateTime value;
        try
        {
            // Timestamp.valueOf takes yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
            // IllegalArgumentException on anything else, including a date alone. The trim lets
            // surrounding spaces pass.
            value = Timestamp.valueOf(in_value.trim()).toLocalDateTime();
        }
        catch (IllegalArgumentException e)
        {
            // Text Timestamp.valueOf rejects is read as a date alone, at midnight.
            value = parseDate(in_value).atStartOfDay();
        }
        // Going through setTimestampValue applies the same fractional truncation to parsed text.
        setTimestampValue(value);
    }
}
