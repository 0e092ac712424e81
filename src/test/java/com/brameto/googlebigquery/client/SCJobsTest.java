/*
 * Runs the SC JDBC client end to end through DriverManager against servers started by
 * RazorStandIn, checking login, host failover, value types, multi-statement requests, parameters
 * and batches, long values, catalog metadata, transactions, cancel, timeouts, TLS and clustering.
 * One server, s_standIn, is started before the tests and stopped after them, and most tests reach
 * it through connect, which appends settings to its JDBC URL and logs in as USER.
 * runsParameterJobsInClassicExecution starts and stops a second server of its own. The SQL uses H2
 * functions such as SYSTEM_RANGE and CASEWHEN. longText and longBytes build the large values that
 * the long-value tests send and compare.
 */
package com.brameto.googlebigquery.client;

import com.brameto.googlebigquery.client.protocol.Razor.KerberosOptions;
import com.brameto.googlebigquery.stubs.razor.RazorStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The SC client's jobs, run through DriverManager against the Razor stand-in.
 */
public class SCJobsTest
{
    /**
     * USER and PASSWORD are the account that connect logs in with; startStandIn registers this
     * account and the second one, and the classic test registers this one alone on its own server.
     */
    private static final String USER = "razor";
    private static final String PASSWORD = "razor-password";
    /**
     * The second account's password holds an '=', so logging in with it through UID and PWD in the
     * URL shows that a setting's value is not cut at its first '='.
     */
    private static final String EQUALS_USER = "equals";
    private static final String EQUALS_PASSWORD = "pa=ss";

    /**
     * The server is shared by every test except runsParameterJobsInClassicExecution; it lives from
     * startStandIn to stopStandIn and supplies each test's JDBC URL and TLS trust store.
     */
    private static RazorStandIn s_standIn;

    /**
     * Runs once before any test; the server gets both accounts and a working directory under
     * target.
     */
    @BeforeClass
    public static void startStandIn() throws Exception
    {
        s_standIn = RazorStandIn.start(0, Map.of(USER, PASSWORD, EQUALS_USER, EQUALS_PASSWORD),
            Paths.get("target", "razor-standin"));
    }

    /**
     * Runs once after the last test; a test that starts a server of its own must stop it itself,
     * as the classic test does in its finally block.
     */
    @AfterClass
    public static void stopStandIn()
    {
        s_standIn.stop();
    }

    /**
     * in_settings is appended to the URL as it is, so it must be empty or start with ';' and hold
     * name=value pairs, as in ";EnableClustering=1"; the user and password go as separate
     * arguments.
     */
    private static Connection connect(String in_settings) throws SQLException
    {
        return DriverManager.getConnection(s_standIn.getJdbcUrl() + in_settings, USER, PASSWORD);
    }

    /**
     * @return A text of the given length, of characters of one, two and three bytes in UTF-8.
     */
    private static String longText(int in_length)
    {
        char[] text = new char[in_length];
        for (int i = 0; i < in_length; ++i)
        {
            text[i] = 0 == i % 7 ? '\u00e9' : 0 == i % 5 ? '\u20ac' : (char) ('a' + i % 26);
        }
        return new String(text);
    }

