/*
 * Exercises batched parameterized inserts through the BigQuery JDBC driver, with one test per
 * target table or column-type mix. setUp builds a DataSource with service-account OAuth settings
 * and the write API enabled, then opens the connection that the next test uses. Every test follows
 * the same order: truncate the table, prepare an insert with one placeholder per column, bind
 * values and call addBatch in a loop, then call executeBatch. Each test then requires a single
 * result entry whose value equals the number of rows added in that round.
 */
package com.brameto.googlebigquery.googlebigquery.tests.unit;

import com.brameto.googlebigquery.jdbc.DataSource;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.junit.Test;

/**
 * This class contains test cases testing BQ JDBC insert queries.
 */
public class BQBulkInsertTests extends TestCase {

    /**
     * Opened anew in setUp. As a TestCase subclass, JUnit 3 calls setUp before each public method
     * whose name starts with test, so every test starts with its own connection.
     */
    private Connection m_connection;


    public void setUp() throws Exception {
        DataSource ds = new DataSource();
        ds.setURL("jdbc:bigquery://googleapis.com:443");
        ds.setProjectId("example-bq-project");
        ds.setOAuthServiceAcctEmail("test-account@example-bq-project.iam.gserviceaccount.com");
        ds.setOAuthPvtKeyFilePath(BQTestProperties.SERVICE_AUTH_KEYPATH_JSON);
        ds.setOAuthType(0);
        ds.setEnableWriteAPI(true);

        // If the connection cannot be opened, the exception leaves setUp and JUnit reports the
        // test as an error without running its body.
        m_connection = ds.getConnection();
    }

    public void tearDown() { }

    @Test
    public void testAddStringIntValues() throws SQLException {
        // Make sure our tables are clean before we start the testing.
        try {
            Statement statement = m_connection.createStatement();
            // Emptying the table first stops repeated runs from piling up rows. Any failure here
            // reaches fail below, which throws, so nothing is inserted.
            statement.executeUpdate("TRUNCATE TABLE `example-bq-project`.Batch_Insert.batchTest1");
        } catch (Exception e) {
            fail(String.format("failed to clean up table with error %s.", e.getMessage()));
        }

        PreparedStatement st = m_connection.prepareStatement("insert `example-bq-project`.Batch_Insert.batchTest1 " +
                "values(?,?);");

        // All 90009 rows go into one batch. Row i binds the string addForBulkInsert_i and the int
        // i, so the values run from 0 to 90008.
        int count = 90009;

        for(int i = 0; i < count; i++) {
            st.setString(1, "addForBulkInsert_" + String.valueOf(i));
            st.setInt(2,i);
            st.addBatch();
        }

        // The assertions expect the driver to return one entry holding the total row count for the
        // whole batch, rather than one entry per addBatch call.
        int[] res = st.executeBatch();

        if(res.length != 1) {
            fail("Batch insert did not return the correct number of result.");
        }
        // With count 90009, the check passes only when res[0] is exactly 90009.
        assertEquals(String.format("number of rows inserted should be %d.", count),
                res[0], count);
    }

    @Test
    public void testAddStringValuesInBatches() throws SQLException {
        // Make sure our tables are clean before we start the testing.
        try {
            Statement statement = m_connection.createStatement();
            statement.executeUpdate("TRUNCATE TABLE `example-bq-project`.Batch_Insert.batchTest2");
        } catch (Exception e) {
            fail(String.format("failed to clean up table with error %s.", e.getMessage()));
        }

        PreparedStatement st = m_connection.prepareStatement("insert `example-bq-project`.Batch_Insert.batchTest2 " +
                "values(?,?,?);");

        int totalBatches = 5;
        // Five rounds of 1,000,000 rows each, 5,000,000 rows in total. The table is truncated only
        // once, and the same strings are reused in every round, so each value ends up in the table
        // five times.
        int count = 1000000;

        for(int j = 0; j < totalBatches; j++) {
            for (int i = 0; i < count; i++) {
                st.setString(1, "addForBulkInsert_" + String.valueOf(i));
                st.setString(2, "addForBulkInsert_" + String.valueOf(i));
                st.setString(3, "addForBulkInsert_" + String.valueOf(i));
                st.addBatch();
            }
            // JDBC clears a statement's batch once executeBatch returns, so the next round starts
            // from zero rows. That is why res[0] is compared with count each round rather than
            // with a running total.
            int[] res = st.executeBatch();

            if (res.length != 1) {
                fail("Batch insert did not return the correct number of result.");
            }
            // j+1 numbers the rounds from 1 to 5 in the failure message.
            assertEquals(String.format("number of rows inserted should be %d in batch %d.", count, j+1),
                    res[0], count);
        }
    }

