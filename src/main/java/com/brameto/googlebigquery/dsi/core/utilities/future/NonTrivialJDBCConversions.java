package com.brameto.googlebigquery.dsi.core.utilities.future;

import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.conv.ConversionResult;
import com.brameto.googlebigquery.support.conv.ConversionResult.TypeConversionState;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions between the java.sql date and time classes, text, and the java.time classes.
 */
public final class NonTrivialJDBCConversions
{
    /** The most fractional second digits a LocalTime holds. */
    private static final int MAX_PRECISION = 9;

    /** hh:mm:ss with an optional fraction of a second. */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d*))?");

    private NonTrivialJDBCConversions()
    {
    }

    /**
     * @param in_date The date; not null.
     * @return The same calendar date (as java.sql.Date prints it).
     */
    public static LocalDate sqlDateToLocalDate(Date in_date)
    {
        return in_date.toLocalDate();
    }

    /**
     * @param in_timestamp The timestamp; not null.
     * @return The same wall-clock date and time (as java.sql.Timestamp prints it), with its nanoseconds.
     */
    public static LocalDateTime timestampToLocalDateTime(Timestamp in_timestamp)
    {
        return in_timestamp.toLocalDateTime();
    }

    /**
     * Parses a time of day written hh:mm:ss[.fraction] (the JDBC escape format; surrounding blanks are
     * ignored, the hour, minute and second may have one or two digits).
     *
     * @param in_text      The text; not null.
     * @param in_precision The most fractional second digits kept (0 to 9); the digits past it are dropped.
     * @param out_result   Receives FRAC_TRUNCATION_ROUNDED_DOWN when non-zero digits were dropped;
     *                     null when the caller does not want to know.
     * @return The time of day.
     * @throws ConversionFailed If the text is not a time of day, or a field is out of range.
     */
    public static LocalTime stringToLocalTime(String in_text, int in_precision, ConversionResult out_result)
        throws ConversionFailed
    {
        // The text is trimmed first, so blanks around it pass. matches() then requires all of the
        // rest to fit the pattern, so "12:00:00x" fails.
        Matcher matcher = TIME_PATTERN.matcher(in_text.trim());
        if (!matcher.matches())
        {
            throw new ConversionFailed(in_text, "TIME");
        }
        int hour = Integer.parseInt(matcher.group(1));
        int minute = Integer.parseInt(matcher.group(2));
        int second = Integer.parseInt(matcher.group(3));
        // The pattern only limits the digit counts, so "24:00:00" and "12:60:00" match and are
        // refused here. A leap second of 60 is refused too.
        if (23 < hour || 59 < minute || 59 < second)
        {
            throw new ConversionFailed(in_text, "TIME");
        }
        // A precision outside 0 to 9 is clamped, so -1 keeps no digits and 12 keeps nine.
        int precision = Math.max(0, Math.min(MAX_PRECISION, in_precision));
        String fraction = null == matcher.group(4) ? "" : matcher.group(4);
        if (fraction.length() > precision)
        {
            String dropped = fraction.substring(precision);
            fraction = fraction.substring(0, precision);
            // Dropping only zeros loses nothing, so "1.500" at precision 1 sets no state.
            if (null != out_result && !dropped.matches("0*"))
            {
                out_result.setState(TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN);
            }
        }
        // The kept digits are padded to nine to give nanoseconds: ".5" gives 500000000 and
        // ".000123" gives 123000. An empty fraction, as from "12:00:00." or from precision 0,
        // gives 0.
        int nanos = fraction.isEmpty()
            ? 0
            : Integer.parseInt((fraction + "000000000").substring(0, MAX_PRECISION));
        return LocalTime.of(hour, minute, second, nanos);
    }
}
