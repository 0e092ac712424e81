package com.brameto.googlebigquery.jdbc;

import com.brameto.googlebigquery.stubs.BigQueryStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The driver's jobs over the gRPC Storage APIs (high-throughput reads, bulk insert) and its other sign-in types, run
 * through DriverManager against the BigQuery stand-in. Which API a job took is read from the driver's log.
 */
public class StandInStorageJobsTest
{
    /**
     * Every read orders by id, so two reads of the same table compare equal row by row. The bulk
     * insert test shows that this table holds four rows: four batch counts, and 4^5 = 1024 for the
     * five-way join.
     */
    private static final String TABLE = "`standin-project.standin_dataset.all_types`";

    /**
     * These values let the four-row table take the Storage Read API, which
     * highThroughputReadsGiveWhatRestGives asserts from the log. Each setting starts with a
     * semicolon, so the string is appended to a URL as it is.
     */
    private static final String HT_SETTINGS = ";MaxResults=1;EnableHighThroughPutAPI=1;HighThroughPutMinTableSize=2"
        + ";HighThroughPutTotalRowsToFirstPageRowsRatio=3";

    private static final Logger s_driverLog = Logger.getLogger("com.brameto.googlebigquery");

    /**
     * Copy-on-write because the driver may log from its own threads while logged iterates;
     * iteration runs over a snapshot and never throws ConcurrentModificationException.
     */
    private static final List<String> s_logged = new CopyOnWriteArrayList<>();

    private static final Handler s_handler = new Handler()
    {
        @Override
        public void publish(LogRecord in_record)
        {
            // getMessage gives the raw message before any parameters are filled in, so logged
            // matches against the message pattern text; a null message is stored as "null".
            s_logged.add(String.valueOf(in_record.getMessage()));
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }
    };

