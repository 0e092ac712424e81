package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCArray;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSink;
import com.brameto.googlebigquery.dsi.dataengine.utilities.SqlTypeWrapper;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.future.UnsupportedException;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.UUID;

/**
 * The base of the sinks that convert what the JDBC setters give to the one type of an input parameter.
 * <p>
 * Every setter reduces its value to one kind (NULL, exact or approximate number, boolean, text, binary
 * data, date, time, timestamp, GUID, character or binary stream) and hands it to the set...Value method of
 * that kind. A typed sink overrides the methods of the kinds its type takes and hands the converted value
 * to its doSet; the kinds it does not take throw IncorrectTypeException. A value that does not fit the type
 * goes to {@link #onOverflow}, a value whose fraction is dropped to {@link #onFractionalTruncation}.
 * <p>
 * Stream lengths are not used: a stream is read to its end by whoever consumes it. ARRAY, REF, ROWID, XML
 * and DATALINK values throw UnsupportedException.
 */
public abstract class JDBCDataSink implements IJDBCDataSink
{
    /** The SQL type name of the parameter, for the messages. */
    private final String m_typeName;

    /**
     * @param in_typeName The SQL type name of the parameter, for the messages.
     */
    protected JDBCDataSink(String in_typeName)
    {
        // This name appears in every IncorrectTypeException, ConversionFailed and
        // UnsupportedException message of the sink.
        m_typeName = in_typeName;
    }

    // ---------------------------------------------------------------- the kinds of values

    /**
     * Sets NULL.
     *
     * @throws ErrorException If the value cannot be set.
     */
    protected abstract void setNullValue() throws ErrorException;

    /**
     * Sets an exact number; not taken unless overridden.
     *
     * @param in_value The number; not null.
     * @throws ErrorException If the number cannot be converted.
     */
    protected void setExactValue(BigDecimal in_value) throws ErrorException
    {
        // The base takes no kind of value except NULL. Each kind a typed sink does not override
        // ends here or in a sibling method, with an IncorrectTypeException naming that kind.
        throw new IncorrectTypeException("NUMERIC", m_typeName);
    }

    /**
     * Sets an approximate number; by default as the exact number it prints as (NaN and the infinities
     * have none).
     *
     * @param in_value The number.
     * @throws ErrorException If the number cannot be converted.
     */
    protected void setApproximateValue(double in_value) throws ErrorException
    {
        // NaN and the infinities have no BigDecimal, so they fail here unless a subclass overrides
        // this method.
        if (Double.isNaN(in_value) || Double.isInfinite(in_value))
        {
            throw new ConversionFailed(Double.toString(in_value), m_typeName);
        }
        // Going through Double.toString keeps the short decimal form: 0.1 stays 0.1, where new
        // BigDecimal(0.1) would give 0.1000000000000000055511151231257827021181583404541015625.
        setExactValue(new BigDecimal(Double.toString(in_value)));
    }

    /**
     * Sets a boolean; by default as the number 1 or 0.
     *
     * @param in_value The boolean.
     * @throws ErrorException If the value cannot be converted.
     */
    protected void setBooleanValue(boolean in_value) throws ErrorException
    {
        // Unless this is overridden, a boolean takes the exact-number path as 1 or 0, so any sink
        // that takes numbers also takes booleans.
        setExactValue(in_value ? BigDecimal.ONE : BigDecimal.ZERO);
    }

