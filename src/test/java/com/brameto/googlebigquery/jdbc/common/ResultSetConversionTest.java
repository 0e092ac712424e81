/*
 * Wraps DataWrapper values in Row, a one-row DSISimpleResultSet, and wraps that in SResultSet, so
 * each test reads JDBC getters over known DSI values with no server. A failed conversion must
 * raise SQLDataException, with SQLState 22003 for a value outside the target's range and 22018 for
 * text that is not of the asked type. An unsupported getter must give
 * SQLFeatureNotSupportedException with 0A000, and ExceptionConverter must give HY000 for a driver
 * error. A BQDriver is constructed once before any test, and the error test reads its messages
 * from BQDriver.s_BQMessages.
 */
package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.dsi.dataengine.impl.DSISimpleResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The ResultSet getters convert the DSI values by the JDBC rules, and errors become SQLExceptions.
 */
public class ResultSetConversionTest
{
    /** One row of values, as a data engine's result set gives them. */
    private static final class Row extends DSISimpleResultSet
    {
        /**
         * One ColumnMetadata per value, typed from that value's own type, so each column's
         * declared type is the type its data carries.
         */
        private final List<ColumnMetadata> m_columns = new ArrayList<>();

        private final List<DataWrapper> m_values;

        /**
         * Set once the cursor has reached the single row.
         */
        private boolean m_read;

        Row(DataWrapper... in_values) throws ErrorException
        {
            m_values = Arrays.asList(in_values);
            for (DataWrapper value : in_values)
            {
                ColumnMetadata column = new ColumnMetadata(TypeMetadata.createTypeMetadata(value.getType()));
                // Names run C1, C2 and so on; numbersConvertWithinRange finds the third column as
                // "c3", so the lookup by label ignores case.
                column.setName("C" + (m_columns.size() + 1));
                m_columns.add(column);
            }
        }

        @Override
        public List<ColumnMetadata> getSelectColumns()
        {
            return m_columns;
        }

        @Override
        public boolean getData(int in_column, long in_offset, long in_maxLength, DataWrapper out_data)
        {
            // in_column indexes m_values directly, so the index passed here is zero-based. The
            // offset and maximum length are ignored, and the whole value is copied on every call.
            out_data.setData(m_values.get(in_column));
            return false;
        }

        @Override
        public boolean hasRowCount()
        {
            return true;
        }

        @Override
        public long getRowCount()
        {
            return 1;
        }

        @Override
        public boolean hasMoreRows()
        {
            // True until the cursor has moved once.
            return !m_read;
        }

        @Override
        public void close()
        {
        }

        @Override
        protected boolean doMoveToNextRow()
        {
            // The first move lands on the row and returns true; every later move returns false,
            // which datesTimesAndNulls checks with next().
            boolean moved = !m_read;
            m_read = true;
            return moved;
        }

        @Override
        protected void doCloseCursor()
        {
        }
    }

    @BeforeClass
    public static void registerMessages() throws Exception
    {
        new BQDriver();
    }

    private static ResultSet row(DataWrapper... in_values) throws Exception
    {
        ResultSet resultSet = new SResultSet(new Row(in_values), null, new SWarningListener(), null, 0);
        // The cursor is left on the row, so callers use the getters at once.
        assertTrue(resultSet.next());
        return resultSet;
    }

    private static DataWrapper value(int in_type, Object in_value)
    {
        DataWrapper data = new DataWrapper();
        // Any type not listed, VARCHAR included, is stored as VARCHAR. in_value must have the
        // matching Java class, or the cast throws ClassCastException.
        switch (in_type)
        {
            case Types.BIGINT:
                data.setBigInt((Long) in_value);
                break;
            case Types.NUMERIC:
                data.setNumeric((BigDecimal) in_value);
                break;
            case Types.TIMESTAMP:
                data.setTimestamp((Timestamp) in_value);
                break;
            default:
                data.setVarChar((String) in_value);
                break;
        }
        return data;
    }

