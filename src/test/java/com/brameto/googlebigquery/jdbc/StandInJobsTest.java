package com.brameto.googlebigquery.jdbc;

import com.brameto.googlebigquery.stubs.BigQueryStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The driver's jobs, run through DriverManager with a service account key against the BigQuery stand-in.
 */
public class StandInJobsTest
{
    /**
     * The sample table with every type, fully qualified and backtick-quoted.
     */
    private static final String TABLE = "`standin-project.standin_dataset.all_types`";

    private static BigQueryStandIn s_standIn;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        s_standIn = BigQueryStandIn.start(Paths.get("target", "standin"), "standin-project");
    }

    @AfterClass
    public static void stopStandIn()
    {
        s_standIn.stop();
    }

    /**
     * Returns the SQLException's message. If the connection opens, fail's AssertionError is not a
     * SQLException, so it propagates after try-with-resources has closed the connection.
     */
    static String connectionError(String in_url)
    {
        try (Connection connection = DriverManager.getConnection(in_url))
        {
            fail("connected");
            return null;
        }
        catch (SQLException e)
        {
            return e.getMessage();
        }
    }

    @Test
    public void connectsAndReportsConnectionErrors() throws Exception
    {
        String url = s_standIn.getJdbcUrl();
        try (Connection connection = DriverManager.getConnection(url))
        {
            assertEquals("standin-project", connection.getCatalog());
        }
        // The regex replaces the key file value up to the next ';', so all other settings stay the
        // same.
        String message = connectionError(url.replaceAll("OAuthPvtKeyFilePath=[^;]*", "OAuthPvtKeyFilePath=/missing.json"));
        assertTrue(message, message.contains("The private key file is invalid: /missing.json"));
        message = connectionError(url.replaceAll("ProjectId=[^;]*", "ProjectId=other-project"));
        assertTrue(message, message.startsWith("[Simba][BigQueryJDBCDriver] HttpTransport IO error")
            && message.contains("Not found: Project other-project"));
    }

    @Test
    public void selectsEveryTypeOverSeveralPages() throws Exception
    {
        // With MaxResults=2, the four sample rows come in two pages, so reading them all crosses a
        // page boundary.
        try (Connection connection = DriverManager.getConnection(s_standIn.getJdbcUrl() + ";MaxResults=2");
             ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM " + TABLE + " ORDER BY id"))
        {
            ResultSetMetaData md = rs.getMetaData();
            int[] types = new int[md.getColumnCount()];
            for (int i = 0; i < types.length; ++i)
            {
                types[i] = md.getColumnType(i + 1);
            }
            // The 12 columns of the sample table in order. BIGNUMERIC reports NUMERIC as its JDBC
            // type, but its own type name, as the next check shows.
            assertArrayEquals(new int[] { Types.BIGINT, Types.BIGINT, Types.DOUBLE, Types.NUMERIC, Types.NUMERIC,
                Types.BOOLEAN, Types.VARCHAR, Types.VARBINARY, Types.DATE, Types.TIME, Types.TIMESTAMP,
                Types.TIMESTAMP }, types);
            assertEquals("BIGNUMERIC", md.getColumnTypeName(5));
            // NUMERIC has scale 9, which is why 123.456 comes back as 123.456000000.
            assertEquals(9, md.getScale(4));

            assertTrue(rs.next());
            assertEquals(42, rs.getLong("int64_col"));
            assertEquals(3.14159, rs.getDouble(3), 0);
            assertEquals(new BigDecimal("123.456000000"), rs.getBigDecimal(4));
            assertTrue(rs.getBoolean(6));
            assertEquals("hello", rs.getString(7));
            assertArrayEquals("hello".getBytes("UTF-8"), rs.getBytes(8));
            assertEquals(Date.valueOf("2024-01-15"), rs.getDate(9));
            assertEquals("12:34:56", rs.getTime(10).toString());
            assertEquals(Timestamp.valueOf("2024-01-15 12:34:56.123456"), rs.getTimestamp(11));
            // Column 12 read with getString gives timestamp text with microseconds.
            assertEquals("2023-11-14 22:13:20.123456", rs.getString(12));

            assertTrue(rs.next());
            assertTrue(rs.next());
            // The third row holds only its id. Every other column is SQL NULL.
            for (int i = 2; i <= types.length; ++i)
            {
                assertNull(rs.getObject(i));
            }
            assertTrue(rs.next());
            // The fourth row keeps Long.MAX_VALUE without loss.
            assertEquals(Long.MAX_VALUE, rs.getLong(2));
            assertFalse(rs.next());
        }
    }

    @Test
    public void dataDefinitionAndManipulationGiveUpdateCounts() throws Exception
    {
        try (Connection connection = DriverManager.getConnection(s_standIn.getJdbcUrl());
             Statement statement = connection.createStatement())
        {
            // DDL reports 0, and each DML statement reports the rows it changed: 3 inserted, 2
            // with id > 1 updated, 1 deleted.
            assertEquals(0, statement.executeUpdate("CREATE TABLE standin_dataset.dml (id INT64, name STRING)"));
            assertEquals(3, statement.executeUpdate(
                "INSERT INTO standin_dataset.dml (id, name) VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
            assertEquals(2, statement.executeUpdate("UPDATE standin_dataset.dml SET name = 'x' WHERE id > 1"));
            assertEquals(1, statement.executeUpdate("DELETE FROM standin_dataset.dml WHERE id = 1"));

            // Two added parameter sets give one update count each.
            PreparedStatement insert = connection.prepareStatement("INSERT INTO standin_dataset.dml (id, name) VALUES (?, ?)");
            assertEquals(2, insert.getParameterMetaData().getParameterCount());
            insert.setLong(1, 10);
            insert.setString(2, "p");
            insert.addBatch();
            insert.setLong(1, 11);
            insert.setString(2, "q");
            insert.addBatch();
            assertArrayEquals(new int[] { 1, 1 }, insert.executeBatch());

            try
            {
                statement.executeQuery("SELECT no_such_column FROM standin_dataset.dml");
                fail("no error");
            }
            catch (SQLException e)
            {
                assertTrue(e.getMessage(), e.getMessage().endsWith(
                    "An error occurred during the execution of the query: Column \"no_such_column\" not found"));
            }
        }
    }

    @Test
    public void metadataRestrictionsAreIdentifiersOrPatterns() throws Exception
    {
        try (Connection connection = DriverManager.getConnection(s_standIn.getJdbcUrl()))
        {
            connection.createStatement().executeUpdate("CREATE TABLE standin_dataset.t1 (id INT64)");
            DatabaseMetaData md = connection.getMetaData();
            // In the patterns, '%' matches any run of characters and '_' matches exactly one, so
            // "t_" finds t1 but not all_types.
            ResultSet tables = md.getTables(null, "standin%", "t_", new String[] { "TABLE" });
            assertTrue(tables.next());
            assertEquals("t1", tables.getString("TABLE_NAME"));
            assertFalse(tables.next());

            // "%_col" skips id and finds int64_col first, at ordinal position 2.
            ResultSet columns = md.getColumns(null, "standin_dataset", "all_types", "%_col");
            assertTrue(columns.next());
            assertEquals("int64_col", columns.getString("COLUMN_NAME"));
            assertEquals(Types.BIGINT, columns.getInt("DATA_TYPE"));
            assertEquals(2, columns.getInt("ORDINAL_POSITION"));

            // Identifiers match exactly: the '_' of the table name is no wildcard.
            assertFalse(md.getPrimaryKeys("standin-project", "standin_dataset", "all%types").next());
            // The exact name finds the primary key column id.
            ResultSet keys = md.getPrimaryKeys("standin-project", "standin_dataset", "all_types");
            assertTrue(keys.next());
            assertEquals("id", keys.getString("COLUMN_NAME"));
        }
    }
}
