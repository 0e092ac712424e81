/*
 * Runs SQL that the data engine prepares once, then executes it with bound parameter values. The
 * constructor prepares the statement and sizes the value array from the parameter count, using
 * m_futureExecutor when it is set and m_executor otherwise. Every setter goes through bind, which
 * checks the 1-based index and stores a fresh DataWrapper in the slot. execute and addBatch clone
 * that array, and toContext refuses any set with an unbound slot. A batch runs all of its sets in
 * one execution. Streams of unknown length may be handed over unread to the future executor; all
 * other streams are read whole into bytes or text.
 */
package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TimestampTz;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A JDBC prepared statement: the SQL is prepared by the data engine once, and executed with the
 * parameter values bound to it.
 */
public class SPreparedStatement extends SStatement implements PreparedStatement
{
    /**
     * Kept for executeLargeBatch, which passes it as the single statement of the batch when
     * processing results.
     */
    private final String m_sql;

    /**
     * Comes from the chosen executor at construction; toContext pairs it with values by position
     * and tolerates it being shorter than the value array.
     */
    private final List<? extends ParameterMetadata> m_parameters;

    /** The values of the parameter set being bound, by 0-based index; null where none is bound. */
    private final DataWrapper[] m_values;

    /**
     * Each entry is a shallow clone of m_values taken at addBatch. Because bind always puts a new
     * wrapper in a slot instead of changing the old one, rebinding later does not alter stored
     * sets.
     */
    private final List<DataWrapper[]> m_batchValues = new ArrayList<>();

    public SPreparedStatement(String in_sql, IStatement in_statement, SConnection in_connection, int in_resultSetType)
        throws SQLException
    {
        super(in_statement, in_connection, in_resultSetType);
        LogUtilities.logFunctionEntrance(m_logger, in_sql);
        m_sql = in_sql;
        try
        {
            // Must run before the executor reads below; whether m_futureExecutor is then non-null
            // decides which executor supplies both the metadata and the parameter count.
            prepare(in_sql, false);
            m_parameters = null == m_futureExecutor
                ? m_executor.getMetadataForParameters() : m_futureExecutor.getMetadataForParameters();
            // This length is the upper bound for bind's index check, and toContext requires every
            // slot in it to be filled.
            m_values = new DataWrapper[null == m_futureExecutor ? m_executor.getNumParams() : m_futureExecutor.getNumParams()];
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
    }

    // ---------------------------------------------------------------- execution

    /**
     * @return The parameter set bound, checked complete.
     */
    private ExecutionContext toContext(DataWrapper[] in_values) throws SQLException
    {
        // Stops at the first unbound slot and reports it 1-based: an empty slot 1 is reported as
        // parameter 2. Metadata is null for slots beyond the metadata list.
        List<ParameterInputValue> inputs = new ArrayList<>();
        for (int i = 0; i < in_values.length; ++i)
        {
            if (null == in_values[i])
            {
                throw newException(JDBCMessageKey.PARAMETER_NOT_SET, ExceptionType.DEFAULT, i + 1);
            }
            inputs.add(new ParameterInputValue(i < m_parameters.size() ? m_parameters.get(i) : null, in_values[i]));
        }
        return new ExecutionContext(inputs);
    }

    /**
     * Tells the executor the types of the bound values, then runs it with the parameter sets.
     */
    private void execute(List<DataWrapper[]> in_parameterSets) throws SQLException
    {
        // All contexts are built before anything runs, so an unbound parameter in any set fails
        // the whole call before execution.
        checkIfOpen();
        List<ExecutionContext> contexts = new ArrayList<>();
        for (DataWrapper[] values : in_parameterSets)
        {
            contexts.add(toContext(values));
        }
        try
        {
            if (null == m_futureExecutor)
            {
                // Types are keyed by 0-based index and taken only from the first set. The list is
                // never empty here: execute() passes one set, and executeAnyBatch skips an empty
                // batch. Only the classic executor is told the types.
                Map<Integer, TypeMetadata> types = new HashMap<>();
                for (int i = 0; i < m_values.length; ++i)
                {
                    types.put(i, TypeMetadata.createTypeMetadata(in_parameterSets.get(0)[i].getType()));
                }
                m_executor.pushMappedParamTypes(types);
            }
            runExecutor(contexts);
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
    }

    @Override
    public synchronized ResultSet executeQuery() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // A false result means the first result is not a result set, so a query that only updates
        // raises NO_RESULTSET.
        if (!execute())
        {
            throw newException(JDBCMessageKey.NO_RESULTSET, ExceptionType.DEFAULT);
        }
        return getCurrentResultSet();
    }

    @Override
    public synchronized int executeUpdate() throws SQLException
    {
        // Counts above the int range are clamped: 3,000,000,000 becomes 2147483647.
        return (int) Math.min(Integer.MAX_VALUE, executeLargeUpdate());
    }

    @Override
    public synchronized long executeLargeUpdate() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // A statement whose first result is a result set cannot stand as an update, so it raises
        // RESULTSET_RETURNED.
        if (execute())
        {
            throw newException(JDBCMessageKey.RESULTSET_RETURNED, ExceptionType.DEFAULT);
        }
        return getAnyUpdateCount();
    }

