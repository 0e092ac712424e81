package com.brameto.googlebigquery.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for Google BigQuery's REST API and Google's OAuth token endpoint,
 * used because Google's servers cannot be reached from the machines that build and test this driver.
 * <p>
 * {@link #start(Path, String)} generates, in an output directory, a service account key file
 * ({@code standin-service-account.json}), a self-signed certificate for bigquery.googleapis.com,
 * oauth2.googleapis.com, bigquerystorage.googleapis.com, localhost and 127.0.0.1 (key store
 * {@code standin-server.p12}), a PKCS12 trust store with that certificate ({@code standin-truststore.p12}) and a hosts
 * file ({@code standin-hosts}) mapping those names to 127.0.0.1; then serves HTTPS on 127.0.0.1 port 443:
 * POST /token (see {@link TokenEndpoint}) and /bigquery/v2/... (see {@link BigQueryRestApi}). A driver reaches it
 * with its default URLs when its JVM runs with {@code -Djdk.net.hosts.file=<hosts file>} and the connection sets
 * SSLTrustStore/SSLTrustStorePwd to the trust store. The project it holds (default {@value #DEFAULT_PROJECT_ID}) starts
 * with dataset {@value #SAMPLE_DATASET} and its table {@value #SAMPLE_TABLE} (a column of every scalar type, a few
 * rows with NULLs), created through the same SQL path the driver's queries take. It also writes a P12 key of the
 * service account ({@code standin-service-account.p12}) and the credentials of a user account's OAuth client
 * ({@code standin-user-credentials.json}: client_id, client_secret, refresh_token), whose grants the token endpoint
 * takes, and serves the gRPC Storage Read and Write APIs (see {@link StorageApiServer}), which a driver reaches with
 * PrivateServiceConnectUris set to {@link #getStorageUris()}.
 * <p>
 * Run it alone with {@code java ... com.brameto.googlebigquery.stubs.BigQueryStandIn <output directory> [project id]};
 * it prints the paths and a JDBC URL and runs until stopped.
 */
public final class BigQueryStandIn {
    public static final String DEFAULT_PROJECT_ID = "standin-project";
    public static final String SAMPLE_DATASET = "standin_dataset";
    public static final String SAMPLE_TABLE = "all_types";
    public static final int HTTPS_PORT = 443;
    /** The host names the hosts file maps to 127.0.0.1 and the certificate names. */
    public static final String[] HOST_NAMES = {
        "localhost", "bigquery.googleapis.com", "oauth2.googleapis.com", "bigquerystorage.googleapis.com"};

    /** The sample data, in GoogleSQL. */
    static final String SAMPLE_SCRIPT =
        "CREATE SCHEMA " + SAMPLE_DATASET + ";\n"
            + "CREATE TABLE " + SAMPLE_DATASET + "." + SAMPLE_TABLE + " (\n"
            + "  id INT64 NOT NULL,\n"
            + "  int64_col INT64,\n"
            + "  float64_col FLOAT64,\n"
            + "  numeric_col NUMERIC,\n"
            + "  bignumeric_col BIGNUMERIC,\n"
            + "  bool_col BOOL,\n"
            + "  string_col STRING,\n"
            + "  bytes_col BYTES,\n"
            + "  date_col DATE,\n"
            + "  time_col TIME,\n"
            + "  datetime_col DATETIME,\n"
            + "  timestamp_col TIMESTAMP,\n"
            + "  PRIMARY KEY (id) NOT ENFORCED\n"
            + ");\n"
            + "INSERT INTO " + SAMPLE_DATASET + "." + SAMPLE_TABLE + " (id, int64_col, float64_col, numeric_col,"
            + " bignumeric_col, bool_col, string_col, bytes_col, date_col, time_col, datetime_col, timestamp_col)"
            + " VALUES\n"
            + "  (1, 42, 3.14159, NUMERIC '123.456', BIGNUMERIC '12345678901234567890.123456789012345678', TRUE,"
            + " 'hello', b'hello', DATE '2024-01-15', TIME '12:34:56.123456', DATETIME '2024-01-15 12:34:56.123456',"
            + " TIMESTAMP '2023-11-14 22:13:20.123456 UTC'),\n"
            + "  (2, -9223372036854775808, -2.5E-10, NUMERIC '-99999999999999999999999999999.999999999',"
            + " BIGNUMERIC '-0.00000000000000000000000000000000000001', FALSE, \"it's \\\"quoted\\\" \\u00fcn\\u00efcode\","
            + " b'\\x00\\x01\\xfe\\xff', DATE '0001-01-01', TIME '00:00:00', DATETIME '9999-12-31T23:59:59.999999',"
            + " TIMESTAMP '1970-01-01 00:00:00+00'),\n"
            + "  (3, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),\n"
            + "  (4, 9223372036854775807, 1.0E308, NUMERIC '0', BIGNUMERIC '0', TRUE, '', b'', DATE '2000-02-29',"
            + " TIME '23:59:59.999999', DATETIME '2000-02-29 00:00:00', TIMESTAMP '2000-02-29T12:00:00-08:00')";

    private final String m_projectId;
    private final Path m_outputDirectory;
    private final Path m_keyFile;
    private final Path m_hostsFile;
    private final ServiceAccount m_account;
    private final Path m_p12KeyFile;
    private final UserAccount m_user;
    private final TokenEndpoint m_tokens;
    private final StorageApiServer m_storage;
    private final StandInCertificates m_certificates;
    private final QueryEngine m_engine;
    private final HttpsServer m_server;
    private final ExecutorService m_executor;
    private final int m_port;

    private BigQueryStandIn(String projectId, Path outputDirectory, int port)
        throws IOException, GeneralSecurityException, SQLException {
        m_projectId = projectId;
        m_outputDirectory = outputDirectory.toAbsolutePath();
        Files.createDirectories(m_outputDirectory);

        m_account = ServiceAccount.generate(projectId);
        m_keyFile = m_outputDirectory.resolve("standin-service-account.json");
        m_account.writeKeyFile(m_keyFile);
        m_p12KeyFile = m_outputDirectory.resolve("standin-service-account.p12");
        m_account.writeP12KeyFile(m_p12KeyFile);
        m_user = UserAccount.generate();
        m_user.writeCredentialsFile(m_outputDirectory.resolve("standin-user-credentials.json"));
        m_certificates = StandInCertificates.generate(m_outputDirectory);
        m_hostsFile = m_outputDirectory.resolve("standin-hosts");
        StringBuilder hosts = new StringBuilder("# Written by the BigQuery stand-in: use with -Djdk.net.hosts.file\n");
        for (String host : HOST_NAMES) {
            hosts.append("127.0.0.1 ").append(host).append('\n');
        }
        Files.write(m_hostsFile, hosts.toString().getBytes(StandardCharsets.UTF_8));

        m_engine = new QueryEngine(projectId);
        try {
            m_engine.run(SAMPLE_SCRIPT, null, null, null, false);
        } catch (GoogleApiException e) {
            m_engine.close();
            throw new IllegalStateException("The sample data could not be created: " + e.getMessage(), e);
        }

        TokenEndpoint tokens = new TokenEndpoint(m_account, m_user);
        m_tokens = tokens;
        final AtomicInteger threads = new AtomicInteger();
        m_executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "bigquery-standin-" + threads.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        BigQueryRestApi rest = new BigQueryRestApi(projectId, m_account, tokens, m_engine, m_executor);
        m_storage = new StorageApiServer(m_certificates.serverContext(), m_account, tokens,
            new BigQueryStorageReadApi(projectId, m_engine, rest), new BigQueryStorageWriteApi(projectId, m_engine));
        m_server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        m_server.setHttpsConfigurator(new HttpsConfigurator(m_certificates.serverContext()));
        m_server.createContext("/token", tokens);
        m_server.createContext("/", rest);
        m_server.setExecutor(m_executor);
        m_server.start();
        m_port = m_server.getAddress().getPort();
    }

    /**
     * Starts the stand-in on 127.0.0.1 port 443, writing its key file, trust store and hosts file to the directory.
     * @param projectId The project it holds; null for {@value #DEFAULT_PROJECT_ID}.
     */
    public static BigQueryStandIn start(Path outputDirectory, String projectId)
        throws IOException, GeneralSecurityException, SQLException {
        return new BigQueryStandIn(null == projectId || projectId.isEmpty() ? DEFAULT_PROJECT_ID : projectId,
            outputDirectory, HTTPS_PORT);
    }

    /** Stops serving and drops the data. */
    public void stop() {
        m_server.stop(0);
        m_storage.stop();
        m_executor.shutdownNow();
        m_engine.close();
    }

    public String getProjectId() {
        return m_projectId;
    }

    /** @return The service account JSON key file (for OAuthPvtKeyFilePath). */
    public Path getKeyFile() {
        return m_keyFile;
    }

    /** @return The service account's P12 key file (for OAuthPvtKeyFilePath, with OAuthServiceAcctEmail). */
    public Path getP12KeyFile() {
        return m_p12KeyFile;
    }

    /** @return The user account's OAuth client id, client secret and refresh token. */
    public String[] getUserCredentials() {
        return new String[] {m_user.getClientId(), m_user.getClientSecret(), m_user.getRefreshToken()};
    }

    /** @return A new access token (for OAuthAccessToken), valid for an hour. */
    public String issueAccessToken() {
        return m_tokens.issue();
    }

    /** @return The PrivateServiceConnectUris value that points a driver at the Storage Read and Write APIs. */
    public String getStorageUris() {
        return "READ_API=" + StorageApiServer.HOST + ":" + StorageApiServer.READ_PORT
            + ",WRITE_API=" + StorageApiServer.HOST + ":" + StorageApiServer.WRITE_PORT;
    }

    public String getServiceAccountEmail() {
        return m_account.getEmail();
    }

    /** @return The PKCS12 trust store holding the stand-in's certificate (for SSLTrustStore). */
    public Path getTrustStore() {
        return m_certificates.getTrustStore();
    }

    /** @return The trust store's password (for SSLTrustStorePwd). */
    public String getTrustStorePassword() {
        return m_certificates.getTrustStorePassword();
    }

    /** @return The hosts file to give the client JVM as -Djdk.net.hosts.file. */
    public Path getHostsFile() {
        return m_hostsFile;
    }

    public int getPort() {
        return m_port;
    }

    /** @return The JVM option that maps Google's host names to this machine. */
    public String getJvmOption() {
        return "-Djdk.net.hosts.file=" + m_hostsFile;
    }

    /** @return A JDBC URL of this driver for the stand-in, with service account authentication. */
    public String getJdbcUrl() {
        return "jdbc:bigquery://https://bigquery.googleapis.com:443"
            + ";ProjectId=" + m_projectId
            + ";OAuthType=0"
            + ";OAuthServiceAcctEmail=" + m_account.getEmail()
            + ";OAuthPvtKeyFilePath=" + m_keyFile
            + ";SSLTrustStore=" + getTrustStore()
            + ";SSLTrustStorePwd=" + getTrustStorePassword();
    }

    /**
     * Starts the stand-in and runs until the process is stopped.
     * @param args The output directory (default ./bigquery-standin) and, optionally, the project id.
     */
    public static void main(String[] args) throws Exception {
        Path output = Paths.get(args.length > 0 ? args[0] : "bigquery-standin");
        String project = args.length > 1 ? args[1] : DEFAULT_PROJECT_ID;
        final BigQueryStandIn standIn = start(output, project);
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                standIn.stop();
                stopped.countDown();
            }
        }, "bigquery-standin-shutdown"));
        System.out.println("BigQuery stand-in serving https://bigquery.googleapis.com/bigquery/v2/ and "
            + "https://oauth2.googleapis.com/token on 127.0.0.1:" + standIn.getPort());
        System.out.println("  project id:       " + standIn.getProjectId());
        System.out.println("  sample table:     " + SAMPLE_DATASET + "." + SAMPLE_TABLE);
        System.out.println("  service account:  " + standIn.getServiceAccountEmail());
        System.out.println("  key file:         " + standIn.getKeyFile());
        System.out.println("  P12 key file:     " + standIn.getP12KeyFile() + " (with the service account email)");
        System.out.println("  user account:     " + String.join(" ", standIn.getUserCredentials())
            + " (client id, secret, refresh token)");
        System.out.println("  access token:     " + standIn.issueAccessToken() + " (for an hour)");
        System.out.println("  Storage APIs:     PrivateServiceConnectUris=" + standIn.getStorageUris());
        System.out.println("  trust store:      " + standIn.getTrustStore() + " (PKCS12, password "
            + standIn.getTrustStorePassword() + ")");
        System.out.println("  hosts file:       " + standIn.getHostsFile());
        System.out.println("  client JVM flag:  " + standIn.getJvmOption());
        System.out.println("  JDBC URL:         " + standIn.getJdbcUrl());
        Files.write(output.resolve("jdbc-url"), standIn.getJdbcUrl().getBytes(StandardCharsets.UTF_8));
        System.out.println("  (also in " + output.resolve("jdbc-url") + ")");
        System.out.flush();
        stopped.await();
    }
}