    @Test
    public void testNoneUSRegion_Asia() throws SQLException {
        // This must be in Asian DataSet.
        try {
            Statement statement = m_connection.createStatement();
            // This test follows the same flow as the batches test, scaled down to five rounds of
            // 1000 rows. No location is set on the DataSource, so the dataset's region comes only
            // from the table named in the SQL.
            statement.executeUpdate("TRUNCATE TABLE `example-bq-project`.datasets_location_test.batchTest");
        } catch (Exception e) {
            fail(String.format("failed to clean up table with error %s.", e.getMessage()));
        }

        PreparedStatement st = m_connection.prepareStatement("insert `example-bq-project`.datasets_location_test.batchTest" +
                " values(?,?,?);");

        int totalBatches = 5;
        int count = 1000;

        for(int j = 0; j < totalBatches; j++) {
            for (int i = 0; i < count; i++) {
                st.setString(1, "addForBulkInsert_" + String.valueOf(i));
                st.setString(2, "addForBulkInsert_" + String.valueOf(i));
                st.setString(3, "addForBulkInsert_" + String.valueOf(i));
                st.addBatch();
            }
            int[] res = st.executeBatch();

            if (res.length != 1) {
                fail("Batch insert did not return the correct number of result.");
            }
            assertEquals(String.format("number of rows inserted should be %d in batch %d.", count, j+1),
                    res[0], count);
        }
    }

    @Test
    public void testNoneUSRegion_Europe() throws SQLException {
        // This must be in Europe DataSet.
        try {
            Statement statement = m_connection.createStatement();
            // This project differs from the one set on the DataSource, so the fully qualified
            // table name alone decides where the rows go.
            statement.executeUpdate("TRUNCATE TABLE `data-driver-testing`.europe_test_west3.batchTest");
        } catch (Exception e) {
            fail(String.format("failed to clean up table with error %s.", e.getMessage()));
        }

        PreparedStatement st = m_connection.prepareStatement("insert `data-driver-testing`.europe_test_west3.batchTest" +
                " values(?,?,?);");

        int totalBatches = 5;
        int count = 1000;

        for(int j = 0; j < totalBatches; j++) {
            for (int i = 0; i < count; i++) {
                st.setString(1, "addForBulkInsert_" + String.valueOf(i));
                st.setString(2, "addForBulkInsert_" + String.valueOf(i));
                st.setString(3, "addForBulkInsert_" + String.valueOf(i));
                st.addBatch();
            }
            int[] res = st.executeBatch();

            if (res.length != 1) {
                fail("Batch insert did not return the correct number of result.");
            }
            assertEquals(String.format("number of rows inserted should be %d in batch %d.", count, j+1),
                    res[0], count);
        }
    }

    @Test
    public void testComplexGeographyTypes() throws SQLException {
        // Make sure our tables are clean before we start the testing.
        try {
            Statement statement = m_connection.createStatement();
            statement.executeUpdate("TRUNCATE TABLE `example-bq-project`.Batch_Insert.batch_Types2");
        } catch (Exception e) {
            fail(String.format("failed to clean up table with error %s.", e.getMessage()));
        }

        PreparedStatement st = m_connection.prepareStatement("insert `example-bq-project`.Batch_Insert.batch_Types2 " +
                "values(?,?,?,?);");

        // Three rounds of 1000 rows each, 3000 rows in total.
        int totalBatches = 3;
        int count = 1000;

        for(int j = 0; j < totalBatches; j++) {
            for (int i = 0; i < count; i++) {

                st.setString(1, "addForBulkInsert_" + String.valueOf(i));

                // The polygon text and the JSON text are both bound with setString, so any
                // conversion to the column types is left to the driver and the table.
                st.setString(2, "POLYGON((-125 48, -124 46, -117 46, -117 49, -125 48))");
                st.setString(3, "{\"hotel class\": \"5-star\", \"vacancy\": true}");

                // A Struct with the following properties:
                // * stringVal (string)
                // * intVal (integer)
                Map<String, Object> structData = new HashMap<>();
                structData.put("stringVal", "this is test");
                // intVal changes per row as i*127. For example, row 3 gets 381 and row 999 gets
                // 126873.
                structData.put("intVal", i*127);
                // The struct column is bound as a Map through setObject. A new map is built for
                // each row, so no two batched rows share the same map object.
                st.setObject(4, structData);

                st.addBatch();
            }
            int[] res = st.executeBatch();

            if (res.length != 1) {
                fail("Batch insert did not return the correct number of result.");
            }
            assertEquals(String.format("number of rows inserted should be %d in batch %d.", count, j+1),
                    res[0], count);
        }
    }