    @Override
    public synchronized boolean execute() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The clone fixes this run's values while leaving the bound ones in place, so the
        // statement can be re-executed without binding again. moveToNextResult's answer is what
        // executeQuery and executeLargeUpdate test.
        execute(Collections.singletonList(m_values.clone()));
        return moveToNextResult();
    }

    @Override
    public synchronized void addBatch() throws SQLException
    {
        checkIfOpen();
        // Called only to check that every parameter is bound, so an incomplete set is refused here
        // rather than at executeBatch; the context it builds is discarded.
        toContext(m_values);
        m_batchValues.add(m_values.clone());
    }

    @Override
    public synchronized void clearBatch() throws SQLException
    {
        checkIfOpen();
        m_batchValues.clear();
    }

    /**
     * Runs the prepared statement once with all the parameter sets added with addBatch.
     */
    @Override
    protected void executeAnyBatch() throws SQLException
    {
        // The list is copied and cleared before running, so it is empty afterwards even when
        // execution throws.
        List<DataWrapper[]> batch = new ArrayList<>(m_batchValues);
        m_batchValues.clear();
        if (!batch.isEmpty())
        {
            execute(batch);
        }
    }

    @Override
    public synchronized int[] executeBatch() throws SQLException
    {
        return toIntCounts(executeLargeBatch());
    }

    /**
     * One update count per parameter set; when the data engine gives one count for the whole batch
     * (a bulk insert), each set counts 1 if that count is the number of sets, else SUCCESS_NO_INFO.
     */
    @Override
    public synchronized long[] executeLargeBatch() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Read before executeAnyBatch clears the list, because it is the number of counts to
        // return.
        int size = m_batchValues.size();
        executeAnyBatch();
        long[] counts = processLargeBatchResults(getResultsIterator(), Collections.singletonList(m_sql),
            BaseBatchType.PARAMETER_SETS);
        // With 5 sets and an engine count of [5], the result is [1, 1, 1, 1, 1]. With [3], it is
        // five SUCCESS_NO_INFO (-2). An empty batch with no counts is returned as it is.
        if (counts.length != size)
        {
            long each = (1 == counts.length && size == counts[0]) ? 1 : Statement.SUCCESS_NO_INFO;
            counts = new long[size];
            Arrays.fill(counts, each);
        }
        return counts;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkIfOpen();
        try
        {
            // The future executor describes columns from the prepare step; null means there are
            // none to describe.
            if (null != m_futureExecutor)
            {
                List<? extends IColumn> columns = m_futureExecutor.getPrepareMetadata();
                return null == columns ? null : new SResultSetMetaData(columns, m_warningListener);
            }
            // Only the first result is looked at: the loop breaks after it, and no results, or a
            // first result that is not a result set, give null.
            for (ExecutionResult result : m_executor.getResults().getResults())
            {
                if (result.getResult() instanceof IResultSet)
                {
                    return new SResultSetMetaData(((IResultSet) result.getResult()).getSelectColumns(), m_warningListener);
                }
                break;
            }
            return null;
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        checkIfOpen();
        // Built anew on each call from the metadata read at construction.
        return new SParameterMetaData(m_parameters, m_warningListener);
    }

    // ------------------------------------------------ SQL given to a prepared statement

    private SQLException sqlGivenToPrepared()
    {
        // Every overload that takes SQL throws this, because the SQL was fixed at construction.
        return newException(JDBCMessageKey.INVALID_ARGUMENT, ExceptionType.DEFAULT, "SQL", "a prepared statement");
    }

    @Override
    public ResultSet executeQuery(String in_sql) throws SQLException
    {
        throw sqlGivenToPrepared();
    }

    @Override
    public int executeUpdate(String in_sql) throws SQLException
    {
        throw sqlGivenToPrepared();
    }

    @Override
    public boolean execute(String in_sql) throws SQLException
    {
        throw sqlGivenToPrepared();
    }

    @Override
    public void addBatch(String in_sql) throws SQLException
    {
        throw sqlGivenToPrepared();
    }

    @Override
    public long executeLargeUpdate(String in_sql) throws SQLException
    {
        throw sqlGivenToPrepared();
    }

    // ---------------------------------------------------------------- binding

    /**
     * @return The wrapper of the parameter, after checking the index.
     */
    private DataWrapper bind(int in_index) throws SQLException
    {
        checkIfOpen();
        // With two parameters, index 3 is rejected and index 1 fills slot 0.
        if (1 > in_index || m_values.length < in_index)
        {
            throw newException(JDBCMessageKey.INVALID_PARAMETER_INDEX, ExceptionType.DEFAULT, in_index);
        }
        // A new wrapper on each call is what keeps earlier batch snapshots unchanged.
        DataWrapper value = new DataWrapper();
        m_values[in_index - 1] = value;
        return value;
    }

    @Override
    public void clearParameters() throws SQLException
    {
        checkIfOpen();
        // Leaves every parameter unbound, so the next execute or addBatch fails until all are
        // bound again; stored batch sets are untouched.
        Arrays.fill(m_values, null);
    }

    @Override
    public void setNull(int in_index, int in_sqlType) throws SQLException
    {
        bind(in_index).setNull(in_sqlType);
    }

    @Override
    public void setNull(int in_index, int in_sqlType, String in_typeName) throws SQLException
    {
        // The type name is ignored; only the SQL type reaches the wrapper.
        setNull(in_index, in_sqlType);
    }

    @Override
    public void setBoolean(int in_index, boolean in_value) throws SQLException
    {
        bind(in_index).setBoolean(in_value);
    }

    @Override
    public void setByte(int in_index, byte in_value) throws SQLException
    {
        // A byte is widened and bound as a small integer, the same as a short.
        bind(in_index).setSmallInt(in_value);
    }

    @Override
    public void setShort(int in_index, short in_value) throws SQLException
    {
        bind(in_index).setSmallInt(in_value);
    }

    @Override
    public void setInt(int in_index, int in_value) throws SQLException
    {
        bind(in_index).setInteger(in_value);
    }

    @Override
    public void setLong(int in_index, long in_value) throws SQLException
    {
        bind(in_index).setBigInt(in_value);
    }

    @Override
    public void setFloat(int in_index, float in_value) throws SQLException
    {
        // The float is widened to double, so 0.1f is bound as 0.10000000149011612.
        bind(in_index).setDouble(in_value);
    }

    @Override
    public void setDouble(int in_index, double in_value) throws SQLException
    {
        bind(in_index).setDouble(in_value);
    }

    @Override
    public void setBigDecimal(int in_index, BigDecimal in_value) throws SQLException
    {
        bind(in_index).setNumeric(in_value);
    }

    @Override
    public void setString(int in_index, String in_value) throws SQLException
    {
        bind(in_index).setVarChar(in_value);
    }

    @Override
    public void setNString(int in_index, String in_value) throws SQLException
    {
        // National strings are bound just like ordinary strings.
        setString(in_index, in_value);
    }

    @Override
    public void setBytes(int in_index, byte[] in_value) throws SQLException
    {
        bind(in_index).setVarBinary(in_value);
    }

    @Override
    public void setDate(int in_index, Date in_value) throws SQLException
    {
        bind(in_index).setDate(in_value);
    }

    /**
     * Binds the day the date is in the calendar's time zone.
     */
    @Override
    public void setDate(int in_index, Date in_value, Calendar in_calendar) throws SQLException
    {
        // A null value, or no calendar, falls back to the plain binding.
        if (null == in_value || null == in_calendar)
        {
            setDate(in_index, in_value);
            return;
        }
        // The clone keeps the caller's calendar unchanged while its time is moved to this date.
        Calendar calendar = (Calendar) in_calendar.clone();
        calendar.setTimeInMillis(in_value.getTime());
        // Calendar months are 0-based, hence +1. An instant at 23:30 UTC on Jan 1, read in a UTC+2
        // calendar, binds Jan 2.
        setDate(in_index, Date.valueOf(LocalDate.of(
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))));
    }

    @Override
    public void setTime(int in_index, Time in_value) throws SQLException
    {
        bind(in_index).setTime(in_value);
    }

    /**
     * Binds the time of day the time is in the calendar's time zone.
     */
    @Override
    public void setTime(int in_index, Time in_value, Calendar in_calendar) throws SQLException
    {
        if (null == in_value || null == in_calendar)
        {
            setTime(in_index, in_value);
            return;
        }
        Calendar calendar = (Calendar) in_calendar.clone();
        calendar.setTimeInMillis(in_value.getTime());
        // Milliseconds become nanoseconds: 250 ms is passed as 250,000,000.
        bind(in_index).setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND) * 1000000);
    }

    @Override
    public void setTimestamp(int in_index, Timestamp in_value) throws SQLException
    {
        bind(in_index).setTimestamp(in_value);
    }

    /**
     * Binds the wall-clock value the timestamp has in the calendar's time zone.
     */
    @Override
    public void setTimestamp(int in_index, Timestamp in_value, Calendar in_calendar) throws SQLException
    {
        // A null timestamp binds null; otherwise the calendar travels with the value inside a
        // TimestampTz.
        bind(in_index).setTimestamp(null == in_value ? null : new TimestampTz(in_value, in_calendar));
    }

    /**
     * Binds a value of one of the JDBC and java.time classes by its class; a null as a NULL.
     */
    @Override
    public void setObject(int in_index, Object in_value) throws SQLException
    {
        // Branch order matters: Date, Time and Timestamp are all subclasses of java.util.Date, so
        // they are tested before the java.util.Date branch, which would otherwise bind them all as
        // timestamps.
        if (null == in_value)
        {
            // A Java null carries no class, so it binds as SQL NULL with type Types.NULL.
            setNull(in_index, Types.NULL);
        }
        else if (in_value instanceof String)
        {
            setString(in_index, (String) in_value);
        }
        else if (in_value instanceof Boolean)
        {
            setBoolean(in_index, (Boolean) in_value);
        }
        else if (in_value instanceof Byte || in_value instanceof Short)
        {
            setShort(in_index, ((Number) in_value).shortValue());
        }
        else if (in_value instanceof Integer)
        {
            setInt(in_index, (Integer) in_value);
        }
        else if (in_value instanceof Long || in_value instanceof BigInteger)
        {
            // Both classes go through a BigInteger parsed from their decimal text, so 42L binds as
            // BigInteger 42 here, while setLong binds a long.
            bind(in_index).setBigInt(new BigInteger(in_value.toString()));
        }
        else if (in_value instanceof Float || in_value instanceof Double)
        {
            setDouble(in_index, ((Number) in_value).doubleValue());
        }
        else if (in_value instanceof BigDecimal)
        {
            setBigDecimal(in_index, (BigDecimal) in_value);
        }
        else if (in_value instanceof byte[])
        {
            setBytes(in_index, (byte[]) in_value);
        }
        else if (in_value instanceof Date)
        {
            setDate(in_index, (Date) in_value);
        }
        else if (in_value instanceof Time)
        {
            setTime(in_index, (Time) in_value);
        }
        else if (in_value instanceof Timestamp)
        {
            setTimestamp(in_index, (Timestamp) in_value);
        }
        else if (in_value instanceof java.util.Date)
        {
            // Any other java.util.Date binds as a timestamp at the same instant.
            setTimestamp(in_index, new Timestamp(((java.util.Date) in_value).getTime()));
        }
        else if (in_value instanceof LocalDate)
        {
            setDate(in_index, Date.valueOf((LocalDate) in_value));
        }
        else if (in_value instanceof LocalTime)
        {
            LocalTime time = (LocalTime) in_value;
            // Unlike the Time branch, a LocalTime keeps its full nanoseconds.
            bind(in_index).setTime(time.getHour(), time.getMinute(), time.getSecond(), time.getNano());
        }
        else if (in_value instanceof LocalDateTime)
        {
            // Timestamp.valueOf keeps the same date and clock fields in the JVM's default time
            // zone.
            setTimestamp(in_index, Timestamp.valueOf((LocalDateTime) in_value));
        }
        else if (in_value instanceof Instant)
        {
            setTimestamp(in_index, Timestamp.from((Instant) in_value));
        }
        else if (in_value instanceof OffsetDateTime)
        {
            // Only the instant survives; the offset itself is not bound.
            setTimestamp(in_index, Timestamp.from(((OffsetDateTime) in_value).toInstant()));
        }
        else
        {
            // Any class not listed fails as a data error naming that class.
            throw newException(JDBCMessageKey.CONVERSION_FAILED, ExceptionType.DATA, in_value.getClass().getName(),
                "a parameter value");
        }
    }

    /**
     * The value is bound by its class: BigQuery takes the parameter's type from the prepared query.
     */
    @Override
    public void setObject(int in_index, Object in_value, int in_targetSqlType) throws SQLException
    {
        // The target type is used only for a null; a non-null value is bound by its Java class.
        if (null == in_value)
        {
            setNull(in_index, in_targetSqlType);
        }
        else
        {
            setObject(in_index, in_value);
        }
    }

    @Override
    public void setObject(int in_index, Object in_value, int in_targetSqlType, int in_scaleOrLength)
        throws SQLException
    {
        // The scale or length is ignored.
        setObject(in_index, in_value, in_targetSqlType);
    }

    // ------------------------------------------------ streams and large objects

    /**
     * Binds a stream of unknown length unread when the data engine's execution takes it (its data sinks push it
     * to the server in chunks), as a CLOB (a Reader) or a BLOB (an InputStream).
     *
     * @return True if bound; false if the stream is to be read whole.
     */
    private boolean bindUnread(int in_index, Object in_stream, int in_type, long in_length) throws SQLException
    {
        // A stream is bound unread only with the future executor, a non-null stream and a negative
        // length; any known length, 0 included, is read whole by the caller.
        if (null == m_futureExecutor || null == in_stream || 0 <= in_length)
        {
            return false;
        }
        try
        {
            // The SQL type tells the wrapper whether the stream is a BLOB or a CLOB.
            bind(in_index).setData(in_type, in_stream);
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
        return true;
    }

    private static byte[] read(InputStream in_stream, long in_length) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // A negative length reads to the end of the stream. A length of 10000 reads 8192 bytes,
        // then 1808, and stops even if more remain.
        long left = 0 > in_length ? Long.MAX_VALUE : in_length;
        int read;
        // A stream shorter than the length just ends the loop, with no error; a length of 0 gives
        // an empty array.
        while (0 < left && -1 != (read = in_stream.read(buffer, 0, (int) Math.min(buffer.length, left))))
        {
            bytes.write(buffer, 0, read);
            left -= read;
        }
        return bytes.toByteArray();
    }

    private static String read(Reader in_reader, long in_length) throws IOException
    {
        StringWriter text = new StringWriter();
        char[] buffer = new char[8192];
        // Same bounds as the byte version, counted in chars.
        long left = 0 > in_length ? Long.MAX_VALUE : in_length;
        int read;
        while (0 < left && -1 != (read = in_reader.read(buffer, 0, (int) Math.min(buffer.length, left))))
        {
            text.write(buffer, 0, read);
            left -= read;
        }
        return text.toString();
    }

    private void setBinary(int in_index, InputStream in_stream, long in_length) throws SQLException
    {
        if (bindUnread(in_index, in_stream, Types.BLOB, in_length))
        {
            return;
        }
        try
        {
            // A null stream binds a null byte array.
            setBytes(in_index, null == in_stream ? null : read(in_stream, in_length));
        }
        catch (IOException e)
        {
            throw toSQLException(e);
        }
    }

    private void setText(int in_index, Reader in_reader, long in_length) throws SQLException
    {
        if (bindUnread(in_index, in_reader, Types.CLOB, in_length))
        {
            return;
        }
        try
        {
            setString(in_index, null == in_reader ? null : read(in_reader, in_length));
        }
        catch (IOException e)
        {
            throw toSQLException(e);
        }
    }

    private void setAscii(int in_index, InputStream in_stream, long in_length) throws SQLException
    {
        try
        {
            // ASCII streams are never bound unread; the bytes are read whole and decoded as
            // US-ASCII, with bytes above 127 becoming replacement characters.
            setString(in_index, null == in_stream ? null : new String(read(in_stream, in_length), StandardCharsets.US_ASCII));
        }
        catch (IOException e)
        {
            throw toSQLException(e);
        }
    }

    @Override
    public void setAsciiStream(int in_index, InputStream in_stream) throws SQLException
    {
        // -1 is the marker for reading to the end of the stream.
        setAscii(in_index, in_stream, -1);
    }

    @Override
    public void setAsciiStream(int in_index, InputStream in_stream, int in_length) throws SQLException
    {
        setAscii(in_index, in_stream, in_length);
    }

    @Override
    public void setAsciiStream(int in_index, InputStream in_stream, long in_length) throws SQLException
    {
        setAscii(in_index, in_stream, in_length);
    }

    @Override
    public void setBinaryStream(int in_index, InputStream in_stream) throws SQLException
    {
        setBinary(in_index, in_stream, -1);
    }

    @Override
    public void setBinaryStream(int in_index, InputStream in_stream, int in_length) throws SQLException
    {
        setBinary(in_index, in_stream, in_length);
    }

    @Override
    public void setBinaryStream(int in_index, InputStream in_stream, long in_length) throws SQLException
    {
        setBinary(in_index, in_stream, in_length);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setUnicodeStream(int in_index, InputStream in_stream, int in_length) throws SQLException
    {
        try
        {
            // Read whole and decoded as UTF-8; never bound unread.
            setString(in_index, null == in_stream ? null : new String(read(in_stream, in_length), StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw toSQLException(e);
        }
    }

    @Override
    public void setCharacterStream(int in_index, Reader in_reader) throws SQLException
    {
        setText(in_index, in_reader, -1);
    }

    @Override
    public void setCharacterStream(int in_index, Reader in_reader, int in_length) throws SQLException
    {
        setText(in_index, in_reader, in_length);
    }

    @Override
    public void setCharacterStream(int in_index, Reader in_reader, long in_length) throws SQLException
    {
        setText(in_index, in_reader, in_length);
    }

    @Override
    public void setNCharacterStream(int in_index, Reader in_reader) throws SQLException
    {
        setText(in_index, in_reader, -1);
    }

    @Override
    public void setNCharacterStream(int in_index, Reader in_reader, long in_length) throws SQLException
    {
        setText(in_index, in_reader, in_length);
    }

    @Override
    public void setBlob(int in_index, Blob in_value) throws SQLException
    {
        // JDBC LOB positions start at 1, so this reads the whole Blob into memory.
        setBytes(in_index, null == in_value ? null : in_value.getBytes(1, (int) in_value.length()));
    }

    @Override
    public void setBlob(int in_index, InputStream in_stream) throws SQLException
    {
        setBinary(in_index, in_stream, -1);
    }

    @Override
    public void setBlob(int in_index, InputStream in_stream, long in_length) throws SQLException
    {
        setBinary(in_index, in_stream, in_length);
    }

    @Override
    public void setClob(int in_index, Clob in_value) throws SQLException
    {
        // The whole Clob, from position 1, is bound as a string.
        setString(in_index, null == in_value ? null : in_value.getSubString(1, (int) in_value.length()));
    }

    @Override
    public void setClob(int in_index, Reader in_reader) throws SQLException
    {
        setText(in_index, in_reader, -1);
    }

    @Override
    public void setClob(int in_index, Reader in_reader, long in_length) throws SQLException
    {
        setText(in_index, in_reader, in_length);
    }

    @Override
    public void setNClob(int in_index, NClob in_value) throws SQLException
    {
        // An NClob is a Clob, so its text takes the Clob path.
        setClob(in_index, in_value);
    }

    @Override
    public void setNClob(int in_index, Reader in_reader) throws SQLException
    {
        setText(in_index, in_reader, -1);
    }

    @Override
    public void setNClob(int in_index, Reader in_reader, long in_length) throws SQLException
    {
        setText(in_index, in_reader, in_length);
    }

    // ------------------------------------------------ types BigQuery parameters do not take

    @Override
    public void setArray(int in_index, Array in_value) throws SQLException
    {
        // This and the setters below it always fail as features not implemented.
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public void setRef(int in_index, Ref in_value) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public void setRowId(int in_index, RowId in_value) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public void setSQLXML(int in_index, SQLXML in_value) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public void setURL(int in_index, URL in_value) throws SQLException
    {
        throw newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
}
