/*
 * Builds a BQConnection through BQDriver's environment and connects it with setting maps of
 * wide-string variants, then checks the parsed BQConnectionOptions and the error texts. The first
 * test gives a key file path that does not exist, so connect fails only after every other setting
 * has been read, and getSettings then shows what was parsed. connectFailing turns the expected
 * ErrorException into its message and fails the test if connect returns normally. Each failing
 * case uses a fresh connection, so no options carry over from one case to the next.
 */
package com.brameto.googlebigquery.googlebigquery.core;

import com.brameto.googlebigquery.dsi.core.impl.DSIConnection;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.googlebigquery.dsi.core.utilities.Variants;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * BQConnection reads its settings into BQConnectionOptions, and its errors take their text from the bundle.
 */
public class ConnectionSettingsTest
{
    /**
     * Reads the arguments as alternating key and value. An odd count throws
     * ArrayIndexOutOfBoundsException when it reads the missing value at i + 1.
     */
    private static ConnSettingRequestMap settings(String... in_keysAndValues)
    {
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        for (int i = 0; i < in_keysAndValues.length; i += 2)
        {
            settings.setProperty(in_keysAndValues[i], Variants.makeWString(in_keysAndValues[i + 1]));
        }
        return settings;
    }

    /**
     * Connects, expecting the connection to fail, and gives the message and the connection.
     */
    private static String connectFailing(BQConnection in_connection, ConnSettingRequestMap in_settings)
    {
        try
        {
            in_connection.connect(in_settings);
        }
        catch (ErrorException e)
        {
            return e.getMessage();
        }
        // Reached only when connect did not throw. fail throws AssertionError, so the return only
        // satisfies the compiler.
        fail("connect succeeded");
        return null;
    }

    private static BQConnection newConnection() throws ErrorException
    {
        // The cast relies on the driver's environment creating a BQConnection.
        return (BQConnection) new BQDriver().createEnvironment().createConnection();
    }

    @Test
    public void settingsAreReadBeforeTheKeyFile() throws Exception
    {
        BQConnection connection = newConnection();
        // The lower-case "projectid" key still sets the project id. The missing key file makes
        // connect fail, but only after all the options listed here have been stored.
        String message = connectFailing(connection, settings(
            "projectid", "my-project", "OAuthType", "0", "OAuthPvtKeyFilePath", "/nonexistent/key.json",
            "Timeout", "7", "QueryDialect", "big_query", "UseQueryCache", "0", "EnableSession", "true",
            "DefaultDataSet", "sales", "MaxResults", "50", "QueryProperties", "a=1, b = x=y",
            "PrivateServiceConnectUris",
            "bigquery=https://bigquery-psc.p.googleapis.com/,read_api=bigquerystorage-psc.p.googleapis.com:443"));

        assertTrue(message, message.startsWith("[Simba][BigQueryJDBCDriver] The private key file is invalid: "));
        BQConnectionOptions options = connection.getSettings();
        assertEquals("my-project", options.m_projectId);
        // The project id also becomes the connection's current catalog.
        assertEquals("my-project", connection.getProperty(DSIConnection.DSI_CONN_CURRENT_CATALOG).getString());
        // Timeout "7" is stored as 7000, i.e. the seconds given are kept as milliseconds.
        assertEquals(7000, options.m_timeout);
        assertEquals(BQConnectionOptions.QueryDialect.BIG_QUERY, options.m_queryDialect);
        // "0" reads as false and, in the next check, "true" reads as true.
        assertFalse(options.m_useQueryCache);
        assertTrue(options.m_enableSession);
        // The default data set "sales" takes its project from the projectid setting.
        assertEquals("my-project", options.m_defaultDataSet.getProjectId());
        assertEquals("sales", options.m_defaultDataSet.getDatasetId());
        assertEquals(50, options.m_maxResults);
        // "a=1, b = x=y" splits at the comma into two properties. Only the first '=' separates a
        // name from its value, so b keeps the value "x=y", with the spaces around it trimmed.
        assertEquals(2, options.m_queryProperties.size());
        assertEquals("x=y", options.m_queryProperties.get(1).getValue());
        // Each comma-separated name=uri pair of PrivateServiceConnectUris is stored as given. The
        // read_api value keeps host:port without a scheme.
        assertEquals("https://bigquery-psc.p.googleapis.com/", options.m_baseUrls.getBigQueryUri());
        assertEquals("bigquerystorage-psc.p.googleapis.com:443", options.m_baseUrls.getReadApiUri());
    }

    @Test
    public void badSettingsAreReportedByName() throws Exception
    {
        // Four rejected cases: ProjectId is missing, OAuthType 7 is not an accepted value, Timeout
        // is not a number, and QueryProperties names "a" twice. Each message names the option at
        // fault.
        assertEquals("[Simba][BigQueryJDBCDriver] A required connection attribute is not set: ProjectId",
            connectFailing(newConnection(), settings("OAuthType", "0")));
        assertEquals("[Simba][BigQueryJDBCDriver] Unable to get the value of the connection option: OAuthType",
            connectFailing(newConnection(), settings("ProjectId", "p", "OAuthType", "7")));
        assertEquals("[Simba][BigQueryJDBCDriver] Unable to get the value of the connection option: Timeout",
            connectFailing(newConnection(), settings("ProjectId", "p", "OAuthType", "0", "Timeout", "soon")));
        assertEquals("[Simba][BigQueryJDBCDriver] The QueryProperties connection option names this property twice: a",
            connectFailing(newConnection(), settings("ProjectId", "p", "OAuthType", "0", "QueryProperties", "a=1,a=2")));
    }
}
