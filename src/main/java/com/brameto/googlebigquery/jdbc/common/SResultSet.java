package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.jdbc.interfaces.IndexedJDBCDataSource;
import com.brameto.googlebigquery.jdbc.jdbc41.utilities.ResultSetUtilities.Getter;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A forward-only, read-only JDBC result set over a DSI {@link IResultSet}.
 * <p>
 * The getters read the value of a column of the current row from the DSI result set and convert it to the
 * type asked for:
 * <ul>
 * <li>getString: every type; numbers as Java prints them, NUMERIC without an exponent, BOOLEAN "true" or
 * "false", DATE, TIME and TIMESTAMP as their java.sql classes print them, VARBINARY as lower-case hex.</li>
 * <li>getBoolean: numbers (0 is false, anything else true); text "true", "false", "1" or "0" (any case,
 * blanks around ignored).</li>
 * <li>getByte, getShort, getInt, getLong: numbers, truncated toward zero; BOOLEAN as 1 or 0; text that is a
 * number (truncated the same way). A value out of the range of the type is an SQLDataException with
 * SQLSTATE 22003.</li>
 * <li>getFloat, getDouble, getBigDecimal: numbers, BOOLEAN as 1 or 0, text that is a number.</li>
 * <li>getBytes: VARBINARY; text as its UTF-8 bytes.</li>
 * <li>getDate, getTime, getTimestamp: DATE, TIME, TIMESTAMP (getDate and getTime take the part of a
 * TIMESTAMP, getTimestamp a DATE at midnight and a TIME on 1970-01-01); text in the JDBC escape formats.
 * The forms with a Calendar put the wall-clock value in the calendar's time zone.</li>
 * </ul>
 * A value that cannot be converted is an SQLDataException with SQLSTATE 22018. A NULL value gives null,
 * 0 or false, and {@link #wasNull()} is then true.
 */
public class SResultSet implements ResultSet
{
    /** The readers of the java.time classes, by class. */
    private static final Map<Class<?>, Getter<?>> s_getters = new HashMap<>();

    static
    {
        com.brameto.googlebigquery.jdbc.jdbc42.utilities.ResultSetUtilities.getGetters(s_getters);
    }

    /** yyyy-[m]m-[d]d. */
    private static final String DATE_REGEX = "(\\d{4})-(\\d{1,2})-(\\d{1,2})";

    /** A date in the JDBC escape format. */
    private static final Pattern DATE_PATTERN = Pattern.compile(DATE_REGEX);

    /**
     * A timestamp in the JDBC escape format, yyyy-[m]m-[d]d hh:mm:ss[.f...]; a T may separate the date and
     * the time, and a UTC zone (Z, UTC, +00, +00:00) may follow.
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile(
        DATE_REGEX + "[ T](\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d*))?(?:\\s*(?:Z|UTC|[+-]00(?::?00)?))?");

    /** The most fractional second digits of a timestamp. */
    private static final int NANOSECOND_DIGITS = 9;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /** More integral digits than any of the integer getters' types has. */
    private static final int MAX_INTEGRAL_DIGITS = 20;

    private static final String TINYINT = "TINYINT";
    private static final String SMALLINT = "SMALLINT";
    private static final String INTEGER = "INTEGER";
    private static final String BIGINT = "BIGINT";
    private static final String REAL = "REAL";
    private static final String DOUBLE = "DOUBLE";
    private static final String DECIMAL = "DECIMAL";
    private static final String BOOLEAN = "BOOLEAN";
    private static final String VARBINARY = "VARBINARY";
    private static final String DATE = "DATE";
    private static final String TIME = "TIME";
    private static final String TIMESTAMP = "TIMESTAMP";

    private final IResultSet m_resultSet;

    private final Statement m_statement;

    private final IWarningListener m_warningListener;

    private final ILogger m_logger;

    private final long m_maxRows;

    private final List<ColumnMetadata> m_columns;

    /** Receives the values read from the DSI result set. */
    private final DataWrapper m_data = new DataWrapper();

    /** The current row over 0-based column indexes, for the getters of the java.time classes. */
    private final IndexedJDBCDataSource m_indexedDataSource = new ZeroBasedDataSource();

    /** The number of rows moved onto; the 1-based number of the current row while on a row. */
    private long m_rowNumber;

    private boolean m_isAfterLast;

    private boolean m_isClosed;

    private boolean m_wasNull;

    private int m_fetchSize;

    private SResultSetMetaData m_metaData;

    /**
     * @param in_resultSet       The DSI result set.
     * @param in_statement       The statement that made the result set; null for metadata results.
     * @param in_warningListener Receives the warnings of the result set, and gives the locale and messages
     *                           of its errors.
     * @param in_logger          The logger.
     * @param in_maxRows         The most rows the result set gives; 0 for no limit.
     */
    public SResultSet(
        IResultSet in_resultSet,
        Statement in_statement,
        IWarningListener in_warningListener,
        ILogger in_logger,
        long in_maxRows)
    {
        LogUtilities.logFunctionEntrance(in_logger, in_resultSet, in_statement, in_maxRows);
        m_resultSet = in_resultSet;
        m_statement = in_statement;
        m_warningListener = in_warningListener;
        m_logger = in_logger;
        m_maxRows = Math.max(0, in_maxRows);
        List<ColumnMetadata> columns = in_resultSet.getSelectColumns();
        m_columns = null == columns ? new ArrayList<>() : new ArrayList<>(columns);
        if (null != in_warningListener)
        {
            in_resultSet.registerWarningListener(in_warningListener);
        }
    }

    // ======================== Moving ========================

    @Override
    public boolean next() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        m_wasNull = false;
        if (m_isAfterLast)
        {
            return false;
        }
        if (0 < m_maxRows && m_maxRows <= m_rowNumber)
        {
            m_isAfterLast = true;
            return false;
        }
        try
        {
            if (m_resultSet.moveToNextRow())
            {
                ++m_rowNumber;
                return true;
            }
        }
        catch (ErrorException | RuntimeException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        m_isAfterLast = true;
        return false;
    }

    @Override
    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (m_isClosed)
        {
            return;
        }
        m_isClosed = true;
        try
        {
            m_resultSet.close();
        }
        catch (RuntimeException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public boolean isClosed()
    {
        return m_isClosed;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        checkIfOpen();
        return m_wasNull;
    }

    @Override
    public int findColumn(String in_columnLabel) throws SQLException
    {
        checkIfOpen();
        if (null != in_columnLabel)
        {
            for (int i = 0; i < m_columns.size(); ++i)
            {
                ColumnMetadata column = m_columns.get(i);
                String label = null == column.getLabel() ? column.getName() : column.getLabel();
                if (in_columnLabel.equalsIgnoreCase(label))
                {
                    return i + 1;
                }
            }
        }
        throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_COLUMN_NAME, m_warningListener,
            ExceptionType.DEFAULT, in_columnLabel);
    }

    @Override
    public int getRow() throws SQLException
    {
        checkIfOpen();
        return m_isAfterLast ? 0 : (int) Math.min(Integer.MAX_VALUE, m_rowNumber);
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        checkIfOpen();
        return !m_isAfterLast && 0 == m_rowNumber && hasMoreRows();
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        checkIfOpen();
        return m_isAfterLast && 0 < m_rowNumber;
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        checkIfOpen();
        return !m_isAfterLast && 1 == m_rowNumber;
    }

    @Override
    public boolean isLast() throws SQLException
    {
        checkIfOpen();
        if (m_isAfterLast || 0 == m_rowNumber)
        {
            return false;
        }
        return (0 < m_maxRows && m_maxRows <= m_rowNumber) || !hasMoreRows();
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public void afterLast() throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public boolean first() throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public boolean last() throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public boolean absolute(int in_row) throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public boolean relative(int in_rows) throws SQLException
    {
        throw forwardOnly();
    }

    @Override
    public boolean previous() throws SQLException
    {
        throw forwardOnly();
    }

    // ======================== Properties ========================

    @Override
    public Statement getStatement() throws SQLException
    {
        checkIfOpen();
        return m_statement;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        if (null == m_metaData)
        {
            m_metaData = new SResultSetMetaData(m_columns, m_warningListener);
        }
        return m_metaData;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkIfOpen();
        return m_warningListener instanceof SWarningListener
            ? ((SWarningListener) m_warningListener).getSQLWarnings()
            : null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkIfOpen();
        if (m_warningListener instanceof SWarningListener)
        {
            ((SWarningListener) m_warningListener).clear();
        }
    }

    @Override
    public String getCursorName() throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public int getType() throws SQLException
    {
        checkIfOpen();
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        checkIfOpen();
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkIfOpen();
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkIfOpen();
        return FETCH_FORWARD;
    }

    /**
     * Only {@link ResultSet#FETCH_FORWARD} is accepted: the result set is forward only.
     */
    @Override
    public void setFetchDirection(int in_direction) throws SQLException
    {
        checkIfOpen();
        if (FETCH_FORWARD != in_direction)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_ARGUMENT,
                m_warningListener, ExceptionType.DEFAULT, String.valueOf(in_direction), "setFetchDirection");
        }
    }

    /**
     * Keeps the hint; the DSI result set fetches as it sees fit.
     */
    @Override
    public void setFetchSize(int in_rows) throws SQLException
    {
        checkIfOpen();
        if (0 > in_rows)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_ARGUMENT,
                m_warningListener, ExceptionType.DEFAULT, String.valueOf(in_rows), "setFetchSize");
        }
        m_fetchSize = in_rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkIfOpen();
        return m_fetchSize;
    }

    @Override
    public <T> T unwrap(Class<T> in_iface) throws SQLException
    {
        if (null != in_iface && in_iface.isInstance(this))
        {
            return in_iface.cast(this);
        }
        throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_ARGUMENT, m_warningListener,
            ExceptionType.DEFAULT, null == in_iface ? null : in_iface.getName(), "unwrap");
    }

    @Override
    public boolean isWrapperFor(Class<?> in_iface)
    {
        return null != in_iface && in_iface.isInstance(this);
    }

    // ======================== Getters by index ========================

    @Override
    public String getString(int in_columnIndex) throws SQLException
    {
        return toText(getValue(in_columnIndex));
    }

    @Override
    public String getNString(int in_columnIndex) throws SQLException
    {
        return getString(in_columnIndex);
    }

    @Override
    public boolean getBoolean(int in_columnIndex) throws SQLException
    {
        Object value = getValue(in_columnIndex);
        if (null == value)
        {
            return false;
        }
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof BigDecimal)
        {
            return 0 != ((BigDecimal) value).signum();
        }
        if (value instanceof BigInteger)
        {
            return 0 != ((BigInteger) value).signum();
        }
        if (value instanceof Double || value instanceof Float)
        {
            return 0 != ((Number) value).doubleValue();
        }
        if (value instanceof Number)
        {
            return 0 != ((Number) value).longValue();
        }
        if (value instanceof String)
        {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text) || "1".equals(text))
            {
                return true;
            }
            if ("false".equalsIgnoreCase(text) || "0".equals(text))
            {
                return false;
            }
        }
        throw conversionFailed(value, BOOLEAN);
    }

    @Override
    public byte getByte(int in_columnIndex) throws SQLException
    {
        return (byte) toIntegral(getValue(in_columnIndex), Byte.MIN_VALUE, Byte.MAX_VALUE, TINYINT);
    }

    @Override
    public short getShort(int in_columnIndex) throws SQLException
    {
        return (short) toIntegral(getValue(in_columnIndex), Short.MIN_VALUE, Short.MAX_VALUE, SMALLINT);
    }

    @Override
    public int getInt(int in_columnIndex) throws SQLException
    {
        return (int) toIntegral(getValue(in_columnIndex), Integer.MIN_VALUE, Integer.MAX_VALUE, INTEGER);
    }

    @Override
    public long getLong(int in_columnIndex) throws SQLException
    {
        return toIntegral(getValue(in_columnIndex), Long.MIN_VALUE, Long.MAX_VALUE, BIGINT);
    }

    @Override
    public float getFloat(int in_columnIndex) throws SQLException
    {
        Object value = getValue(in_columnIndex);
        double result = toDouble(value, REAL);
        if (!Double.isInfinite(result) && Float.MAX_VALUE < Math.abs(result))
        {
            throw outOfRange(value, REAL);
        }
        return (float) result;
    }

    @Override
    public double getDouble(int in_columnIndex) throws SQLException
    {
        return toDouble(getValue(in_columnIndex), DOUBLE);
    }

    @Override
    public BigDecimal getBigDecimal(int in_columnIndex) throws SQLException
    {
        Object value = getValue(in_columnIndex);
        if (null == value)
        {
            return null;
        }
        if (value instanceof BigDecimal)
        {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean)
        {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String)
        {
            BigDecimal result = parseNumber((String) value);
            if (null == result)
            {
                throw conversionFailed(value, DECIMAL);
            }
            return result;
        }
        BigDecimal result = numberToBigDecimal(value);
        if (null == result)
        {
            throw conversionFailed(value, DECIMAL);
        }
        return result;
    }

    /**
     * @deprecated As in {@link ResultSet}; the value is rounded half up to the scale.
     */
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int in_columnIndex, int in_scale) throws SQLException
    {
        BigDecimal value = getBigDecimal(in_columnIndex);
        return null == value ? null : value.setScale(in_scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int in_columnIndex) throws SQLException
    {
        Object value = getValue(in_columnIndex);
        if (null == value)
        {
            return null;
        }
        if (value instanceof byte[])
        {
            return (byte[]) value;
        }
        if (value instanceof String)
        {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        throw conversionFailed(value, VARBINARY);
    }

    @Override
    public Date getDate(int in_columnIndex) throws SQLException
    {
        return getDate(in_columnIndex, null);
    }

    @Override
    public Date getDate(int in_columnIndex, Calendar in_calendar) throws SQLException
    {
        Object value = getValue(in_columnIndex);
        if (null == value)
        {
            return null;
        }
        if (null == in_calendar && value instanceof Date)
        {
            return (Date) value;
        }
        return makeDate(toLocalDate(value), in_calendar);
    }

    @Override
    public Time getTime(int in_columnIndex) throws SQLException
    {
        return getTime(in_columnIndex, null);
    }

    @Override
    public Time getTime(int in_columnIndex, Calendar in_calendar) throws SQLException
    {
        Object value = getValue(in_columnIndex);
        if (null == value)
        {
            return null;
        }
        if (null == in_calendar && value instanceof Time)
        {
            return (Time) value;
        }
        return makeTime(toLocalTime(value), in_calendar);
    }

    @Override
    public Timestamp getTimestamp(int in_columnIndex) throws SQLException
    {
        return getTimestamp(in_columnIndex, null);
    }

    @Override
    public Timestamp getTimestamp(int in_columnIndex, Calendar in_calendar) throws SQLException
    {
        Object value = getValue(in_columnIndex);
        if (null == value)
        {
            return null;
        }
        if (null == in_calendar && value instanceof Timestamp)
        {
            return (Timestamp) value;
        }
        return makeTimestamp(toLocalDateTime(value), in_calendar);
    }

    @Override
    public InputStream getAsciiStream(int in_columnIndex) throws SQLException
    {
        String value = getString(in_columnIndex);
        return null == value ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * @deprecated As in {@link ResultSet}; the stream gives the UTF-16 big-endian bytes of the text.
     */
    @Override
    @Deprecated
    public InputStream getUnicodeStream(int in_columnIndex) throws SQLException
    {
        String value = getString(in_columnIndex);
        return null == value ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_16BE));
    }

    @Override
    public InputStream getBinaryStream(int in_columnIndex) throws SQLException
    {
        byte[] value = getBytes(in_columnIndex);
        return null == value ? null : new ByteArrayInputStream(value);
    }

    @Override
    public Reader getCharacterStream(int in_columnIndex) throws SQLException
    {
        String value = getString(in_columnIndex);
        return null == value ? null : new StringReader(value);
    }

    @Override
    public Reader getNCharacterStream(int in_columnIndex) throws SQLException
    {
        return getCharacterStream(in_columnIndex);
    }

    /**
     * @return The value as the Java object of its type: Long, Integer, Short, Double, BigDecimal, Boolean,
     *         String, byte[], java.sql.Date, Time or Timestamp; null for NULL.
     */
    @Override
    public Object getObject(int in_columnIndex) throws SQLException
    {
        return getValue(in_columnIndex);
    }

    /**
     * Reads the value as String, Boolean, Byte, Short, Integer, Long, Float, Double, BigDecimal, byte[],
     * java.sql.Date, Time, Timestamp, Object, LocalDate, LocalDateTime, LocalTime, OffsetDateTime,
     * ZonedDateTime, Instant, or any class the value of getObject is an instance of.
     */
    @Override
    public <T> T getObject(int in_columnIndex, Class<T> in_type) throws SQLException
    {
        checkIfOpen();
        if (null == in_type)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_ARGUMENT,
                m_warningListener, ExceptionType.DEFAULT, null, "getObject");
        }
        Object result;
        if (String.class == in_type)
        {
            result = getString(in_columnIndex);
        }
        else if (Boolean.class == in_type)
        {
            boolean value = getBoolean(in_columnIndex);
            result = m_wasNull ? null : value;
        }
        else if (Byte.class == in_type)
        {
            byte value = getByte(in_columnIndex);
            result = m_wasNull ? null : value;
        }
        else if (Short.class == in_type)
        {
            short value = getShort(in_columnIndex);
            result = m_wasNull ? null : value;
        }
        else if (Integer.class == in_type)
        {
            int value = getInt(in_columnIndex);
            result = m_wasNull ? null : value;
        }
        else if (Long.class == in_type)
        {
            long value = getLong(in_columnIndex);
            result = m_wasNull ? null : value;
        }
        else if (Float.class == in_type)
        {
            float value = getFloat(in_columnIndex);
            result = m_wasNull ? null : value;
        }
        else if (Double.class == in_type)
        {
            double value = getDouble(in_columnIndex);
            result = m_wasNull ? null : value;
        }
        else if (BigDecimal.class == in_type)
        {
            result = getBigDecimal(in_columnIndex);
        }
        else if (byte[].class == in_type)
        {
            result = getBytes(in_columnIndex);
        }
        else if (Date.class == in_type)
        {
            result = getDate(in_columnIndex);
        }
        else if (Time.class == in_type)
        {
            result = getTime(in_columnIndex);
        }
        else if (Timestamp.class == in_type)
        {
            result = getTimestamp(in_columnIndex);
        }
        else if (Object.class == in_type)
        {
            result = getObject(in_columnIndex);
        }
        else if (s_getters.containsKey(in_type))
        {
            checkColumn(in_columnIndex);
            @SuppressWarnings("unchecked")
            Getter<T> getter = (Getter<T>) s_getters.get(in_type);
            return getter.get(m_indexedDataSource, in_columnIndex - 1, in_type);
        }
        else
        {
            result = getObject(in_columnIndex);
            if (null != result && !in_type.isInstance(result))
            {
                throw conversionFailed(result, in_type.getName());
            }
        }
        return in_type.cast(result);
    }

    @Override
    public Object getObject(int in_columnIndex, Map<String, Class<?>> in_map) throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public Ref getRef(int in_columnIndex) throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public Blob getBlob(int in_columnIndex) throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public Clob getClob(int in_columnIndex) throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public Array getArray(int in_columnIndex) throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public URL getURL(int in_columnIndex) throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public RowId getRowId(int in_columnIndex) throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public NClob getNClob(int in_columnIndex) throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    @Override
    public SQLXML getSQLXML(int in_columnIndex) throws SQLException
    {
        checkIfOpen();
        throw notCapable();
    }

    // ======================== Getters by label ========================

    @Override
    public String getString(String in_columnLabel) throws SQLException
    {
        return getString(findColumn(in_columnLabel));
    }

    @Override
    public String getNString(String in_columnLabel) throws SQLException
    {
        return getNString(findColumn(in_columnLabel));
    }

    @Override
    public boolean getBoolean(String in_columnLabel) throws SQLException
    {
        return getBoolean(findColumn(in_columnLabel));
    }

    @Override
    public byte getByte(String in_columnLabel) throws SQLException
    {
        return getByte(findColumn(in_columnLabel));
    }

    @Override
    public short getShort(String in_columnLabel) throws SQLException
    {
        return getShort(findColumn(in_columnLabel));
    }

    @Override
    public int getInt(String in_columnLabel) throws SQLException
    {
        return getInt(findColumn(in_columnLabel));
    }

    @Override
    public long getLong(String in_columnLabel) throws SQLException
    {
        return getLong(findColumn(in_columnLabel));
    }

    @Override
    public float getFloat(String in_columnLabel) throws SQLException
    {
        return getFloat(findColumn(in_columnLabel));
    }

    @Override
    public double getDouble(String in_columnLabel) throws SQLException
    {
        return getDouble(findColumn(in_columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String in_columnLabel) throws SQLException
    {
        return getBigDecimal(findColumn(in_columnLabel));
    }

    /**
     * @deprecated As in {@link ResultSet}; the value is rounded half up to the scale.
     */
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String in_columnLabel, int in_scale) throws SQLException
    {
        return getBigDecimal(findColumn(in_columnLabel), in_scale);
    }

    @Override
    public byte[] getBytes(String in_columnLabel) throws SQLException
    {
        return getBytes(findColumn(in_columnLabel));
    }

    @Override
    public Date getDate(String in_columnLabel) throws SQLException
    {
        return getDate(findColumn(in_columnLabel));
    }

    @Override
    public Date getDate(String in_columnLabel, Calendar in_calendar) throws SQLException
    {
        return getDate(findColumn(in_columnLabel), in_calendar);
    }

    @Override
    public Time getTime(String in_columnLabel) throws SQLException
    {
        return getTime(findColumn(in_columnLabel));
    }

    @Override
    public Time getTime(String in_columnLabel, Calendar in_calendar) throws SQLException
    {
        return getTime(findColumn(in_columnLabel), in_calendar);
    }

    @Override
    public Timestamp getTimestamp(String in_columnLabel) throws SQLException
    {
        return getTimestamp(findColumn(in_columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String in_columnLabel, Calendar in_calendar) throws SQLException
    {
        return getTimestamp(findColumn(in_columnLabel), in_calendar);
    }

    @Override
    public InputStream getAsciiStream(String in_columnLabel) throws SQLException
    {
        return getAsciiStream(findColumn(in_columnLabel));
    }

    /**
     * @deprecated As in {@link ResultSet}; the stream gives the UTF-16 big-endian bytes of the text.
     */
    @Override
    @Deprecated
    public InputStream getUnicodeStream(String in_columnLabel) throws SQLException
    {
        return getUnicodeStream(findColumn(in_columnLabel));
    }

    @Override
    public InputStream getBinaryStream(String in_columnLabel) throws SQLException
    {
        return getBinaryStream(findColumn(in_columnLabel));
    }

    @Override
    public Reader getCharacterStream(String in_columnLabel) throws SQLException
    {
        return getCharacterStream(findColumn(in_columnLabel));
    }

    @Override
    public Reader getNCharacterStream(String in_columnLabel) throws SQLException
    {
        return getNCharacterStream(findColumn(in_columnLabel));
    }

    @Override
    public Object getObject(String in_columnLabel) throws SQLException
    {
        return getObject(findColumn(in_columnLabel));
    }

    @Override
    public <T> T getObject(String in_columnLabel, Class<T> in_type) throws SQLException
    {
        return getObject(findColumn(in_columnLabel), in_type);
    }

    @Override
    public Object getObject(String in_columnLabel, Map<String, Class<?>> in_map) throws SQLException
    {
        return getObject(findColumn(in_columnLabel), in_map);
    }

    @Override
    public Ref getRef(String in_columnLabel) throws SQLException
    {
        return getRef(findColumn(in_columnLabel));
    }

    @Override
    public Blob getBlob(String in_columnLabel) throws SQLException
    {
        return getBlob(findColumn(in_columnLabel));
    }

    @Override
    public Clob getClob(String in_columnLabel) throws SQLException
    {
        return getClob(findColumn(in_columnLabel));
    }

    @Override
    public Array getArray(String in_columnLabel) throws SQLException
    {
        return getArray(findColumn(in_columnLabel));
    }

    @Override
    public URL getURL(String in_columnLabel) throws SQLException
    {
        return getURL(findColumn(in_columnLabel));
    }

    @Override
    public RowId getRowId(String in_columnLabel) throws SQLException
    {
        return getRowId(findColumn(in_columnLabel));
    }

    @Override
    public NClob getNClob(String in_columnLabel) throws SQLException
    {
        return getNClob(findColumn(in_columnLabel));
    }

    @Override
    public SQLXML getSQLXML(String in_columnLabel) throws SQLException
    {
        return getSQLXML(findColumn(in_columnLabel));
    }

    // ======================== Updating: not supported, the result set is read only ========================

    @Override
    public boolean rowUpdated() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public boolean rowDeleted() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void insertRow() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void deleteRow() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void refreshRow() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        throw notCapable();
    }

    // ======================== Updating columns: not supported ========================

    @Override
    public void updateNull(int in_columnIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBoolean(int in_columnIndex, boolean in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateByte(int in_columnIndex, byte in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateShort(int in_columnIndex, short in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateInt(int in_columnIndex, int in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateLong(int in_columnIndex, long in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateFloat(int in_columnIndex, float in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateDouble(int in_columnIndex, double in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBigDecimal(int in_columnIndex, BigDecimal in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateString(int in_columnIndex, String in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBytes(int in_columnIndex, byte[] in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateDate(int in_columnIndex, Date in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateTime(int in_columnIndex, Time in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateTimestamp(int in_columnIndex, Timestamp in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateAsciiStream(int in_columnIndex, InputStream in_value, int in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBinaryStream(int in_columnIndex, InputStream in_value, int in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateCharacterStream(int in_columnIndex, Reader in_value, int in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateObject(int in_columnIndex, Object in_value, int in_scaleOrLength) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateObject(int in_columnIndex, Object in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNull(String in_columnLabel) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBoolean(String in_columnLabel, boolean in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateByte(String in_columnLabel, byte in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateShort(String in_columnLabel, short in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateInt(String in_columnLabel, int in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateLong(String in_columnLabel, long in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateFloat(String in_columnLabel, float in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateDouble(String in_columnLabel, double in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBigDecimal(String in_columnLabel, BigDecimal in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateString(String in_columnLabel, String in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBytes(String in_columnLabel, byte[] in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateDate(String in_columnLabel, Date in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateTime(String in_columnLabel, Time in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateTimestamp(String in_columnLabel, Timestamp in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateAsciiStream(String in_columnLabel, InputStream in_value, int in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBinaryStream(String in_columnLabel, InputStream in_value, int in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateCharacterStream(String in_columnLabel, Reader in_value, int in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateObject(String in_columnLabel, Object in_value, int in_scaleOrLength) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateObject(String in_columnLabel, Object in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateRow() throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateRef(int in_columnIndex, Ref in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateRef(String in_columnLabel, Ref in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBlob(int in_columnIndex, Blob in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBlob(String in_columnLabel, Blob in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateClob(int in_columnIndex, Clob in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateClob(String in_columnLabel, Clob in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateArray(int in_columnIndex, Array in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateArray(String in_columnLabel, Array in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateRowId(int in_columnIndex, RowId in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateRowId(String in_columnLabel, RowId in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNString(int in_columnIndex, String in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNString(String in_columnLabel, String in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNClob(int in_columnIndex, NClob in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNClob(String in_columnLabel, NClob in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateSQLXML(int in_columnIndex, SQLXML in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateSQLXML(String in_columnLabel, SQLXML in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNCharacterStream(int in_columnIndex, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNCharacterStream(String in_columnLabel, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateAsciiStream(int in_columnIndex, InputStream in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBinaryStream(int in_columnIndex, InputStream in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateCharacterStream(int in_columnIndex, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateAsciiStream(String in_columnLabel, InputStream in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBinaryStream(String in_columnLabel, InputStream in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateCharacterStream(String in_columnLabel, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBlob(int in_columnIndex, InputStream in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBlob(String in_columnLabel, InputStream in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateClob(int in_columnIndex, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateClob(String in_columnLabel, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNClob(int in_columnIndex, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNClob(String in_columnLabel, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNCharacterStream(int in_columnIndex, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNCharacterStream(String in_columnLabel, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateAsciiStream(int in_columnIndex, InputStream in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBinaryStream(int in_columnIndex, InputStream in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateCharacterStream(int in_columnIndex, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateAsciiStream(String in_columnLabel, InputStream in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBinaryStream(String in_columnLabel, InputStream in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateCharacterStream(String in_columnLabel, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBlob(int in_columnIndex, InputStream in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateBlob(String in_columnLabel, InputStream in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateClob(int in_columnIndex, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateClob(String in_columnLabel, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNClob(int in_columnIndex, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateNClob(String in_columnLabel, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateObject(
        int in_columnIndex,
        Object in_value,
        SQLType in_targetSqlType,
        int in_scaleOrLength) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateObject(
        String in_columnLabel,
        Object in_value,
        SQLType in_targetSqlType,
        int in_scaleOrLength) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateObject(int in_columnIndex, Object in_value, SQLType in_targetSqlType) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void updateObject(String in_columnLabel, Object in_value, SQLType in_targetSqlType) throws SQLException
    {
        throw notCapable();
    }

    // ======================== For subclasses ========================

    /**
     * @return The listener that receives the warnings of the result set.
     */
    protected IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * @throws SQLException RESULTSET_CLOSED if the result set is closed.
     */
    protected void checkIfOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.RESULTSET_CLOSED,
                m_warningListener, ExceptionType.DEFAULT);
        }
    }

    // ======================== Reading and converting ========================

    /**
     * Reads the value of a column of the current row, and remembers whether it was NULL.
     *
     * @param in_column The 1-based column.
     * @return The value: the object the DSI result set put in the wrapper; null for NULL.
     */
    private Object getValue(int in_column) throws SQLException
    {
        checkIfOpen();
        checkColumn(in_column);
        if (0 == m_rowNumber || m_isAfterLast)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.NO_CURRENT_ROW,
                m_warningListener, ExceptionType.DEFAULT);
        }
        try
        {
            m_resultSet.getData(in_column - 1, 0, -1, m_data);
        }
        catch (ErrorException | RuntimeException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        Object value = m_data.getObject();
        m_wasNull = null == value;
        return value;
    }

    private void checkColumn(int in_column) throws SQLException
    {
        if (1 > in_column || m_columns.size() < in_column)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_COLUMN_INDEX,
                m_warningListener, ExceptionType.DEFAULT, String.valueOf(in_column));
        }
    }

    private boolean hasMoreRows() throws SQLException
    {
        try
        {
            return m_resultSet.hasMoreRows();
        }
        catch (ErrorException | RuntimeException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * @param in_value A value; null for NULL.
     * @return The value as text, as getString gives it.
     */
    private static String toText(Object in_value)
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
                hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
                hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
            }
            return new String(hex);
        }
        if (in_value instanceof BigDecimal)
        {
            return ((BigDecimal) in_value).toPlainString();
        }
        return in_value.toString();
    }

    /**
     * Converts a value to an integer of a range: numbers are truncated toward zero, BOOLEAN is 1 or 0, and
     * text must be a number.
     *
     * @return The value; 0 for NULL.
     * @throws SQLException 22003 if the value is out of the range, 22018 if it cannot be converted.
     */
    private long toIntegral(Object in_value, long in_min, long in_max, String in_target) throws SQLException
    {
        if (null == in_value)
        {
            return 0;
        }
        if (in_value instanceof Long || in_value instanceof Integer || in_value instanceof Short
            || in_value instanceof Byte)
        {
            long result = ((Number) in_value).longValue();
            if (in_min > result || in_max < result)
            {
                throw outOfRange(in_value, in_target);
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
        else if (in_value instanceof Double || in_value instanceof Float)
        {
            double value = ((Number) in_value).doubleValue();
            if (Double.isInfinite(value))
            {
                throw outOfRange(in_value, in_target);
            }
            number = Double.isNaN(value) ? null : new BigDecimal(value);
        }
        else
        {
            number = numberToBigDecimal(in_value);
        }
        if (null == number)
        {
            throw conversionFailed(in_value, in_target);
        }
        if (MAX_INTEGRAL_DIGITS < number.precision() - number.scale())
        {
            throw outOfRange(in_value, in_target);
        }
        BigDecimal truncated = number.setScale(0, RoundingMode.DOWN);
        if (0 > truncated.compareTo(BigDecimal.valueOf(in_min)) || 0 < truncated.compareTo(BigDecimal.valueOf(in_max)))
        {
            throw outOfRange(in_value, in_target);
        }
        return truncated.longValueExact();
    }

    /**
     * Converts a value to a double: numbers, BOOLEAN as 1 or 0, text that is a number (or NaN, Infinity,
     * -Infinity, inf, -inf in any case).
     *
     * @return The value; 0 for NULL.
     * @throws SQLException 22003 if a finite value is out of the range of a double, 22018 if it cannot be
     *                      converted.
     */
    private double toDouble(Object in_value, String in_target) throws SQLException
    {
        if (null == in_value)
        {
            return 0;
        }
        if (in_value instanceof Double || in_value instanceof Float || in_value instanceof Long
            || in_value instanceof Integer || in_value instanceof Short || in_value instanceof Byte)
        {
            return ((Number) in_value).doubleValue();
        }
        if (in_value instanceof Boolean)
        {
            return (Boolean) in_value ? 1 : 0;
        }
        BigDecimal number;
        if (in_value instanceof String)
        {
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
            throw conversionFailed(in_value, in_target);
        }
        double result = number.doubleValue();
        if (Double.isInfinite(result))
        {
            throw outOfRange(in_value, in_target);
        }
        return result;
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
    private LocalDate toLocalDate(Object in_value) throws SQLException
    {
        if (in_value instanceof Date)
        {
            return ((Date) in_value).toLocalDate();
        }
        if (in_value instanceof Timestamp)
        {
            return ((Timestamp) in_value).toLocalDateTime().toLocalDate();
        }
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
        throw conversionFailed(in_value, DATE);
    }

    /**
     * @return The time of day of a TIME, a TIMESTAMP, or text in the JDBC time or timestamp format.
     */
    private LocalTime toLocalTime(Object in_value) throws SQLException
    {
        if (in_value instanceof Time)
        {
            return timeToLocalTime((Time) in_value);
        }
        if (in_value instanceof Timestamp)
        {
            return ((Timestamp) in_value).toLocalDateTime().toLocalTime();
        }
        if (in_value instanceof String)
        {
            LocalDateTime timestamp = parseTimestamp((String) in_value);
            if (null != timestamp)
            {
                return timestamp.toLocalTime();
            }
            try
            {
                return NonTrivialJDBCConversions.stringToLocalTime((String) in_value, NANOSECOND_DIGITS, null);
            }
            catch (ConversionFailed e)
            {
                throw conversionFailed(in_value, TIME);
            }
        }
        throw conversionFailed(in_value, TIME);
    }

    /**
     * @return The date and time of a TIMESTAMP, a DATE (at midnight), a TIME (on 1970-01-01), or text in the
     *         JDBC timestamp or date format.
     */
    private LocalDateTime toLocalDateTime(Object in_value) throws SQLException
    {
        if (in_value instanceof Timestamp)
        {
            return ((Timestamp) in_value).toLocalDateTime();
        }
        if (in_value instanceof Date)
        {
            return ((Date) in_value).toLocalDate().atStartOfDay();
        }
        if (in_value instanceof Time)
        {
            return LocalDate.of(1970, 1, 1).atTime(timeToLocalTime((Time) in_value));
        }
        if (in_value instanceof String)
        {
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
        throw conversionFailed(in_value, TIMESTAMP);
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
        Matcher matcher = TIMESTAMP_PATTERN.matcher(in_text.trim());
        if (!matcher.matches())
        {
            return null;
        }
        String fraction = null == matcher.group(7) ? "" : matcher.group(7);
        fraction = (fraction + "000000000").substring(0, NANOSECOND_DIGITS);
        try
        {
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
     * @return The time of day of a java.sql.Time in the JVM's time zone, with its milliseconds.
     */
    private static LocalTime timeToLocalTime(Time in_time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(in_time);
        return LocalTime.of(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND) * 1000000);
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
            return Date.valueOf(in_date);
        }
        Calendar calendar = (Calendar) in_calendar.clone();
        calendar.clear();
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
        Calendar calendar = null == in_calendar ? Calendar.getInstance() : (Calendar) in_calendar.clone();
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1, in_time.getHour(), in_time.getMinute(), in_time.getSecond());
        calendar.set(Calendar.MILLISECOND, in_time.getNano() / 1000000);
        return new Time(calendar.getTimeInMillis());
    }

    /**
     * @param in_timestamp A date and time.
     * @param in_calendar  The calendar whose time zone the date and time are in; null for the JVM's time zone.
     * @return The java.sql.Timestamp of the date and time in the time zone, with its nanoseconds.
     */
    private static Timestamp makeTimestamp(LocalDateTime in_timestamp, Calendar in_calendar)
    {
        if (null == in_calendar)
        {
            return Timestamp.valueOf(in_timestamp);
        }
        Calendar calendar = (Calendar) in_calendar.clone();
        calendar.clear();
        calendar.set(in_timestamp.getYear(), in_timestamp.getMonthValue() - 1, in_timestamp.getDayOfMonth(),
            in_timestamp.getHour(), in_timestamp.getMinute(), in_timestamp.getSecond());
        Timestamp result = new Timestamp(calendar.getTimeInMillis());
        result.setNanos(in_timestamp.getNano());
        return result;
    }

    // ======================== Errors ========================

    /**
     * @return An SQLDataException (22018): the value cannot be converted to the type.
     */
    private SQLException conversionFailed(Object in_value, String in_target)
    {
        return ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.CONVERSION_FAILED, m_warningListener,
            ExceptionType.DATA, toText(in_value), in_target);
    }

    /**
     * @return An SQLDataException (22003): the value is out of the range of the type.
     */
    private SQLException outOfRange(Object in_value, String in_target)
    {
        ErrorException error = new ErrorException(DiagState.DIAG_NUM_VAL_OUT_OF_RANGE, JDBCMessageKey.COMPONENT_ID,
            JDBCMessageKey.CONVERSION_FAILED.name(), new String[] { toText(in_value), in_target }, null);
        return ExceptionConverter.getInstance().toSQLException(error, m_warningListener, m_logger);
    }

    private SQLException notCapable()
    {
        return ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener,
            ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    /**
     * @return The SQLException of a scrolling method: the result set is TYPE_FORWARD_ONLY.
     */
    private SQLException forwardOnly() throws SQLException
    {
        checkIfOpen();
        return ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener,
            ExceptionType.DEFAULT);
    }

    /**
     * The current row over 0-based column indexes, for the getters of the java.time classes.
     */
    private final class ZeroBasedDataSource implements IndexedJDBCDataSource
    {
        @Override
        public Date getDate(int zeroBasedColumnIndex) throws SQLException
        {
            return SResultSet.this.getDate(zeroBasedColumnIndex + 1);
        }

        @Override
        public Timestamp getTimestamp(int zeroBasedColumnIndex) throws SQLException
        {
            return SResultSet.this.getTimestamp(zeroBasedColumnIndex + 1);
        }

        /**
         * As ResultSet.getString, except that a TIME keeps its milliseconds (hh:mm:ss.fff), so that a
         * LocalTime read from it does too.
         */
        @Override
        public String getString(int zeroBasedColumnIndex) throws SQLException
        {
            Object value = getValue(zeroBasedColumnIndex + 1);
            if (value instanceof Time)
            {
                LocalTime time = timeToLocalTime((Time) value);
                int millis = time.getNano() / 1000000;
                return String.format(Locale.ROOT, "%02d:%02d:%02d", time.getHour(), time.getMinute(), time.getSecond())
                    + (0 == millis ? "" : String.format(Locale.ROOT, ".%03d", millis));
            }
            return toText(value);
        }

        @Override
        public IWarningListener getWarningListener()
        {
            return m_warningListener;
        }
    }
}
