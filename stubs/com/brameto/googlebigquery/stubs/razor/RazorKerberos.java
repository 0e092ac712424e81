package com.brameto.googlebigquery.stubs.razor;

import com.brameto.googlebigquery.client.core.SCDriverBranding;
import com.brameto.googlebigquery.client.protocol.Razor;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.URIParameter;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

/**
 * The Razor stand-in's Kerberos, served under its {@code --kerberos} start option because no KDC can be had on the
 * machines that build and test this driver: an in-process Apache Kerby KDC on a free TCP port of 127.0.0.1 with the
 * realm {@value #REALM}, holding a service principal (the SC client's default service class, the host's name and the
 * port, as the client makes it: {@code SimbaServer/localhost:PORT}) and a user principal (the stand-in's first user,
 * with its password). It writes to the output directory {@code krb5.conf}, the keytabs {@code service.keytab} and
 * {@code user.keytab}, and the JAAS login configuration {@code jaas.conf}, whose entry
 * {@code com.sun.security.jgss.krb5.initiate} logs a client JVM in as the user. The stand-in logs itself in as the
 * service with its keytab (the entry {@value #SERVICE_ENTRY}) and accepts the clients' Kerberos v5 contexts with the
 * JDK's GSS-API acceptor. Kerby deletes the krb5.conf when the KDC stops.
 */
final class RazorKerberos
{
    /** The KDC's realm. */
    static final String REALM = "RAZOR.STANDIN";

    /** The entry of the JAAS login configuration the stand-in logs in as the service with. */
    private static final String SERVICE_ENTRY = "razor-standin-service";

    /** The Kerberos v5 mechanism of the GSS-API. */
    private static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";

    private final Razor.KerberosOptions m_requirement;
    private final SimpleKdcServer m_kdc;
    private final String m_servicePrincipal;
    private final String m_userPrincipal;
    private final GSSCredential m_serviceCredential;

    /**
     * Starts the KDC, creates the principals and writes the files.
     *
     * @param in_requirement     Whether the stand-in's pre-login answer says Kerberos is optional or required.
     * @param in_host            The stand-in's address, which the KDC serves on too; its name is in the service
     *                           principal, as the client finds it.
     * @param in_port            The stand-in's port, part of the service principal.
     * @param in_user            The user principal's name (without the realm).
     * @param in_password        Its password.
     * @param in_outputDirectory Where the files are written.
     */
    RazorKerberos(Razor.KerberosOptions in_requirement, InetAddress in_host, int in_port, String in_user,
        String in_password, Path in_outputDirectory) throws IOException, GeneralSecurityException
    {
        m_requirement = in_requirement;
        Path output = in_outputDirectory.toAbsolutePath();
        int kdcPort;
        try (ServerSocket socket = new ServerSocket(0, 1, in_host))
        {
            kdcPort = socket.getLocalPort();
        }
        m_servicePrincipal = SCDriverBranding.getServiceClass() + "/" + in_host.getHostName() + ":" + in_port + "@"
            + REALM;
        m_userPrincipal = in_user + "@" + REALM;
        Path serviceKeytab = output.resolve("service.keytab");
        Path userKeytab = output.resolve("user.keytab");
        // An export adds to a keytab that is there.
        Files.deleteIfExists(serviceKeytab);
        Files.deleteIfExists(userKeytab);
        try
        {
            m_kdc = new SimpleKdcServer();
            m_kdc.setWorkDir(output.toFile());
            m_kdc.setKdcHost(in_host.getHostAddress());
            m_kdc.setKdcRealm(REALM);
            m_kdc.setKdcTcpPort(kdcPort);
            m_kdc.setAllowUdp(false);
            m_kdc.init();
            m_kdc.start();
            m_kdc.createPrincipal(m_servicePrincipal);
            m_kdc.createPrincipal(m_userPrincipal, in_password);
            m_kdc.exportPrincipal(m_servicePrincipal, serviceKeytab.toFile());
            m_kdc.exportPrincipal(m_userPrincipal, userKeytab.toFile());
        }
        catch (KrbException e)
        {
            throw new IOException("The KDC could not be started: " + e.getMessage(), e);
        }
        // Kerby's own krb5.conf names the KDC "localhost"; the address needs no name service.
        write(output.resolve("krb5.conf"), "[libdefaults]\n    default_realm = " + REALM
            + "\n    udp_preference_limit = 1\n\n[realms]\n    " + REALM + " = {\n        kdc = "
            + in_host.getHostAddress() + ":" + kdcPort + "\n    }\n");
        Path jaas = output.resolve("jaas.conf");
        write(jaas, loginEntry("com.sun.security.jgss.krb5.initiate", userKeytab, m_userPrincipal, "")
            + loginEntry(SERVICE_ENTRY, serviceKeytab, m_servicePrincipal, " storeKey=true isInitiator=false"));
        LoginContext login = new LoginContext(SERVICE_ENTRY, null, null,
            Configuration.getInstance("JavaLoginConfig", new URIParameter(jaas.toUri())));
        login.login();
        try
        {
            m_serviceCredential = Subject.doAs(login.getSubject(),
                (PrivilegedExceptionAction<GSSCredential>) () -> GSSManager.getInstance().createCredential(null,
                    GSSCredential.INDEFINITE_LIFETIME, new Oid(KRB5_MECHANISM), GSSCredential.ACCEPT_ONLY));
        }
        catch (PrivilegedActionException e)
        {
            throw new IOException("The service cannot accept Kerberos: " + e.getCause().getMessage(), e.getCause());
        }
    }

    private static void write(Path in_file, String in_text) throws IOException
    {
        Files.write(in_file, in_text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return A JAAS login configuration entry that logs the principal in with the keytab.
     */
    private static String loginEntry(String in_name, Path in_keytab, String in_principal, String in_options)
    {
        return in_name + " {\n    com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\""
            + in_keytab + "\" principal=\"" + in_principal + "\" doNotPrompt=true" + in_options + ";\n};\n";
    }

    /**
     * @return The flags of the pre-login answer (key 20): 0x1 Kerberos optional, 0x80000000 required.
     */
    long getFlags()
    {
        return Razor.KerberosOptions.KERBEROS_REQUIRED == m_requirement ? 0x80000000L : 0x1L;
    }

    String getServicePrincipal()
    {
        return m_servicePrincipal;
    }

    String getUserPrincipal()
    {
        return m_userPrincipal;
    }

    /**
     * @return A new GSS-API context of the service, accepting a client's.
     */
    GSSContext acceptContext() throws GSSException
    {
        return GSSManager.getInstance().createContext(m_serviceCredential);
    }

    /**
     * Stops the KDC.
     */
    void stop()
    {
        try
        {
            m_kdc.stop();
        }
        catch (KrbException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