    /**
     * Sets text; not taken unless overridden.
     *
     * @param in_value The text; not null.
     * @throws ErrorException If the text cannot be converted.
     */
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        throw new IncorrectTypeException("VARCHAR", m_typeName);
    }

    /**
     * Sets text read from a stream; not taken unless overridden.
     *
     * @param in_value The reader; not null.
     * @throws ErrorException If the text cannot be converted.
     */
    protected void setCharacterStreamValue(Reader in_value) throws ErrorException
    {
        throw new IncorrectTypeException("LONGVARCHAR", m_typeName);
    }

    /**
     * Sets binary data; not taken unless overridden.
     *
     * @param in_value The bytes; not null.
     * @throws ErrorException If the data cannot be converted.
     */
    protected void setBinaryValue(byte[] in_value) throws ErrorException
    {
        throw new IncorrectTypeException("VARBINARY", m_typeName);
    }

    /**
     * Sets binary data read from a stream; not taken unless overridden.
     *
     * @param in_value The stream; not null.
     * @throws ErrorException If the data cannot be converted.
     */
    protected void setBinaryStreamValue(InputStream in_value) throws ErrorException
    {
        throw new IncorrectTypeException("LONGVARBINARY", m_typeName);
    }

    /**
     * Sets a date; not taken unless overridden.
     *
     * @param in_value The date; not null.
     * @throws ErrorException If the date cannot be converted.
     */
    protected void setDateValue(LocalDate in_value) throws ErrorException
    {
        throw new IncorrectTypeException("DATE", m_typeName);
    }

    /**
     * Sets a time of day; not taken unless overridden.
     *
     * @param in_value The time; not null.
     * @throws ErrorException If the time cannot be converted.
     */
    protected void setTimeValue(LocalTime in_value) throws ErrorException
    {
        throw new IncorrectTypeException("TIME", m_typeName);
    }

    /**
     * Sets a date and time of day; not taken unless overridden.
     *
     * @param in_value The timestamp; not null.
     * @throws ErrorException If the timestamp cannot be converted.
     */
    protected void setTimestampValue(LocalDateTime in_value) throws ErrorException
    {
        throw new IncorrectTypeException("TIMESTAMP", m_typeName);
    }

    /**
     * Sets a GUID; not taken unless overridden.
     *
     * @param in_value The GUID; not null.
     * @throws ErrorException If the GUID cannot be converted.
     */
    protected void setGuidValue(UUID in_value) throws ErrorException
    {
        throw new IncorrectTypeException("GUID", m_typeName);
    }

    // ---------------------------------------------------------------- diagnostics and shared conversions

    /**
     * Called when a number does not fit the type; if it returns, the nearest value of the type is set.
     *
     * @param in_value      The value given.
     * @param in_targetType The SQL type name of the parameter.
     * @throws ConversionFailed If the overflow is an error.
     */
    protected abstract void onOverflow(Object in_value, String in_targetType) throws ConversionFailed;

    /**
     * Called when fractional digits (of a number or of the seconds) are dropped; if it returns, the value
     * without them is set.
     *
     * @param in_value      The value given.
     * @param in_scale      The number of fractional digits kept.
     * @param in_targetType The SQL type name of the parameter.
     * @throws ConversionFailed If the truncation is an error.
     */
    protected abstract void onFractionalTruncation(Object in_value, int in_scale, String in_targetType)
        throws ConversionFailed;

    /**
     * @param in_value The text of a number, with blanks around it or not.
     * @return The number.
     * @throws ConversionFailed If the text is not a number.
     */
    protected final BigDecimal parseExact(String in_value) throws ConversionFailed
    {
        try
        {
            // Trimming lets " 12.5 " parse. Exponents such as 1E3 and a leading + are accepted;
            // grouping commas are not.
            return new BigDecimal(in_value.trim());
        }
        catch (NumberFormatException e)
        {
            // The message shows the text as given, untrimmed.
            throw new ConversionFailed(in_value, m_typeName);
        }
    }

    /**
     * @param in_value The text of a date, yyyy-[m]m-[d]d, with blanks around it or not.
     * @return The date.
     * @throws ConversionFailed If the text is not a date.
     */
    protected final LocalDate parseDate(String in_value) throws ConversionFailed
    {
        try
        {
            // Date.valueOf throws IllegalArgumentException for text not of the form
            // yyyy-[m]m-[d]d, and that becomes ConversionFailed here.
            return NonTrivialJDBCConversions.sqlDateToLocalDate(Date.valueOf(in_value.trim()));
        }
        catch (IllegalArgumentException e)
        {
            throw new ConversionFailed(in_value, m_typeName);
        }
    }

    /**
     * Drops the fraction of a number (towards zero) and fits it into a range of integers.
     *
     * @param in_value The number.
     * @param in_min   The smallest integer of the type.
     * @param in_max   The largest integer of the type.
     * @return The integer, in the range.
     * @throws ConversionFailed If the number overflows or loses its fraction, and the diagnostics make
     *                          that an error.
     */
    protected final BigDecimal toInteger(BigDecimal in_value, BigDecimal in_min, BigDecimal in_max)
        throws ConversionFailed
    {
        // RoundingMode.DOWN drops the fraction towards zero: 2.9 gives 2 and -2.9 gives -2.
        BigDecimal value = in_value.setScale(0, RoundingMode.DOWN);
        // The range is tested after the fraction is dropped, so 255.9 still fits a maximum of 255
        // and gets only a truncation diagnostic.
        if (0 > value.compareTo(in_min) || 0 < value.compareTo(in_max))
        {
            // The diagnostic shows the original number. If onOverflow returns, the nearer bound is
            // set and no truncation is reported.
            onOverflow(in_value, m_typeName);
            return 0 > value.compareTo(in_min) ? in_min : in_max;
        }
        // compareTo ignores scale, so 3.00 counts as equal to 3 and no truncation is reported;
        // equals would report one.
        if (0 != value.compareTo(in_value))
        {
            onFractionalTruncation(in_value, 0, m_typeName);
        }
        return value;
    }

    /**
     * @param in_value The number.
     * @param in_max   The largest magnitude of the type.
     * @return The nearest double, no larger in magnitude than the maximum.
     * @throws ConversionFailed If the number overflows and the diagnostics make that an error.
     */
    protected final double toDouble(BigDecimal in_value, double in_max) throws ConversionFailed
    {
        // doubleValue rounds to the nearest double and gives an infinity beyond the double range;
        // an infinity always exceeds in_max.
        double value = in_value.doubleValue();
        if (in_max < Math.abs(value))
        {
            onOverflow(in_value, m_typeName);
            // The sign is kept: -1E400 is set as -in_max if onOverflow returns.
            value = Math.copySign(in_max, value);
        }
        return value;
    }

    /**
     * Drops the fractional second digits past the precision.
     *
     * @param in_value     The value given, for the diagnostics.
     * @param in_nanos     The nanoseconds of the value.
     * @param in_precision The number of fractional second digits kept (0 to 9).
     * @return The nanoseconds kept.
     * @throws ConversionFailed If digits are dropped and the diagnostics make that an error.
     */
    protected final int truncateNanos(Object in_value, int in_nanos, int in_precision) throws ConversionFailed
    {
        int unit = 1;
        // unit is 10 to the power of the number of dropped digits: precision 3 gives 1000000, and
        // a precision of 9 or more gives 1, which drops nothing.
        for (int i = in_precision; i < 9; ++i)
        {
            unit *= 10;
        }
        // Subtracting the remainder truncates: 123456789 at precision 3 becomes 123000000.
        int nanos = in_nanos - in_nanos % unit;
        if (nanos != in_nanos)
        {
            onFractionalTruncation(in_value, in_precision, m_typeName);
        }
        return nanos;
    }

    /**
     * @return The wall-clock date and time (to the millisecond) of the instant in the calendar's time zone.
     */
    private static LocalDateTime toWallClock(java.util.Date in_value, Calendar in_calendar)
    {
        // The calendar is cloned so that setTime leaves the caller's calendar unchanged.
        Calendar calendar = (Calendar) in_calendar.clone();
        calendar.setTime(in_value);
        // Calendar months count from 0, so one is added to get a LocalDateTime month.
        return LocalDateTime.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND) * 1000000);
    }

    /**
     * Sets NULL, or throws for a value of a type none of the typed sinks takes.
     */
    private void setUnsupported(Object in_value, String in_valueType) throws ErrorException, SQLException
    {
        // NULL is accepted even for these types, so setArray(null) and the other setters like it
        // set NULL.
        if (null != in_value)
        {
            throw new UnsupportedException(in_valueType + " values cannot be set as " + m_typeName + ".");
        }
        setNullValue();
    }

    // ---------------------------------------------------------------- ISqlDataSink

    /**
     * Sets a value by its class: the Java classes of numbers, text, booleans, binary data, the java.sql and
     * java.time dates and times, UUID, InputStream (binary data) and Reader (text).
     */
    @Override
    public void set(Object in_value) throws ErrorException
    {
        if (null == in_value)
        {
            // A null of any declared class sets NULL before any class is tested.
            setNullValue();
        }
        else if (in_value instanceof String)
        {
            setCharacterValue((String) in_value);
        }
        else if (in_value instanceof BigDecimal)
        {
            setExactValue((BigDecimal) in_value);
        }
        else if (in_value instanceof BigInteger)
        {
            // A BigInteger becomes a BigDecimal of scale 0, with no rounding.
            setExactValue(new BigDecimal((BigInteger) in_value));
        }
        else if (in_value instanceof Long || in_value instanceof Integer || in_value instanceof Short
            || in_value instanceof Byte)
        {
            // The whole-number wrappers widen to long without loss and take the exact-number path.
            setExactValue(BigDecimal.valueOf(((Number) in_value).longValue()));
        }
        else if (in_value instanceof Float)
        {
            // A Float takes the setFloat path, so it is set as the double it prints as.
            setFloat((Float) in_value);
        }
        else if (in_value instanceof Double)
        {
            setApproximateValue((Double) in_value);
        }
        else if (in_value instanceof Boolean)
        {
            setBooleanValue((Boolean) in_value);
        }
        else if (in_value instanceof byte[])
        {
            setBinaryValue((byte[]) in_value);
        }
        else if (in_value instanceof Date)
        {
            // java.sql.Date, Time and Timestamp each extend java.util.Date directly, so none of
            // these three branches catches another's values.
            setDateValue(NonTrivialJDBCConversions.sqlDateToLocalDate((Date) in_value));
        }
        else if (in_value instanceof Time)
        {
            // A Time is read in the JVM's default time zone and only to the millisecond.
            setTimeValue(toWallClock((Time) in_value, Calendar.getInstance()).toLocalTime());
        }
        else if (in_value instanceof Timestamp)
        {
            // A Timestamp keeps its nanoseconds and is read as it prints, in the default time
            // zone.
            setTimestampValue(NonTrivialJDBCConversions.timestampToLocalDateTime((Timestamp) in_value));
        }
        else if (in_value instanceof LocalDate)
        {
            setDateValue((LocalDate) in_value);
        }
        else if (in_value instanceof LocalTime)
        {
            setTimeValue((LocalTime) in_value);
        }
        else if (in_value instanceof LocalDateTime)
        {
            setTimestampValue((LocalDateTime) in_value);
        }
        else if (in_value instanceof UUID)
        {
            setGuidValue((UUID) in_value);
        }
        else if (in_value instanceof InputStream)
        {
            // An InputStream counts as binary data and a Reader as text. Both are passed on
            // unread.
            setBinaryStreamValue((InputStream) in_value);
        }
        else if (in_value instanceof Reader)
        {
            setCharacterStreamValue((Reader) in_value);
        }
        else
        {
            // Any other class, Character and AtomicInteger included, is refused, and the message
            // names the class.
            throw new IncorrectTypeException(in_value.getClass().getName(), m_typeName);
        }
    }

    /**
     * A JDBC sink takes no default value.
     */
    @Override
    public void setDefault() throws ErrorException
    {
        // No sink takes a default value, so this always throws.
        throw new GeneralException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    @Override
    public void setReader(Reader in_reader) throws ErrorException
    {
        set(in_reader);
    }

    @Override
    public void setInputStream(InputStream in_stream) throws ErrorException
    {
        set(in_stream);
    }

    // ---------------------------------------------------------------- IJDBCDataSink

    @Override
    public void setNull(int in_sqlType) throws ErrorException
    {
        // The SQL type given is not used; NULL is set the same way whatever the type.
        setNullValue();
    }

    @Override
    public void setNull(int in_sqlType, String in_typeName) throws ErrorException
    {
        setNullValue();
    }

    @Override
    public void setBoolean(boolean in_value) throws ErrorException
    {
        setBooleanValue(in_value);
    }

    @Override
    public void setByte(byte in_value) throws ErrorException
    {
        // Each whole number widens to a BigDecimal without loss.
        setExactValue(BigDecimal.valueOf(in_value));
    }

    @Override
    public void setShort(short in_value) throws ErrorException
    {
        setExactValue(BigDecimal.valueOf(in_value));
    }

    @Override
    public void setInt(int in_value) throws ErrorException
    {
        setExactValue(BigDecimal.valueOf(in_value));
    }

    @Override
    public void setLong(long in_value) throws ErrorException
    {
        setExactValue(BigDecimal.valueOf(in_value));
    }

    /**
     * Sets the float as the double it prints as (0.1f as 0.1).
     */
    @Override
    public void setFloat(float in_value) throws ErrorException
    {
        // Float.toString gives the shortest decimal that reads back as the same float, so 0.1f
        // goes on as 0.1 rather than 0.10000000149011612.
        setApproximateValue(Double.parseDouble(Float.toString(in_value)));
    }

    @Override
    public void setDouble(double in_value) throws ErrorException
    {
        // The double goes on as it is; the base then converts it through Double.toString.
        setApproximateValue(in_value);
    }

    @Override
    public void setBigDecimal(BigDecimal in_value) throws ErrorException
    {
        set(in_value);
    }

    @Override
    public void setString(String in_value) throws ErrorException
    {
        set(in_value);
    }

    @Override
    public void setNString(String in_value) throws ErrorException
    {
        set(in_value);
    }

    @Override
    public void setBytes(byte[] in_value) throws ErrorException
    {
        set(in_value);
    }

    @Override
    public void setDate(Date in_value) throws ErrorException
    {
        set(in_value);
    }

    /**
     * With no calendar, set reads the date in the default time zone. With a calendar, the instant
     * is read as a wall-clock date in the calendar's zone.
     */
    @Override
    public void setDate(Date in_value, Calendar in_calendar) throws ErrorException
    {
        set(null == in_value || null == in_calendar ? in_value : toWallClock(in_value, in_calendar).toLocalDate());
    }

    @Override
    public void setTime(Time in_value) throws ErrorException
    {
        set(in_value);
    }

    /**
     * With a calendar, the instant is read as a wall-clock time in the calendar's zone, to the
     * millisecond.
     */
    @Override
    public void setTime(Time in_value, Calendar in_calendar) throws ErrorException
    {
        set(null == in_value || null == in_calendar ? in_value : toWallClock(in_value, in_calendar).toLocalTime());
    }

    @Override
    public void setTimestamp(Timestamp in_value) throws ErrorException
    {
        set(in_value);
    }

    /**
     * The calendar gives the wall clock only to the millisecond, so withNano puts back the
     * timestamp's full nanoseconds: .123456789 rather than .123.
     */
    @Override
    public void setTimestamp(Timestamp in_value, Calendar in_calendar) throws ErrorException
    {
        set(null == in_value || null == in_calendar
            ? in_value
            : toWallClock(in_value, in_calendar).withNano(in_value.getNanos()));
    }

    /**
     * Sets a value by its class, as {@link #set} does, and the text or data of a CLOB or BLOB.
     */
    @Override
    public void setObject(Object in_value) throws ErrorException, SQLException
    {
        // Blob and Clob are tested here because set would refuse them by class. An NClob is a
        // Clob, so it takes the character path.
        if (in_value instanceof Blob)
        {
            // Only the BLOB's stream is handed on, and it is read later by whoever consumes it.
            setBinaryStreamValue(((Blob) in_value).getBinaryStream());
        }
        else if (in_value instanceof Clob)
        {
            setCharacterStreamValue(((Clob) in_value).getCharacterStream());
        }
        else
        {
            set(in_value);
        }
    }

    /**
     * The value is converted straight to the type of the parameter; the type given is not used.
     */
    @Override
    public void setObject(Object in_value, int in_targetSqlType) throws ErrorException, SQLException
    {
        // The target type is not used, so setObject("5", Types.VARCHAR) on a DECIMAL sink sets the
        // number 5.
        setObject(in_value);
    }

    /**
     * A BigDecimal given as DECIMAL or NUMERIC is first rounded (half up) to the scale given; otherwise the
     * value is converted straight to the type of the parameter.
     */
    @Override
    public void setObject(Object in_value, int in_targetSqlType, int in_scaleOrLength)
        throws ErrorException, SQLException
    {
        // Only a BigDecimal given as DECIMAL or NUMERIC is rounded here. With scale 2, 1.235
        // becomes 1.24, and the sink's own conversion follows.
        if (in_value instanceof BigDecimal && (Types.DECIMAL == in_targetSqlType || Types.NUMERIC == in_targetSqlType))
        {
            setExactValue(((BigDecimal) in_value).setScale(in_scaleOrLength, RoundingMode.HALF_UP));
        }
        else
        {
            setObject(in_value);
        }
    }

    @Override
    public void setObject(Object in_value, SqlTypeWrapper in_targetSqlType) throws ErrorException, SQLException
    {
        setObject(in_value);
    }

    @Override
    public void setObject(Object in_value, SqlTypeWrapper in_targetSqlType, int in_scaleOrLength)
        throws ErrorException, SQLException
    {
        // A type with no vendor number becomes Types.OTHER and so takes the plain setObject path.
        Integer vendorType = in_targetSqlType.getWrapped().getVendorTypeNumber();
        int type = null == vendorType ? Types.OTHER : vendorType;
        setObject(in_value, type, in_scaleOrLength);
    }

    /**
     * The bytes are decoded as US-ASCII and set as text; a byte above 127 becomes the replacement
     * character.
     */
    @Override
    public void setAsciiStream(InputStream in_stream) throws ErrorException
    {
        set(null == in_stream ? null : new InputStreamReader(in_stream, StandardCharsets.US_ASCII));
    }

    @Override
    public void setAsciiStream(InputStream in_stream, int in_length) throws ErrorException
    {
        // The length is not used, and the stream is read to its end.
        setAsciiStream(in_stream);
    }

    @Override
    public void setAsciiStream(InputStream in_stream, long in_length) throws ErrorException
    {
        setAsciiStream(in_stream);
    }

    /**
     * The bytes are decoded as UTF-8 and set as text; the length is not used.
     */
    @Override
    public void setUnicodeStream(InputStream in_stream, int in_length) throws ErrorException
    {
        set(null == in_stream ? null : new InputStreamReader(in_stream, StandardCharsets.UTF_8));
    }

    @Override
    public void setBinaryStream(InputStream in_stream) throws ErrorException
    {
        set(in_stream);
    }

    /**
     * The length is not used, and the stream is passed on unread.
     */
    @Override
    public void setBinaryStream(InputStream in_stream, int in_length) throws ErrorException
    {
        set(in_stream);
    }

    @Override
    public void setBinaryStream(InputStream in_stream, long in_length) throws ErrorException
    {
        set(in_stream);
    }

    @Override
    public void setCharacterStream(Reader in_reader) throws ErrorException
    {
        set(in_reader);
    }

    @Override
    public void setCharacterStream(Reader in_reader, int in_length) throws ErrorException
    {
        set(in_reader);
    }

    @Override
    public void setCharacterStream(Reader in_reader, long in_length) throws ErrorException
    {
        set(in_reader);
    }

    @Override
    public void setNCharacterStream(Reader in_reader) throws ErrorException
    {
        set(in_reader);
    }

    @Override
    public void setNCharacterStream(Reader in_reader, long in_length) throws ErrorException
    {
        set(in_reader);
    }

    @Override
    public void setBlob(Blob in_value) throws ErrorException, SQLException
    {
        // setObject passes on the Blob's binary stream; a null Blob reaches set and sets NULL.
        setObject(in_value);
    }

    @Override
    public void setBlob(InputStream in_stream) throws ErrorException
    {
        set(in_stream);
    }

    @Override
    public void setBlob(InputStream in_stream, long in_length) throws ErrorException
    {
        set(in_stream);
    }

    @Override
    public void setClob(Clob in_value) throws ErrorException, SQLException
    {
        // setObject passes on the Clob's character stream; a null Clob reaches set and sets NULL.
        setObject(in_value);
    }

    @Override
    public void setClob(Reader in_reader) throws ErrorException
    {
        set(in_reader);
    }

    @Override
    public void setClob(Reader in_reader, long in_length) throws ErrorException
    {
        set(in_reader);
    }

    @Override
    public void setNClob(NClob in_value) throws ErrorException, SQLException
    {
        // An NClob is a Clob, so setObject passes on its character stream.
        setObject(in_value);
    }

    @Override
    public void setNClob(Reader in_reader) throws ErrorException
    {
        set(in_reader);
    }

    @Override
    public void setNClob(Reader in_reader, long in_length) throws ErrorException
    {
        set(in_reader);
    }

    @Override
    public void setArray(IJDBCArray in_value) throws ErrorException, SQLException
    {
        // A null array sets NULL, and any other array value throws UnsupportedException.
        setUnsupported(in_value, "ARRAY");
    }

    @Override
    public void setRef(Ref in_value) throws ErrorException, SQLException
    {
        setUnsupported(in_value, "REF");
    }

    @Override
    public void setRowId(RowId in_value) throws ErrorException, SQLException
    {
        setUnsupported(in_value, "ROWID");
    }

    @Override
    public void setSQLXML(SQLXML in_value) throws ErrorException, SQLException
    {
        setUnsupported(in_value, "SQLXML");
    }

    @Override
    public void setURL(URL in_value) throws ErrorException, SQLException
    {
        // A URL is refused under DATALINK, the JDBC type for URLs.
        setUnsupported(in_value, "DATALINK");
    }
}
