package com.brameto.googlebigquery.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the P12 key files Google issues for a service account, used because Google's servers cannot be
 * reached from the machines that build and test this driver: the JDK's keytool makes a new 2048-bit RSA key in a
 * PKCS12 file under the alias {@value #ALIAS} with the password {@value #PASSWORD}, as Google's P12 keys have them.
 */
final class ServiceAccountP12Key {
    static final String ALIAS = "privatekey";
    static final String PASSWORD = "notasecret";

    private ServiceAccountP12Key() {
    }

    /**
     * Writes a new P12 key file (replacing an earlier one) for the service account.
     * @return The public key of its private key, for checking what it signs.
     */
    static PublicKey write(Path file, String email) throws IOException, GeneralSecurityException {
        Files.deleteIfExists(file);
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        Process process = new ProcessBuilder(Arrays.asList(
            keytool.toString(), "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
            "-sigalg", "SHA256withRSA", "-validity", "3650", "-dname", "CN=" + email,
            "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD))
            .redirectErrorStream(true).start();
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
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys.getCertificate(ALIAS).getPublicKey();
    }
}