    /**
     * @return Bytes of the given length, of all values.
     */
    private static byte[] longBytes(int in_length)
    {
        byte[] bytes = new byte[in_length];
        for (int i = 0; i < in_length; ++i)
        {
            // Because 31 is odd, i * 31 runs through every residue modulo 256 once in each 256
            // consecutive values of i, so any length of 256 or more holds every byte value; for
            // example i = 9 gives 279, which casts to 23.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    @Test
    public void logsInAndReportsAWrongPassword() throws Exception
    {
        // The right password is proven to work before a wrong one is tried, and 'SELECT 1 + 2'
        // shows that the server computes the value.
        try (Connection connection = connect(""); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 1 + 2, 'x'"))
        {
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertEquals("x", rs.getString(2));
            assertFalse(rs.next());
        }
        try
        {
            DriverManager.getConnection(s_standIn.getJdbcUrl(), USER, "wrong").close();
            fail("logged in");
        }
        catch (SQLException e)
        {
            // 28000 is the standard SQLSTATE for an invalid authorization, and the message must
            // name the user who failed.
            assertEquals("28000", e.getSQLState());
            assertTrue(e.getMessage(), e.getMessage().contains("Login failed for user 'razor'"));
        }
        // A value of the URL keeps the '=' it holds.
        DriverManager.getConnection(s_standIn.getJdbcUrl() + ";UID=" + EQUALS_USER + ";PWD=" + EQUALS_PASSWORD).close();
    }

    /**
     * The timeout bounds the time the client may spend on the hosts it cannot reach.
     */
    @Test(timeout = 20000)
    public void triesTheServersAfterTheOnesItCannotResolve() throws Exception
    {
        // Replacing "//" puts two hosts of the reserved .invalid domain, which never resolve,
        // ahead of the real server in the host list, so the query runs only if the client moves
        // past both failures.
        try (Connection connection = DriverManager.getConnection(s_standIn.getJdbcUrl().replace("//",
                "//nohost1.invalid,nohost2.invalid,"), USER, PASSWORD);
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT 1"))
        {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }

    /**
     * Creates 250 rows in which every fifth id holds NULL in all columns but ID, then reads them
     * back, checking types, metadata and each value.
     */
    @Test
    public void selectsEveryTypeOverSeveralRowsMessages() throws Exception
    {
        try (Connection connection = connect(""); Statement statement = connection.createStatement())
        {
            assertEquals(0, statement.executeUpdate("CREATE TABLE ALL_TYPES (ID INTEGER PRIMARY KEY, TI TINYINT,"
                + " SI SMALLINT, BI BIGINT, DB DOUBLE PRECISION, DE DECIMAL(20, 4), VC VARCHAR(50), BN BINARY(2),"
                + " VB VARBINARY(10), BO BOOLEAN, DA DATE, TM TIME, TS TIMESTAMP(3))"));
            // CASEWHEN(MOD(X, 5) = 0, NULL, ...) nulls ids 5, 10 and so on; the other values fit
            // their columns: MOD(X, 100) - 50 stays within -50..49 for TINYINT, and -X * 100
            // reaches at most -25000 for SMALLINT.
            assertEquals(250, statement.executeUpdate("INSERT INTO ALL_TYPES SELECT X,"
                + " CASEWHEN(MOD(X, 5) = 0, NULL, MOD(X, 100) - 50), CASEWHEN(MOD(X, 5) = 0, NULL, -X * 100),"
                + " CASEWHEN(MOD(X, 5) = 0, NULL, X * 10000000000), CASEWHEN(MOD(X, 5) = 0, NULL, X / 4.0),"
                + " CASEWHEN(MOD(X, 5) = 0, NULL, X + 0.1234), CASEWHEN(MOD(X, 5) = 0, NULL, 'row ' || X),"
                + " CASEWHEN(MOD(X, 5) = 0, NULL, X'0aff'), CASEWHEN(MOD(X, 5) = 0, NULL, STRINGTOUTF8('v' || X)),"
                + " CASEWHEN(MOD(X, 5) = 0, NULL, MOD(X, 2) = 0), CASEWHEN(MOD(X, 5) = 0, NULL, DATEADD(DAY, X, DATE '2024-01-01')),"
                + " CASEWHEN(MOD(X, 5) = 0, NULL, TIME '12:00:00'), CASEWHEN(MOD(X, 5) = 0, NULL,"
                + " TIMESTAMP '2024-02-29 23:59:58.123') FROM SYSTEM_RANGE(1, 250)"));
            // Ids 1 and 2 are not multiples of 5, so both rows change and their VC reads "two"
            // later.
            assertEquals(2, statement.executeUpdate("UPDATE ALL_TYPES SET VC = 'two' WHERE ID IN (1, 2)"));

            try (ResultSet rs = statement.executeQuery("SELECT * FROM ALL_TYPES ORDER BY ID"))
            {
                ResultSetMetaData md = rs.getMetaData();
                assertEquals(13, md.getColumnCount());
                // Collects the JDBC type of each column so that one array comparison checks all 13
                // in their declared order.
                int[] types = new int[md.getColumnCount()];
                for (int i = 0; i < types.length; ++i)
                {
                    types[i] = md.getColumnType(i + 1);
                }
                assertArrayEquals(new int[] { Types.INTEGER, Types.TINYINT, Types.SMALLINT, Types.BIGINT,
                    Types.DOUBLE, Types.DECIMAL, Types.VARCHAR, Types.BINARY, Types.VARBINARY, Types.BOOLEAN,
                    Types.DATE, Types.TIME, Types.TIMESTAMP }, types);
                assertEquals("VC", md.getColumnName(7));
                // DECIMAL(20, 4) reports precision 20 and scale 4; VARCHAR(50) reports 50 as both
                // its display size and its precision.
                assertEquals(20, md.getPrecision(6));
                assertEquals(4, md.getScale(6));
                assertEquals(50, md.getColumnDisplaySize(7));
                assertEquals(50, md.getPrecision(7));

                int rows = 0;
                while (rs.next())
                {
                    int id = rs.getInt("ID");
                    // With ORDER BY ID over ids 1 to 250, the nth row must have id n, so this
                    // check also counts the rows.
                    assertEquals(++rows, id);
                    if (0 == id % 5)
                    {
                        // Column 1 is ID, which is never null, so only columns 2 through 13 are
                        // checked.
                        for (int i = 2; i <= 13; ++i)
                        {
                            assertNull(rs.getObject(i));
                        }
                        continue;
                    }
                    assertEquals(id % 100 - 50, rs.getByte(2));
                    assertEquals(-id * 100, rs.getShort(3));
                    assertEquals(id * 10000000000L, rs.getLong(4));
                    assertEquals(id / 4.0, rs.getDouble(5), 0);
                    // new BigDecimal(id + ".1234") has scale 4, and BigDecimal.equals compares
                    // scale, so id 7 must come back as 7.1234 with exactly four decimals.
                    assertEquals(new BigDecimal(id + ".1234"), rs.getBigDecimal(6));
                    // 3 > id picks ids 1 and 2, the rows that the UPDATE changed.
                    assertEquals(3 > id ? "two" : "row " + id, rs.getString(7));
                    assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, rs.getBytes(8));
                    assertArrayEquals(("v" + id).getBytes(StandardCharsets.UTF_8), rs.getBytes(9));
                    assertEquals(0 == id % 2, rs.getBoolean(10));
                    // DATEADD adds id days to 2024-01-01, so id 1 reads 2024-01-02, the same date
                    // plusDays gives.
                    assertEquals(Date.valueOf(LocalDate.of(2024, 1, 1).plusDays(id)), rs.getDate(11));
                    assertEquals(Time.valueOf("12:00:00"), rs.getTime(12));
                    assertEquals(Timestamp.valueOf("2024-02-29 23:59:58.123"), rs.getTimestamp(13));
                }
                assertEquals(250, rows);
            }
        }
    }

    /**
     * One execute call carries an INSERT, a SELECT and a DELETE separated by ';'. The test walks
     * their results in order, then checks that an error leaves the statement usable.
     */
    @Test
    public void runsSeveralStatementsOfOneRequestAndReportsErrors() throws Exception
    {
        try (Connection connection = connect(""); Statement statement = connection.createStatement())
        {
            statement.executeUpdate("CREATE TABLE MULTI (ID INTEGER)");
            // execute returns false because the first result is the INSERT's update count of 3,
            // not a result set.
            assertFalse(statement.execute("INSERT INTO MULTI VALUES (1), (2), (3); SELECT ID FROM MULTI ORDER BY ID;"
                + " DELETE FROM MULTI WHERE ID > 1"));
            assertEquals(3, statement.getUpdateCount());
            assertTrue(statement.getMoreResults());
            try (ResultSet rs = statement.getResultSet())
            {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
            // After the result set comes the DELETE of ids 2 and 3, with count 2; a further
            // getMoreResults gives false with count -1, the JDBC sign that no results remain.
            assertFalse(statement.getMoreResults());
            assertEquals(2, statement.getUpdateCount());
            assertFalse(statement.getMoreResults());
            assertEquals(-1, statement.getUpdateCount());

            try
            {
                statement.executeQuery("SELECT NO_SUCH_COLUMN FROM MULTI");
                fail("no error");
            }
            catch (SQLException e)
            {
                // 42S22 is the SQLSTATE for a column that does not exist.
                assertEquals("42S22", e.getSQLState());
                assertTrue(e.getMessage(), e.getMessage().contains("Column \"NO_SUCH_COLUMN\" not found"));
            }
            // The same statement runs again after the error and sees the one row that the DELETE
            // left.
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM MULTI"))
            {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    @Test
    public void closesOnCompletionWithTheLastResultSet() throws Exception
    {
        try (Connection connection = connect(""); Statement statement = connection.createStatement())
        {
            statement.closeOnCompletion();
            // Running a second query on the statement closes the first result set, as JDBC
            // requires; under closeOnCompletion that must not close the statement, because the
            // second result set is still open.
            ResultSet first = statement.executeQuery("SELECT 1");
            ResultSet second = statement.executeQuery("SELECT 2");
            assertTrue(first.isClosed());
            assertFalse(statement.isClosed());
            assertTrue(second.next());
            assertEquals(2, second.getInt(1));
            // Closing the last open result set is what closes the statement.
            second.close();
            assertTrue(statement.isClosed());
        }
    }

    /**
     * Covers prepared parameters with their metadata, batches of parameter sets and of plain
     * statements, NULLs and streams inside batches, and a Unicode stream.
     */
    @Test
    public void executesWithParametersAndInBatches() throws Exception
    {
        try (Connection connection = connect(""); Statement statement = connection.createStatement())
        {
            statement.executeUpdate("CREATE TABLE PARAMS (ID BIGINT, NAME VARCHAR(20), AMOUNT DECIMAL(10, 2),"
                + " DT DATE, FLAG BOOLEAN)");
            try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO PARAMS (ID, NAME, AMOUNT, DT, FLAG) VALUES (?, ?, ?, ?, ?)"))
            {
                // The metadata is read before any value is set, so the types must come from the
                // prepared SQL and the table's columns, such as scale 2 from AMOUNT DECIMAL(10,
                // 2).
                ParameterMetaData md = insert.getParameterMetaData();
                assertEquals(5, md.getParameterCount());
                assertEquals(Types.BIGINT, md.getParameterType(1));
                assertEquals(Types.VARCHAR, md.getParameterType(2));
                assertEquals(Types.DECIMAL, md.getParameterType(3));
                assertEquals(2, md.getScale(3));
                assertEquals(Types.DATE, md.getParameterType(4));
                assertEquals(Types.BOOLEAN, md.getParameterType(5));

                insert.setLong(1, 1);
                insert.setString(2, "one");
                insert.setBigDecimal(3, new BigDecimal("12.34"));
                insert.setDate(4, Date.valueOf("2024-03-01"));
                insert.setBoolean(5, true);
                assertEquals(1, insert.executeUpdate());
                // Ids 2 to 4 are batched with a NULL AMOUNT, and FLAG is true only for even ids,
                // so ids 2 and 4 are true and id 3 is false.
                for (int id = 2; id <= 4; ++id)
                {
                    insert.setLong(1, id);
                    insert.setString(2, "n" + id);
                    insert.setNull(3, Types.DECIMAL);
                    insert.setDate(4, Date.valueOf("2024-03-0" + id));
                    insert.setBoolean(5, 0 == id % 2);
                    insert.addBatch();
                }
                // Id 1 already went in through executeUpdate, so the batch holds only the three
                // added sets.
                assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
            }
            try (PreparedStatement query = connection.prepareStatement(
                "SELECT NAME, AMOUNT FROM PARAMS WHERE ID >= ? AND FLAG = ? ORDER BY ID"))
            {
                // FLAG = true with ID >= 1 keeps ids 1, 2 and 4 in ID order, and id 2's NULL
                // AMOUNT reads back as null.
                query.setInt(1, 1);
                query.setBoolean(2, true);
                try (ResultSet rs = query.executeQuery())
                {
                    assertTrue(rs.next());
                    assertEquals("one", rs.getString(1));
                    assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(2));
                    assertTrue(rs.next());
                    assertEquals("n2", rs.getString(1));
                    assertNull(rs.getBigDecimal(2));
                    assertTrue(rs.next());
                    assertEquals("n4", rs.getString(1));
                    assertFalse(rs.next());
                }
            }
            // A Statement batch can mix kinds: the INSERT adds id 5 (1 row), the UPDATE sets FLAG
            // to false on ids 1 and 2 (2 rows) and the DELETE drops id 4 (1 row), giving {1, 2,
            // 1}.
            statement.addBatch("INSERT INTO PARAMS (ID, NAME) VALUES (5, 'five')");
            statement.addBatch("UPDATE PARAMS SET FLAG = FALSE WHERE ID < 3");
            statement.addBatch("DELETE FROM PARAMS WHERE ID = 4");
            assertArrayEquals(new int[] { 1, 2, 1 }, statement.executeBatch());

            // A NULL before a value in a batch's column; a batch whose first parameter set streams its value.
            statement.executeUpdate("CREATE TABLE NOTES (ID INT, S VARCHAR(5000))");
            String note = longText(1000);
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO NOTES VALUES (?, ?)"))
            {
                insert.setInt(1, 1);
                insert.setNull(2, Types.VARCHAR);
                insert.addBatch();
                insert.setInt(1, 2);
                insert.setString(2, note);
                insert.addBatch();
                assertArrayEquals(new int[] { 1, 1 }, insert.executeBatch());
                // Ids 3 through 104 make 102 parameter sets, and only the first of them, id 3, is
                // a reader with no length.
                for (int id = 3; id <= 104; ++id)
                {
                    insert.setInt(1, id);
                    if (3 == id)
                    {
                        insert.setCharacterStream(2, new StringReader("streamed"));
                    }
                    else
                    {
                        insert.setString(2, "n" + id);
                    }
                    insert.addBatch();
                }
                assertEquals(102, insert.executeBatch().length);
            }
            // Ids 1 to 3 read back as null, the long text and "streamed", so neither the leading
            // NULL nor the streamed first set lost data.
            try (ResultSet rs = statement.executeQuery("SELECT S FROM NOTES WHERE ID <= 3 ORDER BY ID"))
            {
                assertTrue(rs.next());
                assertNull(rs.getString(1));
                assertTrue(rs.next());
                assertEquals(note, rs.getString(1));
                assertTrue(rs.next());
                assertEquals("streamed", rs.getString(1));
            }
            // JDBC gives a Unicode stream as UTF-8.
            try (PreparedStatement cast = connection.prepareStatement("SELECT CAST(? AS VARCHAR(20))"))
            {
                // utf8.length is the byte count, 10 for these 7 chars, and setUnicodeStream takes
                // that byte count, not the char count.
                byte[] utf8 = "h\u00e9llo \u20ac".getBytes(StandardCharsets.UTF_8);
                cast.setUnicodeStream(1, new ByteArrayInputStream(utf8), utf8.length);
                try (ResultSet rs = cast.executeQuery())
                {
                    assertTrue(rs.next());
                    assertEquals("h\u00e9llo \u20ac", rs.getString(1));
                }
            }
        }
    }

    /**
     * Long CLOB, BLOB and VARCHAR values are written as streams with no length inside a batch, and
     * as a stream split inside a surrogate pair. They are then read back as whole values and as
     * streams.
     */
    @Test(timeout = 120000)
    public void writesAndReadsLongValues() throws Exception
    {
        // The values are 300000 chars, 500000 bytes and 90000 chars.
        String clob = longText(300000);
        byte[] b = longBytes(500000);
        String text = longText(90000);
        // 21844 'a's put the pair's high surrogate at index 21844 and its low one at 21845, in a
        // text of 21946 chars.
        String surrogates = "a".repeat(21844) + "\uD83D\uDE00" + "b".repeat(100);
        try (Connection connection = connect(""); Statement statement = connection.createStatement())
        {
            statement.executeUpdate("CREATE TABLE lob_t (id INT, c CLOB, b BLOB, v VARCHAR(100000))");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO lob_t VALUES (?, ?, ?, ?)"))
            {
                // Row 0 holds small inline values, so the batch's first set is inline and only its
                // second set streams.
                insert.setInt(1, 0);
                insert.setString(2, "inline");
                insert.setBytes(3, new byte[1]);
                insert.setString(4, "inline");
                insert.addBatch();
                insert.setInt(1, 1);
                insert.setCharacterStream(2, new StringReader(clob));
                insert.setBinaryStream(3, new ByteArrayInputStream(b));
                insert.setString(4, text);
                insert.addBatch();
                assertArrayEquals(new int[] { 1, 1 }, insert.executeBatch());
                // The surrogate pair crosses the end of the first 21845 chars the stream is sent in.
                insert.setInt(1, 2);
                insert.setCharacterStream(2, new StringReader(surrogates));
                // The NULLs leave column c as the only stream, sent by executeUpdate outside any
                // batch.
                insert.setNull(3, Types.BLOB);
                insert.setNull(4, Types.VARCHAR);
                assertEquals(1, insert.executeUpdate());
            }
            try (ResultSet rs = statement.executeQuery("SELECT c FROM lob_t WHERE id = 2"))
            {
                assertTrue(rs.next());
                // Equality with the source shows that the pair was joined again, not split or
                // replaced.
                assertEquals(surrogates, rs.getString(1));
            }
            try (ResultSet rs = statement.executeQuery(
                "SELECT c, b, v, LENGTH(c), OCTET_LENGTH(b) FROM lob_t WHERE id = 1"))
            {
                assertTrue(rs.next());
                assertEquals(clob, rs.getString(1));
                assertArrayEquals(b, rs.getBytes(2));
                assertEquals(text, rs.getString(3));
                // The same row's CLOB is read both by getString and as a character stream, and its
                // BLOB both by getBytes and as a binary stream.
                StringWriter read = new StringWriter();
                rs.getCharacterStream(1).transferTo(read);
                assertEquals(clob, read.toString());
                assertArrayEquals(b, rs.getBinaryStream(2).readAllBytes());
                InputStream in = rs.getBinaryStream(2);
                // mark(0) followed by reading 10 bytes goes past the mark's read limit, yet the
                // test expects reset to return to the first byte so that the whole value reads
                // again.
                in.mark(0);
                in.readNBytes(10);
                in.reset();
                assertArrayEquals(b, in.readAllBytes());
                // LENGTH counts characters and OCTET_LENGTH counts bytes, matching the 300000
                // chars and 500000 bytes written.
                assertEquals(300000, rs.getLong(4));
                assertEquals(500000, rs.getLong(5));
                assertFalse(rs.next());
            }
        }
    }

    /**
     * A second server, started with KERBEROS_DISABLED and a true flag, gets parameter metadata,
     * batches, a failing batch and long streams. It is stopped in finally because stopStandIn
     * stops only s_standIn.
     */
    @Test(timeout = 120000)
    public void runsParameterJobsInClassicExecution() throws Exception
    {
        RazorStandIn classic = RazorStandIn.start(0, Collections.singletonMap(USER, PASSWORD),
            Paths.get("target", "razor-standin-classic"), KerberosOptions.KERBEROS_DISABLED, true);
        try (Connection connection = DriverManager.getConnection(classic.getJdbcUrl(), USER, PASSWORD);
             Statement statement = connection.createStatement())
        {
            statement.executeUpdate("CREATE TABLE lob_t (id INT PRIMARY KEY, c CLOB, b BLOB, v VARCHAR(100000))");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO lob_t (id, v) VALUES (?, ?)"))
            {
                ParameterMetaData md = insert.getParameterMetaData();
                assertEquals(2, md.getParameterCount());
                assertEquals(Types.VARCHAR, md.getParameterType(2));
                insert.setInt(1, 1);
                insert.setString(2, "one");
                assertEquals(1, insert.executeUpdate());
                // The batch runs once at id 4, giving {1, 1, 1} for ids 2, 3 and 4; the next batch
                // holds 5, 5 and 6, and the second 5 breaks the primary key.
                for (int id : new int[] { 2, 3, 4, 5, 5, 6 })
                {
                    insert.setInt(1, id);
                    insert.setString(2, "n" + id);
                    insert.addBatch();
                    if (4 == id)
                    {
                        assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
                    }
                }
                // The counts show that the set after the failed one still ran: id 6 is inserted
                // with count 1.
                assertArrayEquals(new int[] { 1, Statement.EXECUTE_FAILED, 1 },
                    assertThrows(BatchUpdateException.class, insert::executeBatch).getUpdateCounts());
            }
            // Streams of no given length are pushed: the stand-in asks for them with NEED, the client sends DATA.
            String clob = longText(300000);
            byte[] blob = longBytes(500000);
            String text = longText(90000);
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO lob_t VALUES (?, ?, ?, ?)"))
            {
                insert.setInt(1, 10);
                insert.setCharacterStream(2, new StringReader(clob));
                insert.setBinaryStream(3, new ByteArrayInputStream(blob));
                insert.setString(4, text);
                assertEquals(1, insert.executeUpdate());
            }
            // Lengths and SHA-256 hashes are compared on the server, so the long values need not
            // be read back.
            try (ResultSet rs = statement.executeQuery("SELECT LENGTH(c), OCTET_LENGTH(b), LENGTH(v),"
                + " HASH('SHA-256', c), HASH('SHA-256', b), HASH('SHA-256', v) FROM lob_t WHERE id = 10"))
            {
                assertTrue(rs.next());
                assertArrayEquals(new long[] { 300000, 500000, 90000 },
                    new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) });
                // digest resets the MessageDigest after each call, so one instance serves all
                // three hashes; the text columns are hashed as their UTF-8 bytes.
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                assertArrayEquals(sha.digest(clob.getBytes(StandardCharsets.UTF_8)), rs.getBytes(4));
                assertArrayEquals(sha.digest(blob), rs.getBytes(5));
                assertArrayEquals(sha.digest(text.getBytes(StandardCharsets.UTF_8)), rs.getBytes(6));
            }
        }
        finally
        {
            classic.stop();
        }
    }

    /**
     * Checks the counts of a batch in which one set fails, and the SQLSTATEs of failed
     * conversions, both for a parameter and for result getters.
     */
    @Test
    public void reportsFailedParameterSetsAndConversionErrors() throws Exception
    {
        try (Connection connection = connect(""); Statement statement = connection.createStatement())
        {
            statement.executeUpdate("CREATE TABLE KEYED (ID INT PRIMARY KEY)");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO KEYED VALUES (?)"))
            {
                // The second 1 breaks the primary key, so its count must be EXECUTE_FAILED while
                // the sets around it report 1.
                for (int id : new int[] { 1, 1, 2 })
                {
                    insert.setInt(1, id);
                    insert.addBatch();
                }
                try
                {
                    insert.executeBatch();
                    fail("a duplicate key was inserted");
                }
                catch (BatchUpdateException e)
                {
                    assertArrayEquals(new int[] { 1, Statement.EXECUTE_FAILED, 1 }, e.getUpdateCounts());
                }
                // A string set for the INT parameter fails with 22018, the SQLSTATE for an invalid
                // character value in a cast.
                insert.setString(1, "not a number");
                assertEquals("22018", assertThrows(SQLException.class, insert::executeUpdate).getSQLState());
            }
            try (ResultSet rs = statement.executeQuery("SELECT 'abc' AS S, 300 AS N"))
            {
                assertTrue(rs.next());
                // 'abc' read as an int gives 22018, and 300 read as a byte gives 22003, numeric
                // value out of range, since it exceeds 127; getLong of 300 then works, so a failed
                // getter leaves the row readable.
                assertEquals("22018", assertThrows(SQLException.class, () -> rs.getInt(1)).getSQLState());
                assertEquals("22003", assertThrows(SQLException.class, () -> rs.getByte(2)).getSQLState());
                assertEquals(300L, rs.getLong(2));
            }
        }
    }

    /**
     * Builds a schema with a foreign key, an index and a Java alias, then checks the catalog's
     * answers about keys, routines, indexes and row identifiers.
     */
    @Test
    public void answersKeysRoutinesAndIndexesFromTheCatalog() throws Exception
    {
        try (Connection connection = connect(""); Statement statement = connection.createStatement())
        {
            statement.executeUpdate("CREATE SCHEMA REFS");
            statement.executeUpdate("CREATE TABLE REFS.DEPT (DID INTEGER PRIMARY KEY)");
            statement.executeUpdate("CREATE TABLE REFS.EMP2 (EID INTEGER PRIMARY KEY, DID INTEGER REFERENCES REFS.DEPT)");
            statement.executeUpdate("CREATE INDEX EMP2_DID ON REFS.EMP2 (DID)");
            // MY_SQRT is bound to Math.sqrt, which takes a double and returns one.
            statement.executeUpdate("CREATE ALIAS REFS.MY_SQRT FOR 'java.lang.Math.sqrt'");
            DatabaseMetaData md = connection.getMetaData();
            // getImportedKeys from EMP2, getExportedKeys from DEPT and getCrossReference between
            // them must each report the same single key, DEPT.DID referenced by EMP2.DID.
            for (ResultSet rs : new ResultSet[] { md.getImportedKeys(null, "REFS", "EMP2"), md.getExportedKeys(null,
                "REFS", "DEPT"), md.getCrossReference(null, "REFS", "DEPT", null, "REFS", "EMP2") })
            {
                assertTrue(rs.next());
                assertEquals("DEPT.DID <- EMP2.DID", rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME")
                    + " <- " + rs.getString("FKTABLE_NAME") + "." + rs.getString("FKCOLUMN_NAME"));
                assertFalse(rs.next());
                rs.close();
            }
            for (ResultSet rs : new ResultSet[] { md.getProcedures(null, "REFS", "MY_SQRT"),
                md.getFunctions(null, "REFS", "MY_SQRT") })
            {
                assertTrue(rs.next());
                assertEquals("MY_SQRT", rs.getString(3));
                rs.close();
            }
            // Each routine-column call must give two rows, and one of them must have column type 1
            // with DOUBLE, the input parameter, since procedureColumnIn and functionColumnIn both
            // equal 1.
            for (ResultSet rs : new ResultSet[] { md.getProcedureColumns(null, "REFS", "MY_SQRT", "%"),
                md.getFunctionColumns(null, "REFS", "MY_SQRT", "%") })
            {
                List<String> columns = new ArrayList<>();
                while (rs.next())
                {
                    columns.add(rs.getShort("COLUMN_TYPE") + ":" + rs.getInt("DATA_TYPE"));
                }
                assertEquals(2, columns.size());
                assertTrue(columns.toString(), columns.contains("1:" + Types.DOUBLE));
                rs.close();
            }
            // With unique and approximate both false, every index is listed, and the index
            // EMP2_DID on DID must be among them.
            try (ResultSet rs = md.getIndexInfo(null, "REFS", "EMP2", false, false))
            {
                List<String> indexes = new ArrayList<>();
                while (rs.next())
                {
                    indexes.add(rs.getString("INDEX_NAME") + ":" + rs.getString("COLUMN_NAME"));
                }
                assertTrue(indexes.toString(), indexes.contains("EMP2_DID:DID"));
            }
            // The best row identifier of EMP2 must be its primary key EID alone.
            try (ResultSet rs = md.getBestRowIdentifier(null, "REFS", "EMP2", DatabaseMetaData.bestRowSession, false))
            {
                assertTrue(rs.next());
                assertEquals("EID", rs.getString("COLUMN_NAME"));
                assertFalse(rs.next());
            }
        }
    }

    /**
     * Builds a schema with a table and a view, then checks catalogs, schemas, tables filtered by
     * pattern and type, columns, primary keys and type info.
     */
    @Test
    public void answersMetadataFromTheCatalog() throws Exception
    {
        try (Connection connection = connect(""); Statement statement = connection.createStatement())
        {
            statement.executeUpdate("CREATE SCHEMA META");
            statement.executeUpdate("CREATE TABLE META.ITEMS (ITEM_ID INTEGER PRIMARY KEY, LABEL VARCHAR(30) NOT NULL)");
            statement.executeUpdate("CREATE VIEW META.ITEM_LABELS AS SELECT LABEL FROM META.ITEMS");
            DatabaseMetaData md = connection.getMetaData();
            // There must be one catalog only, the connection's current one.
            try (ResultSet rs = md.getCatalogs())
            {
                assertTrue(rs.next());
                assertEquals(connection.getCatalog(), rs.getString("TABLE_CAT"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getSchemas())
            {
                List<String> schemas = new ArrayList<>();
                while (rs.next())
                {
                    schemas.add(rs.getString("TABLE_SCHEM"));
                }
                assertTrue(schemas.toString(), schemas.contains("META") && schemas.contains("PUBLIC"));
            }
            // The patterns "ME%" and "ITEM%" also match the view ITEM_LABELS, so the "TABLE"
            // filter must exclude it; the one row comes back typed "BASE TABLE", so the filter
            // "TABLE" selects that type.
            try (ResultSet rs = md.getTables(null, "ME%", "ITEM%", new String[] { "TABLE" }))
            {
                assertTrue(rs.next());
                assertEquals("ITEMS", rs.getString("TABLE_NAME"));
                assertEquals("BASE TABLE", rs.getString("TABLE_TYPE"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getTables(null, "META", "%", new String[] { "VIEW" }))
            {
                assertTrue(rs.next());
                assertEquals("ITEM_LABELS", rs.getString(3));
                assertFalse(rs.next());
            }
            // Columns come in ordinal order, and LABEL's NOT NULL shows as columnNoNulls.
            try (ResultSet rs = md.getColumns(null, "META", "ITEMS", "%"))
            {
                assertTrue(rs.next());
                assertEquals("ITEM_ID", rs.getString("COLUMN_NAME"));
                assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
                assertTrue(rs.next());
                assertEquals("LABEL", rs.getString("COLUMN_NAME"));
                assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
                assertEquals(30, rs.getInt("COLUMN_SIZE"));
                assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
                assertEquals(2, rs.getInt("ORDINAL_POSITION"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getPrimaryKeys(null, "META", "ITEMS"))
            {
                assertTrue(rs.next());
                assertEquals("ITEM_ID", rs.getString("COLUMN_NAME"));
                assertEquals(1, rs.getShort("KEY_SEQ"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getTypeInfo())
            {
                List<String> types = new ArrayList<>();
                while (rs.next())
                {
                    types.add(rs.getString("TYPE_NAME") + "=" + rs.getInt("DATA_TYPE"));
                }
                assertTrue(types.toString(), types.contains("INTEGER=" + Types.INTEGER));
            }
        }
    }

    /**
     * A second connection observes which of the first connection's inserts were committed;
     * nativeSQL is checked at the end.
     */
    @Test
    public void commitsAndRollsBackAndTranslatesNativeSql() throws Exception
    {
        try (Connection connection = connect(""); Connection other = connect("");
             Statement statement = connection.createStatement(); Statement otherStatement = other.createStatement())
        {
            statement.executeUpdate("CREATE TABLE ACCOUNTS (ID INTEGER)");
            // With auto-commit off, value 1 is rolled back, value 2 is committed and value 3 stays
            // uncommitted, so the second connection sees only 2.
            connection.setAutoCommit(false);
            statement.executeUpdate("INSERT INTO ACCOUNTS VALUES (1)");
            connection.rollback();
            statement.executeUpdate("INSERT INTO ACCOUNTS VALUES (2)");
            connection.commit();
            statement.executeUpdate("INSERT INTO ACCOUNTS VALUES (3)");
            try (ResultSet rs = otherStatement.executeQuery("SELECT ID FROM ACCOUNTS"))
            {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                assertFalse(rs.next());
            }
            connection.setAutoCommit(true);
            try (ResultSet rs = otherStatement.executeQuery("SELECT COUNT(*) FROM ACCOUNTS"))
            {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
            }
            // H2 drops the JDBC escape's braces and "fn".
            assertEquals("SELECT     UCASE('a') ", connection.nativeSQL("SELECT {fn UCASE('a')}"));
        }
    }

    @Test(timeout = 120000)
    public void clonesForASecondStatementAndCancelsALongQuery() throws Exception
    {
        try (Connection connection = connect(""); Statement slow = connection.createStatement();
             Statement quick = connection.createStatement())
        {
            // The task returns the SQLException instead of throwing it, so that running.get hands
            // the error to the test; the join pairs 100000 by 100000 rows, 10^10 pairs, which runs
            // long enough to cancel.
            FutureTask<SQLException> running = new FutureTask<>(() ->
            {
                try
                {
                    slow.executeQuery("SELECT COUNT(*) AS SLOWMARKER FROM SYSTEM_RANGE(1, 100000) A,"
                        + " SYSTEM_RANGE(1, 100000) B WHERE A.X + B.X = 3");
                    return null;
                }
                catch (SQLException e)
                {
                    return e;
                }
            });
            new Thread(running).start();
            // The second statement is answered on a clone connection while the first one's query runs.
            for (int executing = 0; 0 == executing; Thread.sleep(100))
            {
                // Polls every 100 ms until a session's executing statement holds SLOWMARKER; the
                // pattern is built with ||, so this query's own text does not hold the marker and
                // cannot match itself.
                try (ResultSet rs = quick.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"
                    + " WHERE EXECUTING_STATEMENT LIKE '%' || 'SLOW' || 'MARKER%'"))
                {
                    assertTrue(rs.next());
                    executing = rs.getInt(1);
                }
            }
            // The slow query must still be running when cancel is called, so the error comes from
            // the cancel.
            assertFalse(running.isDone());
            slow.cancel();
            SQLException error = running.get(60, TimeUnit.SECONDS);
            // HY008 is the SQLSTATE for an operation that was canceled.
            assertEquals("HY008", error.getSQLState());
            assertTrue(error.getMessage(), error.getMessage().contains("canceled"));
        }
    }

    /**
     * TLS settings are appended to the URL, and 150 rows must arrive in order over the encrypted
     * connection.
     */
    @Test
    public void connectsOverTls() throws Exception
    {
        try (Connection connection = connect(";UseSsl=1;TrustedStorePath=" + s_standIn.getTrustStore()
                + ";TrustedStorePassword=" + s_standIn.getTrustStorePassword());
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 150)"))
        {
            int rows = 0;
            while (rs.next())
            {
                assertEquals(++rows, rs.getInt(1));
            }
            assertEquals(150, rows);
        }
    }

    @Test
    public void asksTheClusterMonitorForTheServer() throws Exception
    {
        // URLServers names the monitor; the connection goes to the server its CHIME answer names.
        try (Connection connection = connect(";EnableClustering=1"); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 'clustered'"))
        {
            assertTrue(rs.next());
            assertEquals("clustered", rs.getString(1));
        }
    }

    @Test
    public void keepsAWarningPostedWhileConnecting() throws Exception
    {
        // The stand-in has no Kerberos and the client asks for it as optional: it warns and logs in with UID/PWD.
        try (Connection connection = connect(";UseIntegratedSecurity=1"); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 1"))
        {
            assertTrue(rs.next());
            // The warning posted during login must still be on the connection after a query has
            // run.
            assertTrue(null != connection.getWarnings());
        }
    }

    @Test(timeout = 20000)
    public void stopsAQueryAtItsTimeout() throws Exception
    {
        try (Connection connection = connect(""); Statement statement = connection.createStatement())
        {
            // The timeout is 1 second and the cross join has 10^9 rows, so the query must be
            // stopped, with the error arriving within 5 seconds of the start.
            statement.setQueryTimeout(1);
            long start = System.nanoTime();
            SQLException e = assertThrows(SQLException.class, () -> statement.executeQuery(
                "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 1000) a, SYSTEM_RANGE(1, 1000) b, SYSTEM_RANGE(1, 1000) c"));
            assertTrue(e.getMessage(), System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
            // The statement must stay usable after its query was stopped.
            try (ResultSet rs = statement.executeQuery("SELECT 7"))
            {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
            }
        }
    }

    @Test
    public void asksForVersionColumns() throws Exception
    {
        // getBestRowIdentifier's filters are checked in answersKeysRoutinesAndIndexesFromTheCatalog.
        try (Connection connection = connect("");
             ResultSet rs = connection.getMetaData().getVersionColumns(null, "PUBLIC", "T"))
        {
            // Only the result's shape is checked, since the table T is not created here: its first
            // column must be SCOPE, as JDBC defines for getVersionColumns.
            assertEquals("SCOPE", rs.getMetaData().getColumnName(1));
        }
    }

    @Test
    public void answersClientInfoPropertiesEmpty() throws Exception
    {
        try (Connection connection = connect("");
             ResultSet rs = connection.getMetaData().getClientInfoProperties())
        {
            // JDBC defines four columns for this result, NAME first, and the server must list no
            // properties.
            assertEquals(4, rs.getMetaData().getColumnCount());
            assertEquals("NAME", rs.getMetaData().getColumnName(1));
            assertFalse(rs.next());
        }
    }
}
