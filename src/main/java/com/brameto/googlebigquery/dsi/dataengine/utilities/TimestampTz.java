package com.brameto.googlebigquery.dsi.dataengine.utilities;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A timestamp together with the calendar (time zone) its wall-clock value is read in.
 */
public class TimestampTz extends Timestamp
{
    private static final long serialVersionUID = 1L;

    private final Calendar m_calendar;

    /**
     * @param in_millis    Milliseconds since the epoch.
     * @param in_nanos     The fractional seconds, in nanoseconds.
     * @param in_calendar  The calendar of the wall-clock value; null for the JVM's time zone.
     */
    public TimestampTz(long in_millis, int in_nanos, Calendar in_calendar)
    {
        // super sets the fractional seconds from the millisecond part, and setNanos then replaces
        // them. So 1500 ms with 250000000 ns is 1.25 s.
        super(in_millis);
        setNanos(in_nanos);
        m_calendar = in_calendar;
    }

    /**
     * @param in_timestamp The instant.
     * @param in_calendar  The calendar of the wall-clock value; null for the JVM's time zone.
     */
    public TimestampTz(Timestamp in_timestamp, Calendar in_calendar)
    {
        this(in_timestamp.getTime(), in_timestamp.getNanos(), in_calendar);
    }

    /**
     * @return A timestamp whose value in the JVM's time zone is the wall-clock value of this one
     *         in its calendar's time zone.
     */
    public Timestamp getAdjustedTimestamp()
    {
        long millis = getTime();
        if (null != m_calendar)
        {
            // Both offsets are taken at the stored instant. A UTC+2 calendar in a UTC JVM adds
            // 7,200,000 ms.
            millis += m_calendar.getTimeZone().getOffset(millis) - TimeZone.getDefault().getOffset(millis);
        }
        Timestamp adjusted = new Timestamp(millis);
        // new Timestamp keeps only milliseconds, so the nanos are copied back.
        adjusted.setNanos(getNanos());
        return adjusted;
    }

    /**
     * @return The wall-clock value in the calendar's time zone, as yyyy-mm-dd hh:mm:ss.fffffffff.
     */
    @Override
    public String toString()
    {
        return getAdjustedTimestamp().toString();
    }
}