    private static BigQueryStandIn s_standIn;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        s_standIn = BigQueryStandIn.start(Paths.get("target", "standin"), "standin-project");
        // A first connection sets the driver's loggers up; then its INFO messages are collected.
        DriverManager.getConnection(s_standIn.getJdbcUrl()).close();
        // INFO lets the driver's informational records through this logger.
        s_driverLog.setLevel(Level.INFO);
        // Without parent handlers, the collected records are not also passed to the root logger's
        // handlers.
        s_driverLog.setUseParentHandlers(false);
        s_driverLog.addHandler(s_handler);
    }

    @AfterClass
    public static void stopStandIn()
    {
        // The level is set to OFF rather than back to its earlier value, so the driver logs
        // nothing after this class.
        s_driverLog.removeHandler(s_handler);
        s_driverLog.setUseParentHandlers(true);
        s_driverLog.setLevel(Level.OFF);
        s_standIn.stop();
    }

    @Before
    public void clearLog()
    {
        // Each test thus sees only the messages that its own connections wrote.
        s_logged.clear();
    }

    private static boolean logged(String in_message)
    {
        // The match is by substring, so a message prefix matches a longer message; an empty log
        // gives false.
        for (String message : s_logged)
        {
            if (message.contains(in_message))
            {
                return true;
            }
        }
        return false;
    }

    /** @return The URL that reaches the Storage APIs, with the settings appended. */
    private static String storageUrl(String in_settings)
    {
        // getStorageUris has the form READ_API=...,WRITE_API=..., as the swap in
        // withoutReadSessionFallsBackToRestUnlessForced relies on. in_settings must begin with a
        // semicolon.
        return s_standIn.getJdbcUrl() + ";PrivateServiceConnectUris=" + s_standIn.getStorageUris() + in_settings;
    }

    /** @return Each row's values, as getObject and getString give them. */
    private static List<List<String>> rows(String in_url, String in_sql) throws SQLException
    {
        try (Connection connection = DriverManager.getConnection(in_url);
             ResultSet rs = connection.createStatement().executeQuery(in_sql))
        {
            // Each column adds two entries, getObject then getString, so a row of n columns holds
            // 2n strings and both getters are compared.
            List<List<String>> rows = new ArrayList<>();
            while (rs.next())
            {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); ++i)
                {
                    Object value = rs.getObject(i);
                    // A byte[] is shown with Arrays.toString because String.valueOf would give an
                    // identity string that differs between reads.
                    row.add(value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value));
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    @Test
    public void highThroughputReadsGiveWhatRestGives() throws Exception
    {
        String everyType = "SELECT * FROM " + TABLE + " ORDER BY id";
        List<List<String>> rest = rows(s_standIn.getJdbcUrl(), everyType);
        // The REST read is checked first and the log cleared, so the later Storage API message can
        // only come from the second URL.
        assertTrue(logged("Retrieving data using the standard API."));
        s_logged.clear();
        assertEquals(rest, rows(storageUrl(HT_SETTINGS), everyType));
        assertTrue(logged("Retrieving data using the Storage API."));

        // 1024 rows: more than one ReadRows response.
        String large = "SELECT a.id AS a, b.id AS b, c.id AS c, d.id AS d, e.id AS e FROM " + TABLE + " a, " + TABLE
            + " b, " + TABLE + " c, " + TABLE + " d, " + TABLE + " e ORDER BY a, b, c, d, e";
        // Five copies of the four-row table give 4^5 = 1024 rows. Equality with the REST read
        // shows that no row is lost or repeated across responses.
        List<List<String>> read = rows(storageUrl(HT_SETTINGS), large);
        assertEquals(1024, read.size());
        assertEquals(rows(s_standIn.getJdbcUrl(), large), read);
    }

    @Test
    public void withoutReadSessionFallsBackToRestUnlessForced() throws Exception
    {
        // The endpoints swapped: the Read API's address serves the Write API only, so no read session can be made.
        String swapped = ";PrivateServiceConnectUris="
            + s_standIn.getStorageUris().replaceAll("READ_API=([^,]*),WRITE_API=(.*)", "READ_API=$2,WRITE_API=$1");
        String sql = "SELECT * FROM " + TABLE + " ORDER BY id";
        List<List<String>> rest = rows(s_standIn.getJdbcUrl(), sql);
        s_logged.clear();
        // The swap regex has a greedy second group, so READ_API=r,WRITE_API=w becomes
        // READ_API=w,WRITE_API=r. Without ForceHTAPI, the failed read session only logs a
        // fallback, and the rows still equal the REST ones.
        assertEquals(rest, rows(s_standIn.getJdbcUrl() + swapped + HT_SETTINGS, sql));
        assertTrue(logged("Fallback to using the standard API"));
        try
        {
            // ForceHTAPI=1 turns the same failure into an SQLException whose text carries the gRPC
            // status UNIMPLEMENTED.
            rows(s_standIn.getJdbcUrl() + swapped + HT_SETTINGS + ";ForceHTAPI=1", sql);
            fail("no error");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(
                "An error occurred while initializing the Storage Read API: ")
                && e.getMessage().contains("UNIMPLEMENTED"));
        }
    }

    @Test
    public void bulkInsertPastActivationCountGoesThroughWriteApi() throws Exception
    {
        // With WriteAPIActivationRowCount=4, the four-row batch below takes the Write API and the
        // later three-row batch does not, as the two log checks show.
        String url = storageUrl(";EnableWriteAPI=1;WriteAPIActivationRowCount=4;WriteAPIAppendRowCount=3");
        try (Connection connection = DriverManager.getConnection(url))
        {
            // The twelve columns follow the first twelve columns of all_types in order, because
            // each sample row is copied by position with getObject(1..12).
            connection.createStatement().executeUpdate("CREATE TABLE standin_dataset.bulk_types (id INT64 NOT NULL,"
                + " int64_col INT64, float64_col FLOAT64, numeric_col NUMERIC, bignumeric_col BIGNUMERIC,"
                + " bool_col BOOL, string_col STRING, bytes_col BYTES, date_col DATE, time_col TIME,"
                + " datetime_col DATETIME, timestamp_col TIMESTAMP)");
            PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO standin_dataset.bulk_types VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            ResultSet sample = connection.createStatement().executeQuery("SELECT * FROM " + TABLE + " ORDER BY id");
            List<Object[]> values = new ArrayList<>();
            while (sample.next())
            {
                Object[] row = new Object[12];
                for (int i = 0; i < row.length; ++i)
                {
                    row[i] = sample.getObject(i + 1);
                }
                values.add(row);
            }
            for (Object[] row : values)
            {
                for (int i = 0; i < row.length; ++i)
                {
                    insert.setObject(i + 1, row[i]);
                }
                insert.addBatch();
            }
            // executeBatch reports a count of 1 for each row, four here.
            assertArrayEquals(new int[] { 1, 1, 1, 1 }, insert.executeBatch());
            assertTrue(logged("Using Storage write API"));

            // Below the activation count the same batch runs as ordinary query jobs.
            s_logged.clear();
            for (Object[] row : values.subList(0, 3))
            {
                for (int i = 0; i < row.length; ++i)
                {
                    // Column 1 gets id + 10 so that these rows sort after the first four. The cast
                    // needs getObject to give a Long for INT64.
                    insert.setObject(i + 1, 0 == i ? (Long) row[0] + 10 : row[i]);
                }
                insert.addBatch();
            }
            assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
            assertFalse(logged("Using Storage write API"));
        }
        // The rows are read back over a new REST connection after the writing connection is
        // closed.
        List<List<String>> written = rows(s_standIn.getJdbcUrl(),
            "SELECT * FROM standin_dataset.bulk_types ORDER BY id");
        List<List<String>> sample = rows(s_standIn.getJdbcUrl(), "SELECT * FROM " + TABLE + " ORDER BY id");
        // Four rows come from the first batch and three from the second.
        assertEquals(7, written.size());
        for (int i = 0; i < written.size(); ++i)
        {
            // Written rows 0-3 match sample rows 0-3, and rows 4-6, whose ids were shifted, match
            // sample rows 0-2 (i = 4 gives sample row 0). The first two entries, id's getObject
            // and getString, are skipped because the ids differ.
            List<String> expected = sample.get(i < 4 ? i : i - 4);
            assertEquals(expected.subList(2, expected.size()), written.get(i).subList(2, expected.size()));
        }
    }

    @Test
    public void signsInWithP12KeyAccessTokenAndRefreshToken() throws Exception
    {
        String url = s_standIn.getJdbcUrl();
        String p12 = url.replaceAll("OAuthPvtKeyFilePath=[^;]*", "OAuthPvtKeyFilePath=" + s_standIn.getP12KeyFile());
        assertEquals(1, rows(p12, "SELECT 1").size());
        // The driver tries a refused token request five times (some seconds) before it reports it.
        String message = StandInJobsTest.connectionError(p12.replaceAll("OAuthServiceAcctEmail=[^;]*",
            "OAuthServiceAcctEmail=other@standin-project.iam.gserviceaccount.com"));
        assertTrue(message, message.startsWith("[Simba][BigQueryJDBCDriver] HttpTransport IO error: Error getting"
            + " access token for service account: 400 Bad Request") && message.contains("\"error\":\"invalid_grant\""));

        // Replacing the service-account settings with OAuthType=2 leaves a base URL to which each
        // token setting is appended.
        String user = url.replaceAll("OAuthType=0;OAuthServiceAcctEmail=[^;]*;OAuthPvtKeyFilePath=[^;]*",
            "OAuthType=2");
        String token = user + ";OAuthAccessToken=" + s_standIn.issueAccessToken();
        assertEquals(1, rows(token, "SELECT 1").size());
        message = StandInJobsTest.connectionError(user + ";OAuthAccessToken=ya29.not-issued");
        assertTrue(message, message.startsWith("[Simba][BigQueryJDBCDriver] HttpTransport IO error: 401 Unauthorized"));

        String[] credentials = s_standIn.getUserCredentials();
        // getUserCredentials gives the client id, client secret and refresh token at indexes 0, 1
        // and 2, as used here.
        String refresh = user + ";OAuthClientId=" + credentials[0] + ";OAuthRefreshToken=" + credentials[2];
        assertEquals(1, rows(refresh + ";OAuthClientSecret=" + credentials[1], "SELECT 1").size());
        assertEquals(1, rows(refresh + ";OAuthClientSecret=" + credentials[1] + ";UniverseDomain=googleapis.com",
            "SELECT 1").size());
        // With a wrong client secret, the token request itself fails with 401, as the POST to the
        // token endpoint in the message shows.
        message = StandInJobsTest.connectionError(refresh + ";OAuthClientSecret=wrong");
        assertTrue(message, message.startsWith("[Simba][BigQueryJDBCDriver] HttpTransport IO error")
            && message.contains("401 Unauthorized\nPOST https://oauth2.googleapis.com/token"));

        // The browser sign-in needs a desktop, which a headless JVM has not.
        System.setProperty("java.awt.headless", "true");
        // OAuthType=1 with a client id and secret takes the browser flow, which the driver refuses
        // once java.awt.headless is true.
        message = StandInJobsTest.connectionError(user.replace("OAuthType=2", "OAuthType=1") + ";OAuthClientId="
            + credentials[0] + ";OAuthClientSecret=" + credentials[1]);
        assertTrue(message, message.endsWith(
            "An error occurred during Google authentication: Cannot use browser flow when desktop is not supported."));
    }
}
