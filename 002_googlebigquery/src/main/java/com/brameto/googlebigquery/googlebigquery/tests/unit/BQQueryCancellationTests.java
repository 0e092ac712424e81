/*
 * Checks that a running query can be cancelled: a helper thread waits, then calls cancel on the
 * shared prepared statement while the main thread executes it. Each attempt opens its own
 * connection and statement and closes them afterwards. The test retries up to ten attempts until
 * one sees the cancellation message with no error recorded by the helper thread.
 */
package com.brameto.googlebigquery.googlebigquery.tests.unit;

import com.brameto.googlebigquery.jdbc.DataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import junit.framework.TestCase;

import org.junit.Test;

public class BQQueryCancellationTests extends TestCase {
    /**
     * Set once any attempt sees the expected cancellation error, which ends the retry loop.
     */
    private boolean m_successful;
    /**
     * Statement shared with CancelThread and reassigned on each attempt, so the thread cancels
     * whichever statement is current.
     */
    private PreparedStatement m_statement;
    /**
     * Error raised inside CancelThread; any non-null value here stops an attempt from counting as
     * a success.
     */
    private Exception m_threadException;
    private final String EXEPECTED_ERROR_MSG = "The statement was cancelled.";
    private final String CANCEL_QUERY = "SELECT * FROM `data-driver-testing.PerfTest.nyc_yellow_trips` ORDER BY pickup_datetime LIMIT 50000";

    /**
     * Helper thread that sleeps for WAIT_TIME and then cancels m_statement, storing any
     * interruption or SQLException in m_threadException.
     */
    private class CancelThread extends Thread {

        // 25 seconds
        private final int WAIT_TIME = 25000;

        @Override
        public void run() {
            try {
                Thread.sleep(WAIT_TIME);
            } catch (InterruptedException e) {
                m_threadException = e;
            }

            try {
                m_statement.cancel();
            } catch (SQLException e) {
                m_threadException = e;
            }
        }
    }

    private Connection createConnection() throws SQLException {
        final DataSource ds = new DataSource();
        ds.setURL("jdbc:bigquery://googleapis.com:443");
        ds.setProjectId("simba-testing-jdbc");
        ds.setOAuthServiceAcctEmail("service-account@project.example");
        ds.setOAuthPvtKeyFilePath(BQTestProperties.SERVICE_AUTH_KEYPATH_JSON);
        ds.setOAuthType(0);
        // Query cache is off so the large ordered query is actually executed rather than served
        // from a cached result.
        ds.setTimeout(100);
        ds.setUseQueryCache(false);
        return ds.getConnection();
    }

    @Override
    public void setUp() throws Exception {
        // Reset before each test so flags from an earlier run do not carry over.
        m_successful = false;
        m_threadException = null;
    }

    @Override
    public void tearDown() {

    }

    @Test
    public void testCancelQuery() throws SQLException, InterruptedException {
        int retries = 0;
        // The query can finish before the cancel arrives, so attempts repeat until one succeeds or
        // ten have run.
        while (false == m_successful && retries < 10) {
            Connection conn = createConnection();
            m_statement = conn.prepareStatement(CANCEL_QUERY);
            ResultSet rs1 = null;
            ResultSet rs2 = null;
            // the cancel thread may hit either of the two executions
            try {
                try {
                    CancelThread t = new CancelThread();
                    t.start();

                    rs1 = m_statement.executeQuery();
                    rs1.next();

                } catch (Exception e) {
                    // Counts only when the helper thread stayed error-free and the failure text
                    // names a cancelled statement.
                    if ((null == m_threadException) && e.getMessage().contains(EXEPECTED_ERROR_MSG)) {
                        m_successful = true;
                    }
                }
                try {
                    rs2 = m_statement.executeQuery();
                    rs2.next();

                } catch (Exception e) {
                    if ((null == m_threadException) && e.getMessage().contains(EXEPECTED_ERROR_MSG)) {
                        m_successful = true;
                    }
                }
            } finally {
                // Closes every resource on each attempt, whether or not the query was cancelled,
                // before the next attempt opens a new connection.
                if (null != rs1) {
                    rs1.close();
                }
                if (null != rs2) {
                    rs2.close();
                }
                if (null != m_statement) {
                    m_statement.close();
                }
                if (null != conn) {
                    conn.close();
                }
            }
            retries++;
        }

        if (!m_successful) {
            fail("Query was not able to be cancelled after 10 tries");
        }

    }
}
