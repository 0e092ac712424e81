package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.Reader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.UUID;

/**
 * The sink of a character parameter: takes every kind of value but binary data, as text (numbers as they
 * print without exponent for exact and with Double.toString for approximate ones, booleans as 1 and 0,
 * dates yyyy-mm-dd, times hh:mm:ss[.f...], timestamps yyyy-mm-dd hh:mm:ss[.f...]), and hands it to
 * {@link #doSetString(String)}; character streams go to {@link #doSetReader(Reader)} unread.
 */
public abstract class StringJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "VARCHAR";

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected StringJDBCDataSink(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
    }

    /**
     * Receives the converted value.
     *
     * @param in_value The text; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSetString(String in_value) throws ErrorException;

    /**
     * Receives a character stream, to be read when the parameter is sent.
     *
     * @param in_value The reader; not null.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSetReader(Reader in_value) throws ErrorException;

    /**
     * @return hh:mm:ss, with the fraction of the second when it is not zero (without trailing zeros).
     */
    private static String format(LocalTime in_value)
    {
        // Each field is zero-padded to two digits; for example, 9:05:03 becomes 09:05:03.
        String text = String.format("%02d:%02d:%02d", in_value.getHour(), in_value.getMinute(), in_value.getSecond());
        if (0 == in_value.getNano())
        {
            return text;
        }
        // The nanos are padded to nine digits before the trailing zeros are cut, so leading zeros
        // survive. For example, 5000000 nanos gives 005000000 and then .005.
        return text + "." + String.format("%09d", in_value.getNano()).replaceAll("0+$", "");
    }

    @Override
    protected void setNullValue() throws ErrorException
    {
        doSetString(null);
    }

    @Override
    protected void setExactValue(BigDecimal in_value) throws ErrorException
    {
        // toPlainString never uses an exponent; for example, 1E+3 gives 1000.
        doSetString(in_value.toPlainString());
    }

    @Override
    protected void setApproximateValue(double in_value) throws ErrorException
    {
        // Double.toString may use an exponent and always shows a fraction; for example, 1e10 gives
        // 1.0E10 and 2 gives 2.0.
        doSetString(Double.toString(in_value));
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        doSetString(in_value);
    }

    @Override
    protected void setCharacterStreamValue(Reader in_value) throws ErrorException
    {
        doSetReader(in_value);
    }

    @Override
    protected void setDateValue(LocalDate in_value) throws ErrorException
    {
        // LocalDate.toString gives yyyy-mm-dd, with a sign and more digits for years past 9999.
        doSetString(in_value.toString());
    }

    @Override
    protected void setTimeValue(LocalTime in_value) throws ErrorException
    {
        doSetString(format(in_value));
    }

    @Override
    protected void setTimestampValue(LocalDateTime in_value) throws ErrorException
    {
        // A space, not the ISO T, separates the date from the time. The time uses the same trimmed
        // fraction as setTimeValue.
        doSetString(in_value.toLocalDate() + " " + format(in_value.toLocalTime()));
    }

    @Override
    protected void setGuidValue(UUID in_value) throws ErrorException
    {
        // UUID.toString gives 36 lowercase characters: hex digits grouped 8-4-4-4-12 with hyphens.
        doSetString(in_value.toString());
    }
}