    @Test
    public void testArrays() throws SQLException {
        // Make sure our tables are clean before we start the testing.
        try {
            Statement statement = m_connection.createStatement();
            statement.executeUpdate("TRUNCATE TABLE `example-bq-project`.Batch_Insert.Bytes_Array_Unit_Test");
        } catch (Exception e) {
            fail(String.format("failed to clean up table with error %s.", e.getMessage()));
        }

        PreparedStatement st = m_connection.prepareStatement("insert `example-bq-project`.Batch_Insert.Bytes_Array_Unit_Test " +
                "values (?,?);");

        int totalBatches = 3;
        int count = 1000;

        for(int j = 0; j < totalBatches; j++) {
            for (int i = 0; i < count; i++) {

                // Array<String>.
                st.setObject(1, new ArrayList<>(Arrays.asList("Volvo", "BMW", "Ford", "Mazda", "Subaru")));
                // Bytes.
                st.setBytes(2, "Test University".getBytes(StandardCharsets.UTF_8));
                // Every row carries the same five-element string list and the same UTF-8 bytes, so
                // all 3000 rows inserted by this test are identical.
                st.addBatch();
            }
            int[] res = st.executeBatch();

            if (res.length != 1) {
                fail("Batch insert did not return the correct number of result.");
            }
            assertEquals(String.format("number of rows inserted should be %d in batch %d.", count, j+1),
                    res[0], count);
        }
    }

    @Test
    public void testNumericValues() throws SQLException {
        // Make sure our tables are clean before we start the testing.
        try {
            Statement statement = m_connection.createStatement();
            statement.executeUpdate("TRUNCATE TABLE `example-bq-project`.Batch_Insert.Numeric_Unit_Test");
        } catch (Exception e) {
            fail(String.format("failed to clean up table with error %s.", e.getMessage()));
        }

        PreparedStatement st = m_connection.prepareStatement("insert `example-bq-project`.Batch_Insert.Numeric_Unit_Test " +
                "values (?,?,?,?);");

        int totalBatches = 3;
        int count = 1000;

        for(int j = 0; j < totalBatches; j++) {
            for (int i = 0; i < count; i++) {
                // Each row binds one int and three doubles with fixed values, so every row in all
                // three rounds is the same. How each double is stored depends on the column types
                // of the table.
                st.setInt(1, 125856987);
                st.setDouble(2, 3.22544);
                st.setDouble(3, 4555.55);
                st.setDouble(4, 222.3335);
                st.addBatch();
            }
            int[] res = st.executeBatch();

            if (res.length != 1) {
                fail("Batch insert did not return the correct number of result.");
            }
            assertEquals(String.format("number of rows inserted should be %d in batch %d.", count, j+1),
                    res[0], count);
        }
    }

    @Test
    public void testDateValues() throws SQLException {
        // Make sure our tables are clean before we start the testing.
        try {
            Statement statement = m_connection.createStatement();
            statement.executeUpdate("TRUNCATE TABLE `example-bq-project`.Batch_Insert.Date_Time_Unit_Test");
        } catch (Exception e) {
            fail(String.format("failed to clean up table with error %s.", e.getMessage()));
        }

        PreparedStatement st = m_connection.prepareStatement("insert `example-bq-project`.Batch_Insert.Date_Time_Unit_Test " +
                "values (?,?,?,?);");

        int totalBatches = 3;
        int count = 1000;

        for(int j = 0; j < totalBatches; j++) {
            for (int i = 0; i < count; i++) {
                // DATE
                Date date = Date.valueOf("2014-09-27");
                // DATE and TIMESTAMP are bound as java.sql types, while TIME and DATETIME are
                // bound as text. Each row therefore mixes typed and string values.
                st.setDate(1, date);

                // TIME.
                st.setString(2, "11:35:01.45");

                // DATETIME.
                st.setString(3, "2013-10-26T06:30:00.45");

                // TIMESTAMP
                Timestamp ts = Timestamp.valueOf("2014-09-27 12:30:00.45");
                // Timestamp.valueOf reads its string in the JVM's default time zone, so the
                // instant sent can differ between machines with different zone settings.
                st.setTimestamp(4, ts);
                st.addBatch();
            }
            // As in the other tests, one result entry equal to 1000 is expected per round.
            int[] res = st.executeBatch();

            if (res.length != 1) {
                fail("Batch insert did not return the correct number of result.");
            }
            assertEquals(String.format("number of rows inserted should be %d in batch %d.", count, j+1),
                    res[0], count);
        }
    }
}
