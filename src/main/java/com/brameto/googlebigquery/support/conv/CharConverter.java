package com.brameto.googlebigquery.support.conv;

import com.brameto.googlebigquery.support.conv.ConversionResult.TypeConversionState;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Time;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts character data to other SQL types, recording in a {@link ConversionResult} how it went.
 */
public final class CharConverter
{
    /** hh:mm:ss with an optional fraction of a second. */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d*))?");

    private CharConverter()
    {
    }

    /**
     * Converts text to an exact number with at most the given scale, rounding half up.
     *
     * @param in_value     The text.
     * @param out_result   Receives INVALID_CHAR_VAL_FOR_CAST for text that is not a number (zero is
     *                     returned), NUMERIC_OUT_OF_RANGE when the integral digits exceed the precision,
     *                     or the direction of a fractional truncation.
     * @param in_precision The precision of the target type.
     * @param in_scale     The scale of the target type.
     * @return The number.
     */
    public static BigDecimal toExactNum(String in_value, ConversionResult out_result, int in_precision, short in_scale)
    {
        BigDecimal value;
        try
        {
            // A null text throws from trim inside the try and is reported as invalid as well;
            // exponent forms such as 1E+3 are accepted.
            value = new BigDecimal(in_value.trim());
        }
        catch (RuntimeException e)
        {
            out_result.setState(TypeConversionState.INVALID_CHAR_VAL_FOR_CAST);
            return BigDecimal.ZERO;
        }
        if (value.scale() > in_scale)
        {
            BigDecimal rounded = value.setScale(in_scale, RoundingMode.HALF_UP);
            // Absolute values are compared, so the direction is away from zero: -1.25 at scale 1
            // becomes -1.3 and counts as rounded up.
            out_result.setState(0 < rounded.abs().compareTo(value.abs())
                ? TypeConversionState.FRAC_TRUNCATION_ROUNDED_UP
                : TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN);
            value = rounded;
        }
        // The integral digits are precision minus scale: 12345.6 has 6 - 1 = 5, too many for
        // precision 5 and scale 2, which allow 3; 1E+3 has 1 - (-3) = 4. The value is still
        // returned.
        if (value.precision() - value.scale() > in_precision - in_scale)
        {
            // This replaces any truncation state set above, so out of range wins.
            out_result.setState(TypeConversionState.NUMERIC_OUT_OF_RANGE);
        }
        return value;
    }

    /**
     * Converts hh:mm:ss[.fraction] text to a time of day; fractional digits past the precision are dropped.
     *
     * @param in_value     The text.
     * @param out_result   Receives INVALID_CHAR_VAL_FOR_CAST for text that is not a time, DATETIME_OVERFLOW
     *                     for a field out of range (null is returned for both), or
     *                     FRAC_TRUNCATION_ROUNDED_DOWN when fractional digits were dropped.
     * @param in_precision The number of fractional second digits kept.
     * @param in_calendar  The calendar whose time zone the time is in; null for the JVM's time zone.
     * @return The time, to the millisecond.
     */
    public static Time toTime(String in_value, ConversionResult out_result, short in_precision, Calendar in_calendar)
    {
        // Each field takes one or two digits, so 9:5:3 matches and 123:00:00 does not.
        Matcher matcher = TIME_PATTERN.matcher(in_value.trim());
        if (!matcher.matches())
        {
            out_result.setState(TypeConversionState.INVALID_CHAR_VAL_FOR_CAST);
            return null;
        }
        int hour = Integer.parseInt(matcher.group(1));
        int minute = Integer.parseInt(matcher.group(2));
        int second = Integer.parseInt(matcher.group(3));
        // 24:00:00 and a 60th second are rejected.
        if (23 < hour || 59 < minute || 59 < second)
        {
            out_result.setState(TypeConversionState.DATETIME_OVERFLOW);
            return null;
        }
        String fraction = null == matcher.group(4) ? "" : matcher.group(4);
        // A precision of 0 drops every fractional digit.
        if (fraction.length() > in_precision)
        {
            fraction = fraction.substring(0, in_precision);
            out_result.setState(TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN);
        }
        // Padding to three digits gives milliseconds: .5 becomes 500 ms, .05 becomes 50 ms; digits
        // after the third never reach the result, with no state set.
        int millis = fraction.isEmpty() ? 0 : Integer.parseInt((fraction + "00").substring(0, 3));
        // Cloning keeps the caller's calendar unchanged.
        Calendar calendar = null == in_calendar ? Calendar.getInstance() : (Calendar) in_calendar.clone();
        // Clearing drops the current date and all other fields, so only the time set below counts,
        // on the epoch day in the calendar's time zone.
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return new Time(calendar.getTimeInMillis());
    }
}