    /**
     * Only SQLException is caught; any other exception from in_get ends the test with that
     * exception.
     */
    private static void assertFails(String in_sqlState, ThrowingRunnable in_get)
    {
        try
        {
            in_get.run();
            fail("no exception");
        }
        catch (SQLException e)
        {
            assertTrue(e.getClass().getName(), e instanceof SQLDataException);
            assertEquals(in_sqlState, e.getSQLState());
        }
    }

    private interface ThrowingRunnable
    {
        void run() throws SQLException;
    }

    @Test
    public void numbersConvertWithinRange() throws Exception
    {
        ResultSet rs = row(value(Types.BIGINT, 3000000000L), value(Types.NUMERIC, new BigDecimal("-12.750")),
            value(Types.VARCHAR, " 42 "));
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so getLong works but getInt fails
        // with 22003.
        assertEquals(3000000000L, rs.getLong(1));
        assertFails("22003", () -> rs.getInt(1));
        // -12.750 truncates to -12 as an int, while getString keeps the scale of three.
        assertEquals(-12, rs.getInt(2));
        assertEquals("-12.750", rs.getString(2));
        // " 42 " parses with its spaces trimmed, for both getShort and getBigDecimal.
        assertEquals(42, rs.getShort("c3"));
        assertEquals(new BigDecimal("42"), rs.getBigDecimal(3));
    }

    @Test
    public void textThatIsNotTheTypeFails() throws Exception
    {
        ResultSet rs = row(value(Types.VARCHAR, "abc"), value(Types.VARCHAR, "2023-02-30"));
        // "abc" is neither a number nor a boolean, and "2023-02-30" fails as a date rather than
        // rolling over into March.
        assertFails("22018", () -> rs.getInt(1));
        assertFails("22018", () -> rs.getBoolean(1));
        assertFails("22018", () -> rs.getDate(2));
    }

    @Test
    public void datesTimesAndNulls() throws Exception
    {
        Timestamp timestamp = Timestamp.valueOf("2023-11-14 22:13:20.123456");
        DataWrapper nullValue = new DataWrapper();
        nullValue.setNull(Types.BIGINT);
        ResultSet rs = row(value(Types.TIMESTAMP, timestamp), value(Types.VARCHAR, "2020-02-29"), nullValue);
        // getDate drops the time of day, while the LocalDateTime keeps the microseconds as
        // 123456000 nanoseconds; 2020-02-29 is a valid leap day.
        assertEquals(Date.valueOf("2023-11-14"), rs.getDate(1));
        assertEquals(LocalDateTime.of(2023, 11, 14, 22, 13, 20, 123456000), rs.getObject(1, LocalDateTime.class));
        assertEquals(LocalDate.of(2020, 2, 29), rs.getObject(2, LocalDate.class));
        // A SQL NULL gives 0 from getLong, with wasNull true, and gives null from getObject.
        assertEquals(0, rs.getLong(3));
        assertTrue(rs.wasNull());
        assertNull(rs.getObject(3));
        assertFalse(rs.next());
    }

    @Test
    public void errorsBecomeSQLExceptionsWithTheirTextAndState()
    {
        SQLException error = ExceptionConverter.getInstance().toSQLException(
            BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_EXECUTION_ERR.name(), "Syntax error"),
            new SWarningListener(), null);
        // The message argument "Syntax error" ends the converted message text.
        assertEquals("HY000", error.getSQLState());
        assertTrue(error.getMessage(), error.getMessage().endsWith("Syntax error"));

        try
        {
            // getBlob on a VARCHAR column is not supported.
            row(value(Types.VARCHAR, "x")).getBlob(1);
            fail("no exception");
        }
        catch (Exception e)
        {
            assertTrue(e instanceof SQLFeatureNotSupportedException);
            assertEquals("0A000", ((SQLException) e).getSQLState());
        }
    }
}
