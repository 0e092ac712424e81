package com.brameto.googlebigquery.stubs.razor;

import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.Razor.KerberosOptions;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.stubs.StandInCertificates;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the server the SC client talks to over the Razor protocol, used because no such server can be had
 * on the machines that build and test this driver. It serves Razor {@value #RAZOR_VERSION} on a TCP port of
 * 127.0.0.1 and, on the UDP port of the same number, the client's out-of-band messages: CANCEL and STOP (checked with
 * the sign key and decrypted with the encrypt key the session got at LOGIN) and the cluster monitor's CHIME, answered
 * with this server's address. An embedded H2 database does the SQL: every session has its own H2 connection to the
 * one in-memory database of the stand-in. It logs in the users (UID and PWD) it is given, and answers the SSL request
 * with TLS, presenting a self-signed certificate whose trust store it writes to its output directory. With its
 * {@code --kerberos} option it also serves Kerberos, optional or ({@code --kerberos=required}) required, from a KDC
 * of its own (see {@link RazorKerberos}), and logs in the user principal of a client's established context.
 * It answers a prepare as streamed execution, or, with its {@code --classic} option, as classic execution (the
 * client's ClassicExecution: parameter sets in EXEC and PARAMS, pushed values asked for with NEED and sent in DATA).
 * Every message is built and read with the client's own codec (see {@link RazorConnection}).
 * <p>
 * Run it alone with {@code java ... com.brameto.googlebigquery.stubs.razor.RazorStandIn <output directory> <port>
 * [--classic] [--kerberos[=required]] <user>=<password>...}; it prints a JDBC URL (also written to
 * {@code jdbc-url} in the output directory) and runs until stopped.
 */
public final class RazorStandIn
{
    /** The Razor version the stand-in answers PRESET with, when the client offers it. */
    public static final String RAZOR_VERSION = "16.0";

    private static final AtomicInteger s_databases = new AtomicInteger();

    private final Map<String, String> m_users;
    private final String m_databaseUrl;
    private final Connection m_database;
    private final StandInCertificates m_certificates;
    private final ServerSocket m_server;
    private final DatagramSocket m_datagrams;
    private final ExecutorService m_threads = Executors.newCachedThreadPool(r ->
    {
        Thread thread = new Thread(r, "razor-standin");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<ByteBuffer, RazorSession> m_sessions = new ConcurrentHashMap<>();
    private final SecureRandom m_random = new SecureRandom();
    private final RazorKerberos m_kerberos;
    private final boolean m_isClassic;

    private RazorStandIn(int in_port, Map<String, String> in_users, Path in_outputDirectory,
        KerberosOptions in_kerberos, boolean in_isClassic) throws IOException, GeneralSecurityException, SQLException
    {
        m_users = new LinkedHashMap<>(in_users);
        m_isClassic = in_isClassic;
        Files.createDirectories(in_outputDirectory);
        m_certificates = StandInCertificates.generate(in_outputDirectory);
        m_databaseUrl = "jdbc:h2:mem:razor-standin-" + s_databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
        m_database = DriverManager.getConnection(m_databaseUrl);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket server = null;
        DatagramSocket datagrams = null;
        // The UDP port has to have the number of the TCP port: a free TCP port may be taken for UDP.
        for (int attempt = 0; null == datagrams; ++attempt)
        {
            server = new ServerSocket(in_port, 64, loopback);
            try
            {
                datagrams = new DatagramSocket(new InetSocketAddress(loopback, server.getLocalPort()));
            }
            catch (IOException e)
            {
                server.close();
                if (0 != in_port || 10 < attempt)
                {
                    throw e;
                }
            }
        }
        m_server = server;
        m_datagrams = datagrams;
        String user = KerberosOptions.KERBEROS_DISABLED == in_kerberos ? null : m_users.keySet().iterator().next();
        m_kerberos = null == user ? null : new RazorKerberos(in_kerberos, loopback, getPort(), user,
            m_users.get(user), in_outputDirectory);
        m_threads.execute(this::acceptConnections);
        m_threads.execute(this::receiveDatagrams);
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param in_port            The TCP and UDP port; 0 for a free one.
     * @param in_users           The users it logs in: UID to PWD.
     * @param in_outputDirectory Where it writes its certificate's key store and trust store.
     * @return The running stand-in.
     */
    public static RazorStandIn start(int in_port, Map<String, String> in_users, Path in_outputDirectory)
        throws IOException, GeneralSecurityException, SQLException
    {
        return start(in_port, in_users, in_outputDirectory, KerberosOptions.KERBEROS_DISABLED);
    }

    /**
     * Starts the stand-in on 127.0.0.1 with Kerberos: a KDC of its own, whose user principal is the first user.
     *
     * @param in_port            The TCP and UDP port; 0 for a free one.
     * @param in_users           The users it logs in: UID to PWD.
     * @param in_outputDirectory Where it writes its trust stores, krb5.conf, keytabs and JAAS login configuration.
     * @param in_kerberos        Whether the pre-login answer says Kerberos is optional or required (disabled: no KDC).
     * @return The running stand-in.
     */
    public static RazorStandIn start(int in_port, Map<String, String> in_users, Path in_outputDirectory,
        KerberosOptions in_kerberos) throws IOException, GeneralSecurityException, SQLException
    {
        return start(in_port, in_users, in_outputDirectory, in_kerberos, false);
    }

    /**
     * Starts the stand-in on 127.0.0.1, with Kerberos if asked, answering a prepare as classic or streamed execution.
     *
     * @param in_port            The TCP and UDP port; 0 for a free one.
     * @param in_users           The users it logs in: UID to PWD.
     * @param in_outputDirectory Where it writes its trust stores, krb5.conf, keytabs and JAAS login configuration.
     * @param in_kerberos        Whether the pre-login answer says Kerberos is optional or required (disabled: no KDC).
     * @param in_isClassic       True to answer a prepare as classic execution, false as streamed execution.
     * @return The running stand-in.
     */
    public static RazorStandIn start(int in_port, Map<String, String> in_users, Path in_outputDirectory,
        KerberosOptions in_kerberos, boolean in_isClassic) throws IOException, GeneralSecurityException, SQLException
    {
        return new RazorStandIn(in_port, in_users, in_outputDirectory, in_kerberos, in_isClassic);
    }

    /**
     * Stops serving, ends the sessions and drops the data.
     */
    public void stop()
    {
        try
        {
            m_server.close();
            m_datagrams.close();
            for (RazorSession session : m_sessions.values())
            {
                session.close();
            }
            m_database.createStatement().execute("SHUTDOWN");
            m_database.close();
            if (null != m_kerberos)
            {
                m_kerberos.stop();
            }
        }
        catch (IOException | SQLException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            m_threads.shutdownNow();
        }
    }

    /**
     * @return The TCP and UDP port.
     */
    public int getPort()
    {
        return m_server.getLocalPort();
    }

    /**
     * @return A JDBC URL of the SC client for this stand-in; user and password are given apart.
     */
    public String getJdbcUrl()
    {
        return "jdbc:simba://127.0.0.1:" + getPort();
    }

    /**
     * @return The PKCS12 trust store holding the stand-in's certificate (for TrustedStorePath).
     */
    public Path getTrustStore()
    {
        return m_certificates.getTrustStore();
    }

    /**
     * @return The trust store's password (for TrustedStorePassword).
     */
    public String getTrustStorePassword()
    {
        return m_certificates.getTrustStorePassword();
    }

    /**
     * @return The service principal of the stand-in's Kerberos (for ServicePrincipalName); null without it.
     */
    public String getServicePrincipal()
    {
        return null == m_kerberos ? null : m_kerberos.getServicePrincipal();
    }

    /**
     * @return The stand-in's Kerberos; null without it.
     */
    RazorKerberos getKerberos()
    {
        return m_kerberos;
    }

    /**
     * @return True if a prepare is answered as classic execution, false if as streamed execution.
     */
    boolean isClassic()
    {
        return m_isClassic;
    }

    /**
     * @return True if the user may log in with the password.
     */
    boolean isUser(String in_user, String in_password)
    {
        return null != in_user && null != in_password && in_password.equals(m_users.get(in_user));
    }

    /**
     * @return A new connection to the stand-in's database.
     */
    Connection connectDatabase() throws SQLException
    {
        return DriverManager.getConnection(m_databaseUrl);
    }

    /**
     * @return The TLS context that presents the stand-in's certificate.
     */
    SSLContext serverContext() throws IOException, GeneralSecurityException
    {
        return m_certificates.serverContext();
    }

    /**
     * @return Random bytes for a token or key.
     */
    byte[] randomBytes(int in_count)
    {
        byte[] bytes = new byte[in_count];
        m_random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Makes the session the client token of which identifies it from now on.
     */
    void addSession(RazorSession in_session)
    {
        m_sessions.put(ByteBuffer.wrap(in_session.getClientToken()), in_session);
    }

    /**
     * @return The session of the client token; null if there is none.
     */
    RazorSession getSession(byte[] in_clientToken)
    {
        return m_sessions.get(ByteBuffer.wrap(in_clientToken));
    }

    /**
     * Ends a session whose last connection closed.
     */
    void removeSession(RazorSession in_session)
    {
        m_sessions.remove(ByteBuffer.wrap(in_session.getClientToken()));
        in_session.close();
    }

    private void acceptConnections()
    {
        while (!m_server.isClosed())
        {
            try
            {
                Socket socket = m_server.accept();
                socket.setTcpNoDelay(true);
                m_threads.execute(new RazorConnection(this, socket));
            }
            catch (IOException e)
            {
                // Closed by stop.
            }
        }
    }

    /**
     * Answers the datagrams: CHIME with this server's address, CANCEL and STOP by cancelling the requests they name.
     */
    private void receiveDatagrams()
    {
        byte[] buffer = new byte[2048];
        while (!m_datagrams.isClosed())
        {
            try
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                m_datagrams.receive(packet);
                byte[] datagram = Arrays.copyOf(packet.getData(), packet.getLength());
                int opCode = datagram[0] & 0xFF;
                if (Razor.OB_OpCode.CHIME.getShortValue() == opCode)
                {
                    byte[] answer = chimeAnswer();
                    m_datagrams.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
                else if (Razor.OB_OpCode.CANCEL.getShortValue() == opCode
                    || Razor.OB_OpCode.STOP.getShortValue() == opCode)
                {
                    cancel(datagram);
                }
            }
            catch (IOException | GeneralSecurityException | RuntimeException e)
            {
                // A datagram that cannot be read or checked is dropped, as a lost one would be.
            }
        }
    }

    /**
     * @return The monitor's answer to a CHIME: the opcode, then one record naming this server, NUL-terminated.
     */
    private byte[] chimeAnswer()
    {
        ResizableByteBuffer answer = new ResizableByteBuffer();
        answer.putUInt8(Razor.OB_OpCode.CHIME.getShortValue());
        answer.put(("h=127.0.0.1 p=" + getPort() + " r=1").getBytes(StandardCharsets.US_ASCII));
        answer.putUInt8((short) 0);
        return Arrays.copyOf(answer.getBuffer().array(), answer.position());
    }

    /**
     * Cancels the requests of an out-of-band message: opcode, worker token, client token, IV, the AES/CBC encrypted
     * 32-bit request ids, and the HMAC-SHA256 of all that.
     */
    private void cancel(byte[] in_datagram) throws GeneralSecurityException
    {
        int tokens = 1 + 2 * RazorSession.TOKEN_SIZE;
        RazorSession session = getSession(Arrays.copyOfRange(in_datagram, 1 + RazorSession.TOKEN_SIZE, tokens));
        int signed = in_datagram.length - 32;
        if (null == session || signed <= tokens + 16)
        {
            return;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(session.getSignKey(), "HmacSHA256"));
        mac.update(in_datagram, 0, signed);
        if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(in_datagram, signed, in_datagram.length)))
        {
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(session.getEncryptKey(), "AES"),
            new IvParameterSpec(in_datagram, tokens, 16));
        ByteBuffer ids = ByteBuffer.wrap(cipher.doFinal(in_datagram, tokens + 16, signed - tokens - 16))
            .order(ByteOrder.LITTLE_ENDIAN);
        while (4 <= ids.remaining())
        {
            session.cancel(ids.getInt() & 0xFFFFFFFFL);
        }
    }

    /**
     * Starts the stand-in and runs until the process is stopped.
     *
     * @param args The output directory, the port (0 for a free one), then {@code --classic} (classic execution),
     *             {@code --kerberos} (Kerberos optional) or {@code --kerberos=required} if wanted, and the users as
     *             UID=PWD.
     */
    public static void main(String[] args) throws Exception
    {
        if (3 > args.length)
        {
            System.err.println("Usage: RazorStandIn <output directory> <port> [--classic] [--kerberos[=required]] "
                + "<user>=<password>...");
            System.exit(2);
        }
        Path output = Paths.get(args[0]);
        Map<String, String> users = new LinkedHashMap<>();
        KerberosOptions kerberos = KerberosOptions.KERBEROS_DISABLED;
        boolean isClassic = false;
        for (int i = 2; i < args.length; ++i)
        {
            if (args[i].equals("--classic"))
            {
                isClassic = true;
                continue;
            }
            if (args[i].startsWith("--kerberos"))
            {
                kerberos = args[i].equals("--kerberos=required")
                    ? KerberosOptions.KERBEROS_REQUIRED : KerberosOptions.KERBEROS_OPTIONAL;
                continue;
            }
            int equals = args[i].indexOf('=');
            users.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        RazorStandIn standIn = start(Integer.parseInt(args[1]), users, output, kerberos, isClassic);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            standIn.stop();
            stopped.countDown();
        }, "razor-standin-shutdown"));
        System.out.println("Razor stand-in (Razor " + RAZOR_VERSION + ", H2" + (isClassic ? ", classic execution" : "")
            + ") serving 127.0.0.1:" + standIn.getPort() + " (TCP and UDP)");
        System.out.println("  users:        " + String.join(", ", users.keySet()));
        System.out.println("  trust store:  " + standIn.getTrustStore() + " (password "
            + standIn.getTrustStorePassword() + ", for UseSsl=1)");
        System.out.println("  JDBC URL:     " + standIn.getJdbcUrl());
        if (null != standIn.m_kerberos)
        {
            Path directory = output.toAbsolutePath();
            System.out.println("  Kerberos:     " + (KerberosOptions.KERBEROS_REQUIRED == kerberos
                ? "required" : "optional") + ", realm " + RazorKerberos.REALM + ", KDC on 127.0.0.1, user principal "
                + standIn.m_kerberos.getUserPrincipal());
            System.out.println("  Kerberos URL: " + standIn.getJdbcUrl()
                + ";UseIntegratedSecurity=1;ServicePrincipalName=" + standIn.getServicePrincipal());
            System.out.println("  client JVM:   -Djava.security.krb5.conf=" + directory.resolve("krb5.conf")
                + " -Djava.security.auth.login.config=" + directory.resolve("jaas.conf")
                + " -Djavax.security.auth.useSubjectCredsOnly=false");
        }
        Files.write(output.resolve("jdbc-url"), standIn.getJdbcUrl().getBytes(StandardCharsets.UTF_8));
        System.out.println("  (also in " + output.resolve("jdbc-url") + ")");
        System.out.flush();
        stopped.await();
    }
}
