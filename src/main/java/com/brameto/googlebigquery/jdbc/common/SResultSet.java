/*
 * Presents a DSI result set to callers as a JDBC ResultSet that moves forward only and never
 * updates. A classic DSI result set is first wrapped in ClassicResultSet, which builds one
 * DataWrapperSource per column, so both constructors end up holding a single future-style result
 * set in m_resultSet. next moves the DSI cursor and counts rows in m_rowNumber, stopping early at
 * m_maxRows when that is positive, and m_isAfterLast records that the rows have run out. Each
 * getter by label resolves the label with findColumn and calls the getter by index. Each getter by
 * index goes through read, which checks the column and the current row, lets the column's source
 * convert the value, and records NULL for wasNull. Scrolling, updating and the unsupported object
 * types throw; after close, the methods that call checkIfOpen fail with RESULTSET_CLOSED.
 */
package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.dsi.core.utilities.impl.future.JDBCDataSource;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSource;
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

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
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
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A forward-only, read-only JDBC result set over a DSI result set: a future one
 * ({@link com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResultSet}), or a classic
 * {@link IResultSet}, whose columns are read through a source over the values its getData gives.
 * <p>
 * The getters read the value of a column of the current row through the column's
 * {@link IJDBCDataSource}, which converts it to the type asked for (for the classic result set, as
 * {@link JDBCDataSource} does):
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

    /**
     * Runs once when the class loads. getObject(int, Class) looks up the requested class here
     * before anything else, so a class that addGetters registers never reaches the column source's
     * getObject.
     */
    static
    {
        com.brameto.googlebigquery.jdbc.jdbc42.utilities.ResultSetUtilities.addGetters(s_getters);
    }

    /**
     * Both constructors store a future-style result set here, and the classic one arrives wrapped
     * in ClassicResultSet. read takes the column sources from it by 0-based index, and next, close
     * and hasMoreRows drive its cursor.
     */
    private final com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResultSet m_resultSet;

    /**
     * Returned as it is by getStatement, so it may be null, as the constructors document.
     */
    private final Statement m_statement;

    /**
     * Passed to every ExceptionConverter call. getWarnings and clearWarnings act on it only when
     * it is an SWarningListener; with any other listener, or none, getWarnings gives null.
     */
    private final IWarningListener m_warningListener;

    private final ILogger m_logger;

    /**
     * The constructor never lets this go below 0. The value 0 means no limit, so next and isLast
     * test 0 < m_maxRows before they compare it with the row number.
     */
    private final long m_maxRows;

    /**
     * A copy of the DSI select columns, fixed at construction. Its size bounds the valid 1-based
     * indexes in checkColumn, findColumn searches it in order, and getMetaData builds from it.
     */
    private final List<IColumn> m_columns;

    /** The current row over 0-based column indexes, for the getters of the java.time classes. */
    private final IndexedJDBCDataSource m_indexedDataSource = new ZeroBasedDataSource();

    /** The number of rows moved onto; the 1-based number of the current row while on a row. */
    private long m_rowNumber;

    /**
     * Set once the DSI cursor or the row limit runs out, and never cleared. Later next calls
     * return false without touching the DSI result set, and read then reports NO_CURRENT_ROW.
     */
    private boolean m_isAfterLast;

    /**
     * Set by the first close, so later close calls return at once. The methods that call
     * checkIfOpen fail from then on.
     */
    private boolean m_isClosed;

    /**
     * The NULL flag of the last read. next resets it to false, and read sets it from the source
     * only after a get succeeds.
     */
    private boolean m_wasNull;

    /**
     * Only stored and returned; nothing in this class passes it to the DSI result set.
     */
    private int m_fetchSize;

    /**
     * Built on the first getMetaData call from m_columns, then reused for every later call.
     */
    private SResultSetMetaData m_metaData;

    /**
     * @param in_resultSet       The classic DSI result set.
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
        // Wraps the classic result set so the rest of the class deals with one interface. The
        // wrapper builds its column sources before the delegated constructor reads the select
        // columns from the wrapper.
        this(new ClassicResultSet(in_resultSet, in_warningListener), in_statement, in_warningListener, in_logger,
            in_maxRows);
    }

    /**
     * @param in_resultSet       The DSI result set.
     * @param in_statement       The statement that made the result set; null for metadata results.
     * @param in_warningListener Receives the warnings of the result set, and gives the locale and messages
     *                           of its errors.
     * @param in_logger          The logger.
     * @param in_maxRows         The most rows the result set gives; 0 for no limit.
     */
    public SResultSet(
        com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResultSet in_resultSet,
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
        // A negative limit is treated as no limit: for example, -5 becomes 0, which next reads as
        // unlimited.
        m_maxRows = Math.max(0, in_maxRows);
        List<? extends IColumn> columns = in_resultSet.getSelectColumns();
        // The list is copied, and a null list becomes empty. With no columns, checkColumn rejects
        // every index and findColumn rejects every label.
        m_columns = null == columns ? new ArrayList<>() : new ArrayList<>(columns);
        // The listener is registered only when one is given, so null is never registered with the
        // DSI result set.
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
        // Cleared before any move, so wasNull reports false until a getter reads on the new row,
        // and also after next returns false.
        m_wasNull = false;
        // Once after the last row, next keeps returning false without calling the DSI cursor
        // again.
        if (m_isAfterLast)
        {
            return false;
        }
        // The row limit stops the cursor before it moves. With m_maxRows 3, the fourth call sees
        // m_rowNumber 3 and sets m_isAfterLast, so the fourth DSI row is never fetched.
        if (0 < m_maxRows && m_maxRows <= m_rowNumber)
        {
            m_isAfterLast = true;
            return false;
        }
        try
        {
            // m_rowNumber grows only when the DSI cursor actually moved, which keeps it equal to
            // the 1-based number of the current row.
            if (m_resultSet.moveToNextRow())
            {
                ++m_rowNumber;
                return true;
            }
        }
        catch (ErrorException | RuntimeException e)
        {
            // DSI errors and runtime failures both become SQLExceptions. m_isAfterLast is left
            // unchanged here, so a later next asks the DSI cursor again.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        // The DSI cursor has no more rows, so from here on the result set stays after the last
        // row.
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
        // Marked closed before the cursor is closed. If closeCursor throws, the result set still
        // counts as closed and a second close does not try again.
        m_isClosed = true;
        try
        {
            m_resultSet.closeCursor();
        }
        catch (ErrorException | RuntimeException e)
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
        // A null label matches nothing and falls through to INVALID_COLUMN_NAME.
        if (null != in_columnLabel)
        {
            // The first match wins, so when two columns have the same label ignoring case, the
            // lower index is returned.
            for (int i = 0; i < m_columns.size(); ++i)
            {
                IColumn column = m_columns.get(i);
                // The column's label is used when it is set, and its name otherwise. Matching
                // ignores case, so "total" finds a column labelled TOTAL.
                String label = null == column.getLabel() ? column.getName() : column.getLabel();
                if (in_columnLabel.equalsIgnoreCase(label))
                {
                    // Turns the 0-based list position into the 1-based JDBC index, so the third
                    // column gives 3.
                    return i + 1;
                }
            }
        }
        // Reached for a null label as well as for one that matches no column; the label is passed
        // as the message argument.
        throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_COLUMN_NAME, m_warningListener,
            ExceptionType.DEFAULT, in_columnLabel);
    }

    @Override
    public int getRow() throws SQLException
    {
        checkIfOpen();
        // Gives 0 after the last row, and also before the first next because m_rowNumber is then
        // 0. On a row it gives the row number, capped at Integer.MAX_VALUE because the count is a
        // long.
        return m_isAfterLast ? 0 : (int) Math.min(Integer.MAX_VALUE, m_rowNumber);
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        checkIfOpen();
        // True only before any next and only when a row is waiting, so an empty result set is
        // never before first. hasMoreRows may throw DRIVER_NOT_CAPABLE when the DSI result set can
        // report neither way.
        return !m_isAfterLast && 0 == m_rowNumber && hasMoreRows();
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        checkIfOpen();
        // Needs at least one row moved onto, so an empty result set that has run out reports
        // false.
        return m_isAfterLast && 0 < m_rowNumber;
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        checkIfOpen();
        // True while on row 1. After the last row it is false, even when row 1 was the only row.
        return !m_isAfterLast && 1 == m_rowNumber;
    }

    @Override
    public boolean isLast() throws SQLException
    {
        checkIfOpen();
        // Before the first next, and after the last row, no row is current, so no row can be the
        // last.
        if (m_isAfterLast || 0 == m_rowNumber)
        {
            return false;
        }
        // Short-circuits at the row limit: with m_maxRows 2 and the cursor on row 2, the result is
        // true without asking the DSI result set. Otherwise the row is last when nothing follows
        // it.
        return (0 < m_maxRows && m_maxRows <= m_rowNumber) || !hasMoreRows();
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        // Every scrolling method fails through forwardOnly, which checks the open state first, so
        // a closed result set gives RESULTSET_CLOSED instead.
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
        // Created on the first request and cached. m_columns never changes, so the same metadata
        // object serves every later call.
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
        // Only an SWarningListener holds SQLWarnings; with any other listener, or none, the answer
        // is null.
        return m_warningListener instanceof SWarningListener
            ? ((SWarningListener) m_warningListener).getSQLWarnings()
            : null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkIfOpen();
        // With any other kind of listener this does nothing, and no error is raised.
        if (m_warningListener instanceof SWarningListener)
        {
            ((SWarningListener) m_warningListener).clear();
        }
    }

    @Override
    public String getCursorName() throws SQLException
    {
        checkIfOpen();
        // checkIfOpen runs first, so a closed result set reports RESULTSET_CLOSED rather than
        // DRIVER_NOT_CAPABLE. The same order holds for every unsupported getter below.
        throw notCapable();
    }

    @Override
    public int getType() throws SQLException
    {
        checkIfOpen();
        // Fixed answers; no setter changes type, concurrency, holdability or fetch direction.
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
        // Any value but FETCH_FORWARD fails with INVALID_ARGUMENT, the value and the method name
        // being the message arguments.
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
        // Negative sizes are rejected. Zero is accepted and stored like any other size.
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
        // Only this object's own class, or a type it implements or extends, unwraps. A null class
        // or any other type is INVALID_ARGUMENT, so the DSI result set is never handed out this
        // way.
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
        // Agrees with unwrap: true exactly when unwrap would return this object instead of
        // throwing.
        return null != in_iface && in_iface.isInstance(this);
    }

    // ======================== Getters by index ========================

    @Override
    public String getString(int in_columnIndex) throws SQLException
    {
        // The type name passed to read is only what a conversion error names, VARCHAR here. The
        // column's source does the conversion itself.
        return read(in_columnIndex, JDBCType.VARCHAR.getName(), IJDBCDataSource::getString);
    }

    @Override
    public String getNString(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.NVARCHAR.getName(), IJDBCDataSource::getNString);
    }

    @Override
    public boolean getBoolean(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.BOOLEAN.getName(), IJDBCDataSource::getBoolean);
    }

    @Override
    public byte getByte(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.TINYINT.getName(), IJDBCDataSource::getByte);
    }

    @Override
    public short getShort(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.SMALLINT.getName(), IJDBCDataSource::getShort);
    }

    @Override
    public int getInt(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.INTEGER.getName(), IJDBCDataSource::getInt);
    }

    @Override
    public long getLong(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.BIGINT.getName(), IJDBCDataSource::getLong);
    }

    @Override
    public float getFloat(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.REAL.getName(), IJDBCDataSource::getFloat);
    }

    @Override
    public double getDouble(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.DOUBLE.getName(), IJDBCDataSource::getDouble);
    }

    @Override
    public BigDecimal getBigDecimal(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.DECIMAL.getName(), IJDBCDataSource::getBigDecimal);
    }

    /**
     * @deprecated As in {@link ResultSet}; the value is rounded half up to the scale.
     */
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int in_columnIndex, int in_scale) throws SQLException
    {
        // The lambda captures the scale and passes it to the source, which does the rounding.
        return read(in_columnIndex, JDBCType.DECIMAL.getName(), in_source -> in_source.getBigDecimal(in_scale));
    }

    @Override
    public byte[] getBytes(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.VARBINARY.getName(), IJDBCDataSource::getBytes);
    }

    @Override
    public Date getDate(int in_columnIndex) throws SQLException
    {
        // Passes a null calendar to the source's getDate. The forms that take a calendar pass
        // theirs on unchanged, and the time and timestamp getters follow the same pattern.
        return getDate(in_columnIndex, null);
    }

    @Override
    public Date getDate(int in_columnIndex, Calendar in_calendar) throws SQLException
    {
        return read(in_columnIndex, JDBCType.DATE.getName(), in_source -> in_source.getDate(in_calendar));
    }

    @Override
    public Time getTime(int in_columnIndex) throws SQLException
    {
        return getTime(in_columnIndex, null);
    }

    @Override
    public Time getTime(int in_columnIndex, Calendar in_calendar) throws SQLException
    {
        return read(in_columnIndex, JDBCType.TIME.getName(), in_source -> in_source.getTime(in_calendar));
    }

    @Override
    public Timestamp getTimestamp(int in_columnIndex) throws SQLException
    {
        return getTimestamp(in_columnIndex, null);
    }

    @Override
    public Timestamp getTimestamp(int in_columnIndex, Calendar in_calendar) throws SQLException
    {
        return read(in_columnIndex, JDBCType.TIMESTAMP.getName(), in_source -> in_source.getTimestamp(in_calendar));
    }

    @Override
    public InputStream getAsciiStream(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.VARCHAR.getName(), IJDBCDataSource::getAsciiStream);
    }

    /**
     * @deprecated As in {@link ResultSet}; the stream gives the UTF-16 big-endian bytes of the text.
     */
    @Override
    @Deprecated
    public InputStream getUnicodeStream(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.VARCHAR.getName(), IJDBCDataSource::getUnicodeStream);
    }

    @Override
    public InputStream getBinaryStream(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.VARBINARY.getName(), IJDBCDataSource::getBinaryStream);
    }

    @Override
    public Reader getCharacterStream(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.VARCHAR.getName(), IJDBCDataSource::getCharacterStream);
    }

    @Override
    public Reader getNCharacterStream(int in_columnIndex) throws SQLException
    {
        return read(in_columnIndex, JDBCType.NVARCHAR.getName(), IJDBCDataSource::getNCharacterStream);
    }

    /**
     * @return The value as the Java object of its type: Byte, Short, Integer, Long, Double, BigDecimal,
     *         Boolean, String, byte[], java.sql.Date, Time or Timestamp ...; null for NULL.
     */
    @Override
    public Object getObject(int in_columnIndex) throws SQLException
    {
        // JAVA_OBJECT names the target in a conversion error, since the source chooses the class
        // of the object.
        return read(in_columnIndex, JDBCType.JAVA_OBJECT.getName(), IJDBCDataSource::getObject);
    }

    /**
     * Reads the value as LocalDate, LocalDateTime, LocalTime, OffsetDateTime, ZonedDateTime or Instant with
     * the getters of the java.time classes, and as any other class the column's source reads it as (String,
     * Boolean, Byte, Short, Integer, Long, Float, Double, BigDecimal, byte[], java.sql.Date, Time,
     * Timestamp, Object, or a class the value is an instance of).
     */
    @Override
    public <T> T getObject(int in_columnIndex, Class<T> in_type) throws SQLException
    {
        // Runs before the null check, so a closed result set reports RESULTSET_CLOSED even when
        // the type is null.
        checkIfOpen();
        if (null == in_type)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_ARGUMENT,
                m_warningListener, ExceptionType.DEFAULT, null, "getObject");
        }
        // The java.time classes go through the registered getters, which read through
        // m_indexedDataSource with a 0-based index. Column 3 is passed as 2, and
        // ZeroBasedDataSource adds the 1 back before the public getters and read run.
        if (s_getters.containsKey(in_type))
        {
            @SuppressWarnings("unchecked")
            Getter<T> getter = (Getter<T>) s_getters.get(in_type);
            return getter.get(m_indexedDataSource, in_columnIndex - 1, in_type);
        }
        // Any other class goes to the source's getObject, and a conversion error names the class,
        // for example java.lang.Integer.
        return read(in_columnIndex, in_type.getName(), in_source -> in_source.getObject(in_type));
    }

    @Override
    public Object getObject(int in_columnIndex, Map<String, Class<?>> in_map) throws SQLException
    {
        // Type maps are not supported; the map is never read.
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
        // findColumn checks the open state and resolves the label first. An unknown label is
        // therefore INVALID_COLUMN_NAME before read checks for a current row.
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
        // The label is resolved even though the index form then fails, so an unknown label reports
        // INVALID_COLUMN_NAME rather than DRIVER_NOT_CAPABLE. The same holds for the other
        // unsupported getters by label below.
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
        // Unlike the getters, the row methods and update methods do not call checkIfOpen. On a
        // closed result set they still give DRIVER_NOT_CAPABLE.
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
        // Every column update fails the same way, whatever its arguments. The forms by label
        // resolve no label, so an unknown label also gives DRIVER_NOT_CAPABLE.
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
        // The same listener this class passes to ExceptionConverter and to the constructor's DSI
        // result set.
        return m_warningListener;
    }

    /**
     * @throws SQLException RESULTSET_CLOSED if the result set is closed.
     */
    protected void checkIfOpen() throws SQLException
    {
        // m_isClosed is set only by close and never cleared. Once this throws, it throws for the
        // rest of the object's life.
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.RESULTSET_CLOSED,
                m_warningListener, ExceptionType.DEFAULT);
        }
    }

    // ======================== Reading ========================

    /**
     * Reads the value of a column of the current row through the column's source, and remembers whether
     * it was NULL.
     *
     * @param in_column The 1-based column.
     * @param in_target The type the value is read as, as a failed conversion names it.
     * @param in_getter Reads the value from the source.
     * @return The value.
     * @throws SQLException If there is no such column or current row, or the value cannot be read; a value
     *                      that cannot be converted is an SQLDataException with SQLSTATE 22018, one out of
     *                      the range of the type one with SQLSTATE 22003.
     */
    private <T> T read(int in_column, String in_target, SourceGetter<T> in_getter) throws SQLException
    {
        // The order of the checks matters: closed state, then the column index, then the current
        // row. A bad index on a closed result set reports RESULTSET_CLOSED, and a bad index before
        // the first next reports INVALID_COLUMN_INDEX.
        checkIfOpen();
        checkColumn(in_column);
        // There is no current row before the first next, when m_rowNumber is 0, or after the last
        // row. Rows ended by the row limit also count as after the last.
        if (0 == m_rowNumber || m_isAfterLast)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.NO_CURRENT_ROW,
                m_warningListener, ExceptionType.DEFAULT);
        }
        try
        {
            // The DSI sources are 0-based, so column 1 is source 0.
            IJDBCDataSource source = m_resultSet.getSqlDataSource(in_column - 1);
            T value = in_getter.get(source);
            // The NULL flag is read from the source after the get, so it reflects this read. If
            // the get throws, m_wasNull keeps its value from the previous read.
            m_wasNull = source.wasNull();
            return value;
        }
        catch (ConversionFailed e)
        {
            // A failure of the conversion itself; one with a state of its own (out of range) keeps it.
            if (DiagState.DIAG_GENERAL_ERROR == e.getDiagState())
            {
                // A failure with the general state is rebuilt as the conversion error, SQLSTATE
                // 22018, and names in_target, such as INTEGER for getInt.
                throw ExceptionConverter.getInstance().createConversionException(e, in_target, m_warningListener);
            }
            // Any other state goes through the general converter, which keeps that state; out of
            // range gives SQLSTATE 22003.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        catch (ErrorException | RuntimeException e)
        {
            // Other DSI errors and runtime failures of the source become SQLExceptions here. An
            // SQLException thrown by the getter is not caught and passes through as it is.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    private void checkColumn(int in_column) throws SQLException
    {
        // Valid indexes run from 1 to the column count. With 4 columns, 0 and 5 fail and 1 through
        // 4 pass.
        if (1 > in_column || m_columns.size() < in_column)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_COLUMN_INDEX,
                m_warningListener, ExceptionType.DEFAULT, String.valueOf(in_column));
        }
    }

    /**
     * @return True if a row follows the current one: as the DSI result set tells, or else by its row count.
     * @throws SQLException DRIVER_NOT_CAPABLE if the DSI result set can tell neither.
     */
    private boolean hasMoreRows() throws SQLException
    {
        try
        {
            // The DSI result set's own answer is preferred, and its row count is the fallback.
            // ClassicResultSet always gives the first answer.
            if (m_resultSet.supportsHasMoreRows())
            {
                return m_resultSet.hasMoreRows();
            }
            if (m_resultSet.hasRowCount())
            {
                // With a row count of 10, on row 10 no row follows, while before the first next
                // m_rowNumber 0 is below any positive count. A count of 0 gives false.
                return m_rowNumber < m_resultSet.getRowCount();
            }
        }
        catch (ErrorException | RuntimeException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        // Reached only when the DSI result set can answer neither way; isBeforeFirst and isLast
        // then fail with DRIVER_NOT_CAPABLE.
        throw notCapable();
    }

    // ======================== Errors ========================

    private SQLException notCapable()
    {
        // Returns the exception rather than throwing it, so callers write throw notCapable() and
        // the compiler sees the method end. It does not check the open state.
        return ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener,
            ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    /**
     * @return The SQLException of a scrolling method: the result set is TYPE_FORWARD_ONLY.
     */
    private SQLException forwardOnly() throws SQLException
    {
        // Unlike notCapable, this checks the open state first and uses ExceptionType.DEFAULT,
        // though the message key is the same.
        checkIfOpen();
        return ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener,
            ExceptionType.DEFAULT);
    }

    /**
     * Reads a value from the source of a column.
     *
     * @param <T> The class of the value.
     */
    private interface SourceGetter<T>
    {
        /**
         * Declares SQLException as well as ErrorException, so a lambda may call source methods
         * that throw either. read converts ErrorException and lets SQLException pass.
         */
        T get(IJDBCDataSource in_source) throws ErrorException, SQLException;
    }

    /**
     * The current row over 0-based column indexes, for the getters of the java.time classes.
     */
    private final class ZeroBasedDataSource implements IndexedJDBCDataSource
    {
        @Override
        public Date getDate(int zeroBasedColumnIndex) throws SQLException
        {
            // Adds 1 to go back to the 1-based public getters, so their checks, NULL tracking and
            // conversions apply unchanged.
            return SResultSet.this.getDate(zeroBasedColumnIndex + 1);
        }

        @Override
        public Timestamp getTimestamp(int zeroBasedColumnIndex) throws SQLException
        {
            // Same mapping as getDate: 0-based in, 1-based public getter out.
            return SResultSet.this.getTimestamp(zeroBasedColumnIndex + 1);
        }

        /**
         * Serves the LocalTime getter, which parses this text: the value as a time of day,
         * hh:mm:ss.fffffffff, so that a TIME keeps the fraction of its second (its getString has none).
         */
        @Override
        public String getString(int zeroBasedColumnIndex) throws SQLException
        {
            // Reads the value as LocalTime straight from the source through read, not through the
            // public getString, whose text for a TIME has no fraction of a second.
            LocalTime time = read(zeroBasedColumnIndex + 1, LocalTime.class.getName(),
                in_source -> in_source.getObject(LocalTime.class));
            // Always prints nine fraction digits, and Locale.ROOT keeps the digits ASCII whatever
            // the default locale is. 13:05:07 with 250 ms gives 13:05:07.250000000, and NULL stays
            // null.
            return null == time ? null : String.format(Locale.ROOT, "%02d:%02d:%02d.%09d", time.getHour(),
                time.getMinute(), time.getSecond(), time.getNano());
        }

        @Override
        public IWarningListener getWarningListener()
        {
            return m_warningListener;
        }
    }

    /**
     * A classic DSI result set as a future one: the source of each column reads the value that the classic
     * result set's getData puts in a DataWrapper.
     */
    private static final class ClassicResultSet
        implements com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResultSet
    {
        private final IResultSet m_resultSet;

        private final List<ColumnMetadata> m_columns;

        /**
         * One source per column, built once in the constructor and reused for every row, in column
         * order, so index i is column i.
         */
        private final List<IJDBCDataSource> m_sources = new ArrayList<>();

        /**
         * @param in_resultSet       The classic result set.
         * @param in_warningListener Receives the warnings of the sources.
         */
        ClassicResultSet(IResultSet in_resultSet, IWarningListener in_warningListener)
        {
            m_resultSet = in_resultSet;
            List<ColumnMetadata> columns = in_resultSet.getSelectColumns();
            // A null list becomes empty, so no sources are built. A non-null list is kept as
            // given, not copied.
            m_columns = null == columns ? new ArrayList<>() : columns;
            for (int i = 0; i < m_columns.size(); ++i)
            {
                // Each source holds its 0-based column number and fetches the current row's value
                // only when a getter asks.
                m_sources.add(new DataWrapperSource(in_resultSet, i, m_columns.get(i), in_warningListener));
            }
        }

        @Override
        public IJDBCDataSource getSqlDataSource(int in_index)
        {
            // The index is 0-based. One outside the list throws IndexOutOfBoundsException, a
            // RuntimeException that read would turn into an SQLException, though checkColumn stops
            // such indexes first.
            return m_sources.get(in_index);
        }

        @Override
        public List<ColumnMetadata> getSelectColumns()
        {
            return m_columns;
        }

        @Override
        public boolean moveToNextRow() throws ErrorException
        {
            return m_resultSet.moveToNextRow();
        }

        @Override
        public boolean hasRowCount()
        {
            return m_resultSet.hasRowCount();
        }

        @Override
        public long getRowCount()
        {
            return m_resultSet.getRowCount();
        }

        @Override
        public boolean supportsHasMoreRows()
        {
            // Always claims support, so the outer hasMoreRows asks the classic result set directly
            // and never falls back to the row count.
            return true;
        }

        @Override
        public boolean hasMoreRows() throws ErrorException
        {
            return m_resultSet.hasMoreRows();
        }

        @Override
        public void registerWarningListener(IWarningListener in_listener)
        {
            m_resultSet.registerWarningListener(in_listener);
        }

        /**
         * Closes the classic result set.
         */
        @Override
        public void closeCursor()
        {
            // The future closeCursor is mapped onto close of the classic result set; the outer
            // close calls it at most once.
            m_resultSet.close();
        }
    }

    /**
     * The source of a column of a classic DSI result set: its value is what the result set's getData puts
     * in the DataWrapper (Long, Integer, Short, Double, BigDecimal, Boolean, String, byte[], java.sql.Date,
     * Time, Timestamp ...); its errors name the column's type.
     */
    private static final class DataWrapperSource extends JDBCDataSource
    {
        private final IResultSet m_resultSet;

        /** The 0-based column. */
        private final int m_column;

        /**
         * One wrapper per source, reused: each getValue call overwrites it with the value of the
         * current row.
         */
        private final DataWrapper m_data = new DataWrapper();

        /**
         * @param in_resultSet       The classic result set.
         * @param in_column          The 0-based column.
         * @param in_metadata        The column.
         * @param in_warningListener Receives the warnings of the source.
         */
        DataWrapperSource(
            IResultSet in_resultSet,
            int in_column,
            IColumn in_metadata,
            IWarningListener in_warningListener)
        {
            super(in_warningListener, in_metadata.getTypeMetadata().getTypeName());
            m_resultSet = in_resultSet;
            m_column = in_column;
        }

        @Override
        protected Object getValue() throws ErrorException
        {
            // The value is fetched again on every call, so each conversion reads the row the
            // classic cursor is on at that moment. Two getters on one column make two getData
            // calls.
            m_resultSet.getData(m_column, 0, -1, m_data);
            return returnObject(m_data.getObject());
        }
    }
}
