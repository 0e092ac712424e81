package com.brameto.googlebigquery.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the TLS identity of Google's API hosts, used because Google's servers cannot be reached from the
 * machines that build and test this driver. It has the JDK's keytool make a self-signed certificate for
 * bigquery.googleapis.com, oauth2.googleapis.com, bigquerystorage.googleapis.com, localhost and 127.0.0.1 in a PKCS12
 * key store, writes a PKCS12 trust store holding that certificate (for the driver's SSLTrustStore setting) and gives
 * the server's SSLContext. The Razor stand-in (razor.RazorStandIn) presents it too.
 */
public final class StandInCertificates {
    static final String ALIAS = "bigquery-standin";
    static final String SUBJECT_ALTERNATIVE_NAMES = "SAN=DNS:bigquery.googleapis.com,DNS:oauth2.googleapis.com,"
        + "DNS:bigquerystorage.googleapis.com,DNS:localhost,IP:127.0.0.1";

    private final Path m_keyStore;
    private final char[] m_keyStorePassword;
    private final Path m_trustStore;
    private final String m_trustStorePassword;

    private StandInCertificates(Path keyStore, char[] keyStorePassword, Path trustStore, String trustStorePassword) {
        m_keyStore = keyStore;
        m_keyStorePassword = keyStorePassword;
        m_trustStore = trustStore;
        m_trustStorePassword = trustStorePassword;
    }

    /** Makes the key store and trust store in the directory (replacing earlier ones). */
    public static StandInCertificates generate(Path directory) throws IOException, GeneralSecurityException {
        Path keyStore = directory.resolve("standin-server.p12");
        Path trustStore = directory.resolve("standin-truststore.p12");
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        String keyPassword = randomPassword();
        String trustPassword = randomPassword();

        KeyStore keys = generateKeyPair(keyStore, ALIAS, keyPassword,
            "-dname", "CN=bigquery.googleapis.com, O=BigQuery stand-in for tests",
            "-ext", SUBJECT_ALTERNATIVE_NAMES, "-ext", "EKU=serverAuth");
        Certificate certificate = keys.getCertificate(ALIAS);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(ALIAS, certificate);
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, trustPassword.toCharArray());
        }
        return new StandInCertificates(keyStore, keyPassword.toCharArray(), trustStore, trustPassword);
    }

    /**
     * Makes a new PKCS12 file holding an RSA key pair with a self-signed certificate (keytool, with the given
     * -dname and -ext options), and loads it.
     */
    static KeyStore generateKeyPair(Path file, String alias, String password, String... options)
        throws IOException, GeneralSecurityException {
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        List<String> command = new ArrayList<>(Arrays.asList(
            keytool.toString(), "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
            "-sigalg", "SHA256withRSA", "-validity", "3650"));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-keystore", file.toString(), "-storetype", "PKCS12",
            "-storepass", password, "-keypass", password));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            if (!process.waitFor(120, TimeUnit.SECONDS) || 0 != process.exitValue()) {
                process.destroyForcibly();
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while keytool ran", e);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, password.toCharArray());
        }
        return keys;
    }

    private static String randomPassword() {
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).replace('-', 'x').replace('_', 'y');
    }

    /** @return A TLS context that presents the stand-in's certificate. */
    public SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(m_keyStore)) {
            keys.load(in, m_keyStorePassword);
        }
        // SunJSSE by name: a JVM whose first provider is Conscrypt (as gax-httpjson sets up) serves TLS the same way.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, m_keyStorePassword);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public Path getTrustStore() {
        return m_trustStore;
    }

    public String getTrustStorePassword() {
        return m_trustStorePassword;
    }
}
