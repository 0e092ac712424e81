package com.brameto.googlebigquery.client;

import com.brameto.googlebigquery.client.protocol.Razor.KerberosOptions;
import com.brameto.googlebigquery.stubs.razor.RazorStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The SC client's Kerberos sign-in (UseIntegratedSecurity), run through DriverManager against the Razor stand-in
 * started with its KDC. The JDK's Kerberos settings of this JVM point at the files the stand-in writes, and are put
 * back afterwards.
 */
public class SCKerberosTest
{
    /**
     * Holds the value each property had before startStandIn changed it, or null when it was unset,
     * so stopStandIn can put the JVM back as it was.
     */
    private static final Map<String, String> s_savedProperties = new LinkedHashMap<>();

    private static RazorStandIn s_standIn;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        // Made absolute so the property values stay valid whatever the process's working directory
        // is when the Kerberos code reads them.
        Path output = Paths.get("target", "razor-standin-kerberos").toAbsolutePath();
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("java.security.krb5.conf", output.resolve("krb5.conf").toString());
        settings.put("java.security.auth.login.config", output.resolve("jaas.conf").toString());
        // With false, the JDK's GSS code may obtain credentials itself instead of requiring them
        // in the current Subject.
        settings.put("javax.security.auth.useSubjectCredsOnly", "false");
        for (Map.Entry<String, String> setting : settings.entrySet())
        {
            // Saved before being overwritten. A null here records that the property was absent.
            s_savedProperties.put(setting.getKey(), System.getProperty(setting.getKey()));
            System.setProperty(setting.getKey(), setting.getValue());
        }
        s_standIn = RazorStandIn.start(0, Collections.singletonMap("razor", "razor-password"), output,
            KerberosOptions.KERBEROS_OPTIONAL);
    }

    @AfterClass
    public static void stopStandIn()
    {
        s_standIn.stop();
        for (Map.Entry<String, String> saved : s_savedProperties.entrySet())
        {
            // System.setProperty rejects a null value, so a property that was originally unset is
            // cleared instead of being set.
            if (null == saved.getValue())
            {
                System.clearProperty(saved.getKey());
            }
            else
            {
                System.setProperty(saved.getKey(), saved.getValue());
            }
        }
    }

    private static Connection connect(String in_servicePrincipal) throws SQLException
    {
        return DriverManager.getConnection(
            s_standIn.getJdbcUrl() + ";UseIntegratedSecurity=1;ServicePrincipalName=" + in_servicePrincipal);
    }

    @Test
    public void signsInWithKerberos() throws Exception
    {
        try (Connection connection = connect(s_standIn.getServicePrincipal());
             ResultSet rs = connection.createStatement().executeQuery("SELECT 1"))
        {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void reportsAServicePrincipalTheKdcDoesNotKnow()
    {
        // close() runs only if the connection unexpectedly opens. assertThrows fails the test when
        // no SQLException is thrown, and the message is passed to assertTrue so that it shows on
        // failure.
        SQLException e = assertThrows(SQLException.class, () -> connect("unknown/127.0.0.1").close());
        assertTrue(e.getMessage(), e.getMessage().contains("Kerberos authentication failed for every service"));
    }
}
