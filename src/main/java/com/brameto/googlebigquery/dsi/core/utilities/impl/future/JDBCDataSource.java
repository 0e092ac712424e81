package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IArray;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSource;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCExecution.OutputParameterRegistration;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCExecution.RegistrationResult;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.dsi.exceptions.future.UnsupportedException;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base of the JDBC data sources of one SQL type. A subclass gives the value of the current row in
 * the Java class of its type ({@link #getValue()}, built on its one typed getter); this class converts
 * that value to every other JDBC getter as java.sql.ResultSet does: numbers are truncated toward zero
 * (telling {@link #onFractionalTruncation}), a number that does not fit the target calls
 * {@link #onOverflow} and then fails (SQLSTATE 22003), text is parsed, dates and times follow the JDBC
 * escape formats, and a value that cannot be converted throws ConversionFailed. The getters of LOB, REF,
 * ARRAY, URL, ROWID and XML values throw UnsupportedException.
 */
public abstract class JDBCDataSource implements IJDBCDataSource
{
    /** The type names of the targets of the conversions, as the errors name them. */
    protected static final String TINYINT = "TINYINT";
    protected static final String SMALLINT = "SMALLINT";
    protected static final String INTEGER = "INTEGER";
    protected static final String BIGINT = "BIGINT";
    protected static final String REAL = "REAL";
    protected static final String DOUBLE = "DOUBLE";
    protected static final String DECIMAL = "DECIMAL";
    protected static final String BOOLEAN = "BOOLEAN";
    protected static final String VARCHAR = "VARCHAR";
    protected static final String VARBINARY = "VARBINARY";
    protected static final String DATE = "DATE";
    protected static final String TIME = "TIME";
    protected static final String TIMESTAMP = "TIMESTAMP";
    protected static final String GUID = "GUID";

    /** The most fractional second digits of a time. */
    private static final int NANOSECOND_DIGITS = 9;

    /** The most integral digits a number read as an integer may have before it is surely out of range. */
    private static final int MAX_INTEGRAL_DIGITS = 20;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /** A date in the JDBC escape format, yyyy-[m]m-[d]d. */
    private static final String DATE_REGEX = "(\\d{4})-(\\d{1,2})-(\\d{1,2})";

    private static final Pattern DATE_PATTERN = Pattern.compile(DATE_REGEX);

    /**
     * A timestamp in the JDBC escape format, yyyy-[m]m-[d]d hh:mm:ss[.f...]; a T may separate the date and
     * the time, and a UTC zone (Z, UTC, +00, +00:00) may follow.
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile(
        DATE_REGEX + "[ T](\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d*))?(?:\\s*(?:Z|UTC|[+-]00(?::?00)?))?");

    private final IWarningListener m_warningListener;

    /** The SQL type of the source, as the errors name it. */
    private final String m_typeName;

    private boolean m_wasNull;

    /**
     * @param in_warningListener Receives the warnings of the source.
     * @param in_typeName        The SQL type of the source, as the errors name it.
     */
    protected JDBCDataSource(IWarningListener in_warningListener, String in_typeName)
    {
        m_warningListener = in_warningListener;
        m_typeName = in_typeName;
    }

    /**
     * @return The listener that receives the warnings of the source.
     */
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    @Override
    public boolean wasNull()
    {
        return m_wasNull;
    }

    /**
     * @param in_wasNull True if the value just read is NULL.
     */
    protected void setWasNull(boolean in_wasNull)
    {
        m_wasNull = in_wasNull;
    }

    /**
     * Records whether a value just read is NULL, and hands it on.
     *
     * @param in_value The value; null for NULL.
     * @return The value.
     */
    protected <T> T returnObject(T in_value)
    {
        // Sets the flag for every value handed on, so a non-NULL read clears the flag left by an
        // earlier NULL.
        m_wasNull = null == in_value;
        return in_value;
    }

    /**
     * Reads the value of the current row and records whether it is NULL.
     *
     * @return The value in the Java class of the source's type (Byte, Short, Integer, Long, BigInteger,
     *         Float, Double, BigDecimal, Boolean, String, byte[], UUID, LocalDate, LocalTime,
     *         LocalDateTime, or java.sql.Date, Time or Timestamp); null for NULL.
     * @throws ErrorException If the value cannot be read.
     * @throws SQLException   If the value cannot be read.
     */
    protected abstract Object getValue() throws ErrorException, SQLException;

    /**
     * Called when a value does not fit the type it is read as. The conversion fails after it (SQLSTATE
     * 22003), so nothing happens here; a subclass may throw an error of its own instead.
     *
     * @param in_value          The value.
     * @param in_targetTypeName The type it is read as.
     * @throws ConversionFailed The subclass's error.
     */
    protected void onOverflow(Object in_value, String in_targetTypeName) throws ConversionFailed
    {
    }

    /**
     * Called when digits of the fraction of a value are dropped to read it as a type; the value read
     * is the one without them. JDBC drops them silently, so nothing happens here; a subclass may post a
     * warning or throw.
     *
     * @param in_value          The value.
     * @param in_scale          The number of fractional digits kept.
     * @param in_targetTypeName The type it is read as.
     * @throws ConversionFailed If the subclass rejects the truncation.
     */
    protected void onFractionalTruncation(Object in_value, int in_scale, String in_targetTypeName)
        throws ConversionFailed
    {
    }

    /**
     * Tells whether the value can be read as the type an output parameter is registered as: every JDBC
     * type can, except those whose getters the source does not support (LOB, REF, ARRAY, STRUCT,
     * DATALINK, ROWID, SQLXML, REF_CURSOR).
     *
     * @param in_registration The registered type: a java.sql.Types code or a java.sql.SQLType.
     * @return REGISTERED_TYPE_NOT_SUPPORTED for a type that is not a JDBC type (nor a JDBCType).
     */
    public RegistrationResult supportsRegistration(OutputParameterRegistration in_registration)
    {
        Object sqlType = in_registration.getSqlType();
        int type;
        if (sqlType instanceof JDBCType)
        {
            // A JDBCType gives its java.sql.Types code, so both forms of registration meet the
            // same switch.
            type = ((JDBCType) sqlType).getVendorTypeNumber();
        }
        else if (sqlType instanceof Integer)
        {
            type = (Integer) sqlType;
            try
            {
                // Checks only that the code is a java.sql.Types code. JDBCType.valueOf throws
                // IllegalArgumentException for any other code.
                JDBCType.valueOf(type);
            }
            catch (IllegalArgumentException e)
            {
                return RegistrationResult.REGISTERED_TYPE_NOT_SUPPORTED;
            }
        }
        else
        {
            return RegistrationResult.REGISTERED_TYPE_NOT_SUPPORTED;
        }
        switch (type)
        {
            case Types.ARRAY:
            case Types.BLOB:
            case Types.CLOB:
            case Types.DATALINK:
            case Types.NCLOB:
            case Types.REF:
            case Types.REF_CURSOR:
            case Types.ROWID:
            case Types.SQLXML:
            case Types.STRUCT:
                // The getters of these types throw UnsupportedException, or are not offered by the
                // source.
                return RegistrationResult.CONVERSION_TO_REGISTERED_TYPE_NOT_SUPPORTED;
            default:
                return RegistrationResult.REGISTRATION_SUCEEDED;
        }
    }

    // ======================== Getters ========================

    @Override
    public Object get() throws ErrorException
    {
        try
        {
            return getValue();
        }
        catch (SQLException e)
        {
            // get may throw only ErrorException, so the SQLException of getValue is wrapped with
            // its message and cause.
            throw new ErrorException(DiagState.DIAG_GENERAL_ERROR, DSIMessageKey.COMPONENT_ID, e.getMessage(),
                null, e);
        }
    }

    /**
     * @return The value as text, as getString gives it; null for NULL.
     */
    @Override
    public Reader getAsReader() throws ErrorException
    {
        // Goes through get so that a SQLException comes out as an ErrorException.
        String value = toText(get());
        return null == value ? null : new StringReader(value);
    }

    /**
     * @return The bytes of the value, as getBytes gives them; null for NULL.
     */
    @Override
    public InputStream getAsInputStream() throws ErrorException
    {
        byte[] value = toBytes(get());
        return null == value ? null : new ByteArrayInputStream(value);
    }

    @Override
    public String getString() throws ErrorException, SQLException
    {
        return toText(getValue());
    }

    @Override
    public String getNString() throws ErrorException, SQLException
    {
        return getString();
    }

    @Override
    public boolean getBoolean() throws ErrorException, SQLException
    {
        Object value = getValue();
        if (null == value)
        {
            // NULL reads as false, and wasNull tells it from a real false.
            return false;
        }
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof String)
        {
            String text = ((String) value).trim();
            // Only true, false, 1 and 0 are text booleans. Other numbers written as text, such as
            // "2", fail, though the number 2 itself reads as true.
            if ("true".equalsIgnoreCase(text) || "1".equals(text))
            {
                return true;
            }
            if ("false".equalsIgnoreCase(text) || "0".equals(text))
            {
                return false;
            }
            throw new ConversionFailed(toText(value), BOOLEAN);
        }
        // Any nonzero double is true, and NaN is also true since it differs from 0.
        if (value instanceof Double || value instanceof Float)
        {
            return 0 != ((Number) value).doubleValue();
        }
        // NaN and infinite doubles have been handled above. Here a BigInteger, BigDecimal or
        // integral box reads as its sign, and a value of any other class fails.
        BigDecimal number = numberToBigDecimal(value);
        if (null == number)
        {
            throw new ConversionFailed(toText(value), BOOLEAN);
        }
        return 0 != number.signum();
    }

    @Override
    public byte getByte() throws ErrorException, SQLException
    {
        // The cast keeps the value, since toIntegral returns only values within -128..127.
        return (byte) toIntegral(getValue(), Byte.MIN_VALUE, Byte.MAX_VALUE, TINYINT);
    }

    @Override
    public short getShort() throws ErrorException, SQLException
    {
        return (short) toIntegral(getValue(), Short.MIN_VALUE, Short.MAX_VALUE, SMALLINT);
    }

    @Override
    public int getInt() throws ErrorException, SQLException
    {
        return (int) toIntegral(getValue(), Integer.MIN_VALUE, Integer.MAX_VALUE, INTEGER);
    }

    @Override
    public long getLong() throws ErrorException, SQLException
    {
        return toIntegral(getValue(), Long.MIN_VALUE, Long.MAX_VALUE, BIGINT);
    }

    @Override
    public float getFloat() throws ErrorException, SQLException
    {
        Object value = getValue();
        double result = toDouble(value, REAL);
        // Infinities pass through, since Infinity read as text or as a Double is a valid REAL.
        // Only a finite double beyond the float range, such as 1e39, overflows. A finite value too
        // small for a float, such as 1e-50, becomes 0 without any call.
        if (!Double.isInfinite(result) && Float.MAX_VALUE < Math.abs(result))
        {
            throw overflow(value, REAL);
        }
        return (float) result;
    }

    @Override
    public double getDouble() throws ErrorException, SQLException
    {
        return toDouble(getValue(), DOUBLE);
    }

    @Override
    public BigDecimal getBigDecimal() throws ErrorException, SQLException
    {
        Object value = getValue();
        if (null == value)
        {
            return null;
        }
        BigDecimal result;
        if (value instanceof Boolean)
        {
            result = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        else if (value instanceof String)
        {
            result = parseNumber((String) value);
        }
        else
        {
            result = numberToBigDecimal(value);
        }
        // Null here means text that is not a number, a NaN or infinite double, or a value that is
        // no number at all, such as a date.
        if (null == result)
        {
            throw new ConversionFailed(toText(value), DECIMAL);
        }
        return result;
    }

    /**
     * @return The value rounded half up to the scale; null for NULL.
     */
    @Override
    public BigDecimal getBigDecimal(int in_scale) throws ErrorException, SQLException
    {
        BigDecimal value = getBigDecimal();
        if (null == value)
        {
            return null;
        }
        BigDecimal result = value.setScale(in_scale, RoundingMode.HALF_UP);
        // compareTo ignores scale, so widening 1.5 to 1.500 is not reported. Rounding 1.25 to
        // scale 1 gives 1.3, which differs and is reported.
        if (0 != result.compareTo(value))
        {
            onFractionalTruncation(value, in_scale, DECIMAL);
        }
        return result;
    }

    @Override
    public byte[] getBytes() throws ErrorException, SQLException
    {
        return toBytes(getValue());
    }

    @Override
    public Date getDate() throws ErrorException, SQLException
    {
        return getDate(null);
    }

    @Override
    public Date getDate(Calendar in_calendar) throws ErrorException, SQLException
    {
        Object value = getValue();
        // A java.sql.Date asked for with no calendar is handed back as it is. Any other value, or
        // any calendar, goes through the calendar date.
        if (null == value || (null == in_calendar && value instanceof Date))
        {
            return (Date) value;
        }
        return makeDate(toLocalDate(value), in_calendar);
    }

    @Override
    public Time getTime() throws ErrorException, SQLException
    {
        return getTime(null);
    }

    @Override
    public Time getTime(Calendar in_calendar) throws ErrorException, SQLException
    {
        Object value = getValue();
        // As in getDate: a Time with no calendar is handed back unchanged.
        if (null == value || (null == in_calendar && value instanceof Time))
        {
            return (Time) value;
        }
        return makeTime(toLocalTime(value), in_calendar);
    }

    @Override
    public Timestamp getTimestamp() throws ErrorException, SQLException
    {
        return getTimestamp(null);
    }

    @Override
    public Timestamp getTimestamp(Calendar in_calendar) throws ErrorException, SQLException
    {
        Object value = getValue();
        // As in getDate: a Timestamp with no calendar is handed back unchanged.
        if (null == value || (null == in_calendar && value instanceof Timestamp))
        {
            return (Timestamp) value;
        }
        return makeTimestamp(toLocalDateTime(value), in_calendar);
    }

    @Override
    public InputStream getAsciiStream() throws ErrorException, SQLException
    {
        String value = getString();
        // Characters outside ASCII become '?'.
        return null == value ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * @return The UTF-16 big-endian bytes of the text of the value; null for NULL.
     */
    @Override
    public InputStream getUnicodeStream() throws ErrorException, SQLException
    {
        String value = getString();
        // No byte-order mark is written, and each character of the basic plane takes two bytes.
        return null == value ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_16BE));
    }

    @Override
    public InputStream getBinaryStream() throws ErrorException, SQLException
    {
        byte[] value = getBytes();
        return null == value ? null : new ByteArrayInputStream(value);
    }

    @Override
    public Reader getCharacterStream() throws ErrorException, SQLException
    {
        String value = getString();
        return null == value ? null : new StringReader(value);
    }

    @Override
    public Reader getNCharacterStream() throws ErrorException, SQLException
    {
        return getCharacterStream();
    }

    /**
     * @return The value as the Java object of its type: Byte, Short, Integer, Long, BigInteger (unsigned
     *         BIGINT), Float, Double, BigDecimal, Boolean, String, byte[], UUID, java.sql.Date, Time or
     *         Timestamp; null for NULL.
     */
    @Override
    public Object getObject() throws ErrorException, SQLException
    {
        Object value = getValue();
        if (value instanceof LocalDate)
        {
            return makeDate((LocalDate) value, null);
        }
        if (value instanceof LocalTime)
        {
            return makeTime((LocalTime) value, null);
        }
        if (value instanceof LocalDateTime)
        {
            return makeTimestamp((LocalDateTime) value, null);
        }
        return value;
    }

    /**
     * @return As {@link #getObject()}: the values of the sources are of no user-defined type.
     */
    @Override
    public Object getObject(Map<String, Class<?>> in_typeMap) throws ErrorException, SQLException
    {
        return getObject();
    }

    /**
     * Reads the value as String, Boolean, Byte, Short, Integer, Long, Float, Double, BigDecimal, byte[],
     * java.sql.Date, Time, Timestamp, LocalDate, LocalTime, LocalDateTime, or a class the value of
     * getObject (or the source's own value) is an instance of.
     */
    @Override
    public <T> T getObject(Class<T> in_type) throws ErrorException, SQLException
    {
        Object result;
        if (String.class == in_type)
        {
            result = getString();
        }
        else if (Boolean.class == in_type)
        {
            boolean value = getBoolean();
            // The primitive getters give 0 or false for NULL, so wasNull, set by getValue, tells
            // NULL from a real 0.
            result = wasNull() ? null : value;
        }
        else if (Byte.class == in_type)
        {
            byte value = getByte();
            result = wasNull() ? null : value;
        }
        else if (Short.class == in_type)
        {
            short value = getShort();
            result = wasNull() ? null : value;
        }
        else if (Integer.class == in_type)
        {
            int value = getInt();
            result = wasNull() ? null : value;
        }
        else if (Long.class == in_type)
        {
            long value = getLong();
            result = wasNull() ? null : value;
        }
        else if (Float.class == in_type)
        {
            float value = getFloat();
            result = wasNull() ? null : value;
        }
        else if (Double.class == in_type)
        {
            double value = getDouble();
            result = wasNull() ? null : value;
        }
        else if (BigDecimal.class == in_type)
        {
            result = getBigDecimal();
        }
        else if (byte[].class == in_type)
        {
            result = getBytes();
        }
        else if (Date.class == in_type)
        {
            result = getDate();
        }
        else if (Time.class == in_type)
        {
            result = getTime();
        }
        else if (Timestamp.class == in_type)
        {
            result = getTimestamp();
        }
        else if (LocalDate.class == in_type)
        {
            // Read from the source's own value with no time zone, so a LocalDate comes back as the
            // same calendar date.
            Object value = getValue();
            result = null == value ? null : toLocalDate(value);
        }
        else if (LocalTime.class == in_type)
        {
            Object value = getValue();
            result = null == value ? null : toLocalTime(value);
        }
        else if (LocalDateTime.class == in_type)
        {
            Object value = getValue();
            result = null == value ? null : toLocalDateTime(value);
        }
        else
        {
            // getObject turns java.time values into java.sql ones. When that result is not of the
            // class asked for, the source's own value is tried, so ChronoLocalDate.class gets the
            // LocalDate itself.
            result = getObject();
            if (null != result && !in_type.isInstance(result))
            {
                Object value = getValue();
                if (!in_type.isInstance(value))
                {
                    throw new ConversionFailed(toText(value), in_type.getName());
                }
                result = value;
            }
        }
        // Casting null gives null, so NULL reads as null for every class.
        return in_type.cast(result);
    }

    @Override
    public Ref getRef() throws ErrorException, SQLException
    {
        throw unsupported(Ref.class);
    }

    @Override
    public Blob getBlob() throws ErrorException, SQLException
    {
        throw unsupported(Blob.class);
    }

    @Override
    public Clob getClob() throws ErrorException, SQLException
    {
        throw unsupported(Clob.class);
    }

    @Override
    public NClob getNClob() throws ErrorException, SQLException
    {
        throw unsupported(NClob.class);
    }

    @Override
    public IArray getArray() throws ErrorException, SQLException
    {
        throw unsupported(java.sql.Array.class);
    }

    @Override
    public URL getURL() throws ErrorException, SQLException
    {
        throw unsupported(URL.class);
    }

    @Override
    public RowId getRowId() throws ErrorException, SQLException
    {
        throw unsupported(RowId.class);
    }

    @Override
    public SQLXML getSQLXML() throws ErrorException, SQLException
    {
        throw unsupported(SQLXML.class);
    }

    // ======================== Conversions ========================

    /**
     * @param in_value A value of a source; null for NULL.
     * @return The value as getString gives it: bytes in hexadecimal, decimals without exponent, times as
     *         hh:mm:ss and timestamps as yyyy-mm-dd hh:mm:ss with the fraction of the second they have.
     */
    protected static String toText(Object in_value)
    {
        if (null == in_value)
        {
            return null;
        }
        if (in_value instanceof String)
        {
            return (String) in_value;
        }
        if (in_value instanceof byte[])
        {
            byte[] bytes = (byte[]) in_value;
            char[] hex = new char[2 * bytes.length];
            for (int i = 0; i < bytes.length; ++i)
            {
                // The shift sign-extends a negative byte, so both nibbles are masked. The byte
                // 0xAB (-85) gives "ab", and n bytes give 2n characters.
                hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
                hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
            }
            return new String(hex);
        }
        if (in_value instanceof BigDecimal)
        {
            // toPlainString avoids the exponent, so 1E+3 reads as 1000.
            return ((BigDecimal) in_value).toPlainString();
        }
        if (in_value instanceof LocalTime)
        {
            return formatTime((LocalTime) in_value, -1);
        }
        if (in_value instanceof LocalDateTime)
        {
            return formatTimestamp((LocalDateTime) in_value, -1);
        }
        // Other values keep Java's own text: a Double of 1e10 reads as 1.0E10.
        return in_value.toString();
    }

    /**
     * @param in_time      A time of day.
     * @param in_precision The number of fractional second digits written; -1 for as many as the time has
     *                     (none when it has no fraction).
     * @return The time as hh:mm:ss[.f...].
     */
    protected static String formatTime(LocalTime in_time, int in_precision)
    {
        // Locale.ROOT keeps the digits ASCII whatever the default locale.
        String text = String.format(Locale.ROOT, "%02d:%02d:%02d", in_time.getHour(), in_time.getMinute(),
            in_time.getSecond());
        String fraction = String.format(Locale.ROOT, "%09d", in_time.getNano());
        if (0 > in_precision)
        {
            // Trailing zeros are dropped, so 500000000 nanoseconds are written as .5, and a whole
            // second is written with no dot at all.
            fraction = fraction.replaceFirst("0+$", "");
        }
        else
        {
            // A precision over 9 is capped at 9, and digits are cut, not rounded: 123456789
            // nanoseconds at precision 3 are written as .123. Precision 0 writes no fraction.
            fraction = fraction.substring(0, Math.min(NANOSECOND_DIGITS, in_precision));
        }
        return fraction.isEmpty() ? text : text + "." + fraction;
    }

    /**
     * @param in_timestamp A date and time.
     * @param in_precision The number of fractional second digits written; -1 for as many as the time has.
     * @return The date and time as yyyy-mm-dd hh:mm:ss[.f...].
     */
    protected static String formatTimestamp(LocalDateTime in_timestamp, int in_precision)
    {
        return in_timestamp.toLocalDate() + " " + formatTime(in_timestamp.toLocalTime(), in_precision);
    }

    /**
     * Reads a value as an integer of a range: numbers are truncated toward zero, BOOLEAN is 1 or 0, and
     * text must be a number.
     *
     * @return The value; 0 for NULL.
     */
    private long toIntegral(Object in_value, long in_min, long in_max, String in_target) throws ErrorException
    {
        if (null == in_value)
        {
            return 0;
        }
        if (in_value instanceof Long || in_value instanceof Integer || in_value instanceof Short
            || in_value instanceof Byte)
        {
            long result = ((Number) in_value).longValue();
            // Integral boxes need only the range check: an Integer of 300 overflows TINYINT.
            if (in_min > result || in_max < result)
            {
                throw overflow(in_value, in_target);
            }
            return result;
        }
        if (in_value instanceof Boolean)
        {
            return (Boolean) in_value ? 1 : 0;
        }
        BigDecimal number;
        if (in_value instanceof String)
        {
            number = parseNumber((String) in_value);
        }
        else if ((in_value instanceof Double || in_value instanceof Float)
            && Double.isInfinite(((Number) in_value).doubleValue()))
        {
            throw overflow(in_value, in_target);
        }
        else
        {
            number = numberToBigDecimal(in_value);
        }
        if (null == number)
        {
            throw new ConversionFailed(toText(in_value), in_target);
        }
        // Rejects a value with more than 20 integral digits before setScale(0) builds its whole
        // integer part, so text such as 1E+1000000 fails here instead of expanding to a million
        // digits. Integral digits are precision minus scale: 123.45 has precision 5 and scale 2,
        // so 3. 1E+30 has precision 1 and scale -30, so 31. A value that passes still meets the
        // exact range check below.
        if (MAX_INTEGRAL_DIGITS < number.precision() - number.scale())
        {
            throw overflow(in_value, in_target);
        }
        BigDecimal truncated = number.setScale(0, RoundingMode.DOWN);
        // The range is checked on the truncated value, so -128.9 reads as a TINYINT of -128 while
        // -129 overflows.
        if (0 > truncated.compareTo(BigDecimal.valueOf(in_min)) || 0 < truncated.compareTo(BigDecimal.valueOf(in_max)))
        {
            throw overflow(in_value, in_target);
        }
        // Truncation is reported only once the value is known to fit, so a value that overflows is
        // never also reported as truncated.
        if (0 != truncated.compareTo(number))
        {
            onFractionalTruncation(in_value, 0, in_target);
        }
        // Cannot throw, since the range check above keeps the value within long.
        return truncated.longValueExact();
    }

    /**
     * Reads a value as a double: numbers, BOOLEAN as 1 or 0, text that is a number (or NaN, Infinity,
     * -Infinity, inf, -inf in any case).
     *
     * @return The value; 0 for NULL.
     */
    private double toDouble(Object in_value, String in_target) throws ErrorException
    {
        if (null == in_value)
        {
            return 0;
        }
        if (in_value instanceof Double || in_value instanceof Float || in_value instanceof Long
            || in_value instanceof Integer || in_value instanceof Short || in_value instanceof Byte)
        {
            // A long beyond 2^53 loses its low bits: 9007199254740993 reads as 9007199254740992.
            return ((Number) in_value).doubleValue();
        }
        if (in_value instanceof Boolean)
        {
            return (Boolean) in_value ? 1 : 0;
        }
        BigDecimal number;
        if (in_value instanceof String)
        {
            // Lowercased so the special names match in any case. BigDecimal still reads a
            // lowercase exponent, such as 1.5e3.
            String text = ((String) in_value).trim().toLowerCase(Locale.ROOT);
            switch (text)
            {
                case "nan":
                    return Double.NaN;
                case "infinity":
                case "+infinity":
                case "inf":
                case "+inf":
                    return Double.POSITIVE_INFINITY;
                case "-infinity":
                case "-inf":
                    return Double.NEGATIVE_INFINITY;
                default:
                    number = parseNumber(text);
                    break;
            }
        }
        else
        {
            number = numberToBigDecimal(in_value);
        }
        if (null == number)
        {
            throw new ConversionFailed(toText(in_value), in_target);
        }
        double result = number.doubleValue();
        // BigDecimal.doubleValue gives an infinity for a magnitude past the double range, such as
        // the text 1e400. That infinity is reported as overflow, not returned.
        if (Double.isInfinite(result))
        {
            throw overflow(in_value, in_target);
        }
        return result;
    }

    /**
     * @return The bytes of a VARBINARY, or the UTF-8 bytes of text; null for NULL.
     */
    private static byte[] toBytes(Object in_value) throws ConversionFailed
    {
        if (null == in_value || in_value instanceof byte[])
        {
            return (byte[]) in_value;
        }
        if (in_value instanceof String)
        {
            // UTF-8, while getAsciiStream gives US-ASCII.
            return ((String) in_value).getBytes(StandardCharsets.UTF_8);
        }
        throw new ConversionFailed(toText(in_value), VARBINARY);
    }

    /**
     * @param in_value A number.
     * @return The number as a BigDecimal; null if it is not a number, or NaN or infinite.
     */
    private static BigDecimal numberToBigDecimal(Object in_value)
    {
        if (in_value instanceof BigDecimal)
        {
            return (BigDecimal) in_value;
        }
        if (in_value instanceof BigInteger)
        {
            return new BigDecimal((BigInteger) in_value);
        }
        if (in_value instanceof Double || in_value instanceof Float)
        {
            double value = ((Number) in_value).doubleValue();
            // BigDecimal.valueOf goes through Double.toString, so a Double of 0.1 becomes 0.1 and
            // not its binary expansion. A Float is widened first, so 0.1f becomes
            // 0.10000000149011612.
            return Double.isNaN(value) || Double.isInfinite(value) ? null : BigDecimal.valueOf(value);
        }
        if (in_value instanceof Long || in_value instanceof Integer || in_value instanceof Short
            || in_value instanceof Byte)
        {
            return BigDecimal.valueOf(((Number) in_value).longValue());
        }
        return null;
    }

    /**
     * @param in_text Text; blanks around it are ignored.
     * @return The number the text writes (as BigDecimal reads it); null if it is not a number.
     */
    private static BigDecimal parseNumber(String in_text)
    {
        try
        {
            // BigDecimal takes a sign, a fraction and an exponent, such as -1.5e3, but no inner
            // blanks, no hexadecimal and no NaN or Infinity.
            return new BigDecimal(in_text.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * @return The calendar date of a DATE, a TIMESTAMP, or text in the JDBC date or timestamp format.
     */
    private static LocalDate toLocalDate(Object in_value) throws ConversionFailed
    {
        Object value = toJavaTime(in_value);
        if (value instanceof LocalDate)
        {
            return (LocalDate) value;
        }
        if (value instanceof LocalDateTime)
        {
            return ((LocalDateTime) value).toLocalDate();
        }
        // Text may be a whole timestamp, and its time of day is dropped.
        if (in_value instanceof String)
        {
            LocalDate date = parseDate((String) in_value);
            if (null != date)
            {
                return date;
            }
            LocalDateTime timestamp = parseTimestamp((String) in_value);
            if (null != timestamp)
            {
                return timestamp.toLocalDate();
            }
        }
        throw new ConversionFailed(toText(in_value), DATE);
    }

    /**
     * @return The time of day of a TIME, a TIMESTAMP, or text in the JDBC time or timestamp format.
     */
    private static LocalTime toLocalTime(Object in_value) throws ConversionFailed
    {
        Object value = toJavaTime(in_value);
        if (value instanceof LocalTime)
        {
            return (LocalTime) value;
        }
        if (value instanceof LocalDateTime)
        {
            return ((LocalDateTime) value).toLocalTime();
        }
        if (in_value instanceof String)
        {
            // Timestamp text is tried first. Other text is left to stringToLocalTime.
            LocalDateTime timestamp = parseTimestamp((String) in_value);
            if (null != timestamp)
            {
                return timestamp.toLocalTime();
            }
            return NonTrivialJDBCConversions.stringToLocalTime((String) in_value, NANOSECOND_DIGITS, null);
        }
        throw new ConversionFailed(toText(in_value), TIME);
    }

    /**
     * @return The date and time of a TIMESTAMP, a DATE (at midnight), a TIME (on 1970-01-01), or text in
     *         the JDBC timestamp or date format.
     */
    private static LocalDateTime toLocalDateTime(Object in_value) throws ConversionFailed
    {
        Object value = toJavaTime(in_value);
        if (value instanceof LocalDateTime)
        {
            return (LocalDateTime) value;
        }
        if (value instanceof LocalDate)
        {
            return ((LocalDate) value).atStartOfDay();
        }
        if (value instanceof LocalTime)
        {
            return LocalDate.of(1970, 1, 1).atTime((LocalTime) value);
        }
        if (in_value instanceof String)
        {
            // Timestamp text is tried first, and date-only text reads as midnight.
            LocalDateTime timestamp = parseTimestamp((String) in_value);
            if (null != timestamp)
            {
                return timestamp;
            }
            LocalDate date = parseDate((String) in_value);
            if (null != date)
            {
                return date.atStartOfDay();
            }
        }
        throw new ConversionFailed(toText(in_value), TIMESTAMP);
    }

    /**
     * @param in_value A value.
     * @return A java.sql.Date, Time or Timestamp as the LocalDate, LocalTime (with its milliseconds) or
     *         LocalDateTime of its wall-clock value in the JVM's time zone; any other value as it is.
     */
    private static Object toJavaTime(Object in_value)
    {
        if (in_value instanceof Date)
        {
            return ((Date) in_value).toLocalDate();
        }
        if (in_value instanceof Time)
        {
            // A Calendar in the JVM's time zone reads the wall-clock fields, keeping the
            // milliseconds that Time.toLocalTime would drop.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Time) in_value);
            return LocalTime.of(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND) * 1000000);
        }
        if (in_value instanceof Timestamp)
        {
            return ((Timestamp) in_value).toLocalDateTime();
        }
        return in_value;
    }

    /**
     * @return The date that yyyy-[m]m-[d]d text writes; null if the text is not a valid date.
     */
    private static LocalDate parseDate(String in_text)
    {
        Matcher matcher = DATE_PATTERN.matcher(in_text.trim());
        if (!matcher.matches())
        {
            return null;
        }
        try
        {
            // \d matches only ASCII digits here, so parseInt cannot fail. Out-of-range fields such
            // as month 13 are rejected by LocalDate.of.
            return LocalDate.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)));
        }
        catch (DateTimeException e)
        {
            return null;
        }
    }

    /**
     * @return The date and time that yyyy-[m]m-[d]d hh:mm:ss[.f...] text writes, with at most nanoseconds;
     *         null if the text is not a valid timestamp.
     */
    private static LocalDateTime parseTimestamp(String in_text)
    {
        // The zone suffix the pattern accepts names only UTC and is matched but not used, so the
        // value stays a wall-clock date and time.
        Matcher matcher = TIMESTAMP_PATTERN.matcher(in_text.trim());
        if (!matcher.matches())
        {
            return null;
        }
        String fraction = null == matcher.group(7) ? "" : matcher.group(7);
        // Pads the fraction to nine digits and cuts what lies past them, giving nanoseconds: .5
        // becomes 500000000 and .1234567891 becomes 123456789. No fraction, or a bare dot, gives
        // 0.
        fraction = (fraction + "000000000").substring(0, NANOSECOND_DIGITS);
        try
        {
            // The pattern bounds only digit counts, so month 13, day 30 of February or hour 24
            // reach here, and LocalDateTime.of rejects them with DateTimeException.
            return LocalDateTime.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)), Integer.parseInt(fraction));
        }
        catch (DateTimeException e)
        {
            return null;
        }
    }

    /**
     * @param in_date     A calendar date.
     * @param in_calendar The calendar whose time zone the date is in; null for the JVM's time zone.
     * @return The java.sql.Date of the midnight that starts the date in the time zone.
     */
    private static Date makeDate(LocalDate in_date, Calendar in_calendar)
    {
        if (null == in_calendar)
        {
            // Date.valueOf puts the date at midnight in the JVM's time zone.
            return Date.valueOf(in_date);
        }
        // Works on a clone so the caller's calendar is not changed. clear keeps its time zone but
        // drops every field, so no part of the current time leaks into the result.
        Calendar calendar = (Calendar) in_calendar.clone();
        calendar.clear();
        // Calendar months count from 0.
        calendar.set(in_date.getYear(), in_date.getMonthValue() - 1, in_date.getDayOfMonth(), 0, 0, 0);
        return new Date(calendar.getTimeInMillis());
    }

    /**
     * @param in_time     A time of day; kept to the millisecond.
     * @param in_calendar The calendar whose time zone the time is in; null for the JVM's time zone.
     * @return The java.sql.Time of the time on 1970-01-01 in the time zone.
     */
    private static Time makeTime(LocalTime in_time, Calendar in_calendar)
    {
        // With no calendar, the time is placed in the JVM's time zone.
        Calendar calendar = null == in_calendar ? Calendar.getInstance() : (Calendar) in_calendar.clone();
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1, in_time.getHour(), in_time.getMinute(), in_time.getSecond());
        // Only milliseconds survive in a java.sql.Time: 12:00:00.123456789 becomes 12:00:00.123.
        calendar.set(Calendar.MILLISECOND, in_time.getNano() / 1000000);
        return new Time(calendar.getTimeInMillis());
    }

    /**
     * @param in_timestamp A date and time.
     * @param in_calendar  The calendar whose time zone the date and time are in; null for the JVM's time
     *                     zone.
     * @return The java.sql.Timestamp of the date and time in the time zone, with its nanoseconds.
     */
    private static Timestamp makeTimestamp(LocalDateTime in_timestamp, Calendar in_calendar)
    {
        if (null == in_calendar)
        {
            // Timestamp.valueOf reads the date and time in the JVM's time zone and keeps the
            // nanoseconds.
            return Timestamp.valueOf(in_timestamp);
        }
        Calendar calendar = (Calendar) in_calendar.clone();
        calendar.clear();
        calendar.set(in_timestamp.getYear(), in_timestamp.getMonthValue() - 1, in_timestamp.getDayOfMonth(),
            in_timestamp.getHour(), in_timestamp.getMinute(), in_timestamp.getSecond());
        Timestamp result = new Timestamp(calendar.getTimeInMillis());
        // The calendar gives whole seconds, since clear left its milliseconds at 0. setNanos then
        // puts back the full fraction of the second.
        result.setNanos(in_timestamp.getNano());
        return result;
    }

    /**
     * Tells {@link #onOverflow} that a value does not fit a type.
     *
     * @return The error the conversion fails with when onOverflow does not throw one: NUMERIC_OVERFLOW,
     *         SQLSTATE 22003.
     */
    private ConversionFailed overflow(Object in_value, String in_target) throws ConversionFailed
    {
        // onOverflow runs first so a subclass may throw its own error. Otherwise the caller throws
        // the error returned here.
        onOverflow(in_value, in_target);
        String value = toText(in_value);
        return new ConversionFailed(value, DiagState.DIAG_NUM_VAL_OUT_OF_RANGE, DSIMessageKey.COMPONENT_ID,
            DSIMessageKey.NUMERIC_OVERFLOW.name(), new String[] { value, in_target });
    }

    /**
     * @param in_class The class a value was asked as.
     * @return The error of a getter the source does not support.
     */
    private UnsupportedException unsupported(Class<?> in_class)
    {
        return new UnsupportedException("A value of type " + m_typeName + " cannot be read as "
            + in_class.getSimpleName() + ".");
    }
}
