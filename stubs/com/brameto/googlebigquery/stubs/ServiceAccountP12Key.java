package com.brameto.googlebigquery.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;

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
        KeyStore keys = StandInCertificates.generateKeyPair(file, ALIAS, PASSWORD, "-dname", "CN=" + email);
        return keys.getCertificate(ALIAS).getPublicKey();
    }
}
