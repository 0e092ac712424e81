package com.brameto.googlebigquery.googlebigquery.client.authentication;

import com.google.api.client.util.PemReader;
import com.google.api.client.util.SecurityUtils;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.brameto.googlebigquery.googlebigquery.client.BQServiceKey;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;

/**
 * Handles OAuth Service Account authentication, with the private key of the
 * service account read from a key file: a JSON key file (.json), a PKCS12 key
 * file (.p12), or any other file holding the key text (JSON or PEM).
 */
public class ServiceAccountAuth extends AbstractAuthentication {
    private static final String BIGQUERY_SCOPE = "https://www.googleapis.com/auth/bigquery";

    // The password and alias of the private key in the P12 key files Google issues.
    private static final String P12_KEY_PASSWORD = "notasecret";
    private static final String P12_KEY_ALIAS = "privatekey";

    private static final String PEM_PRIVATE_KEY_TITLE = "PRIVATE KEY";
    private static final String EMAIL_SETTING = "OAuthServiceAcctEmail";
    private static final String KEY_FILE_SETTING = "OAuthPvtKeyFilePath";

    /**
     * Used only with P12 and PEM keys. A JSON key carries its own email, and this value is then
     * ignored.
     */
    private String m_email;

    // The credentials read from a JSON key, or null.
    private ServiceAccountCredentials m_keyFileCredentials;

    // The private key read from a P12 or PEM key, or null.
    private PrivateKey m_privateKey;

    /**
     * Constructor.
     *
     * @param trustStoreSettings The trust store settings, or null.
     * @param proxySettings      The proxy settings, or null.
     * @throws ErrorException If the trust store cannot be read or the security setup fails.
     */
    public ServiceAccountAuth(BQConnectionOptions.TrustStoreSettings trustStoreSettings,
                              BQConnectionOptions.ProxySettings proxySettings) throws ErrorException {
        super(BQConnectionOptions.OAuthMechanism.SERVICE_ACCOUNT, trustStoreSettings, proxySettings);
    }

    /**
     * Builds the service account credentials, scoped for BigQuery. A JSON key
     * names its own service account (client_email) and token URI; a P12 or PEM
     * key is used with the email set with setEmail and Google's token URI.
     *
     * @return The credentials.
     * @throws ErrorException If no key was read, or the email a P12 or PEM key needs is missing.
     */
    @Override
    public GoogleCredentials buildCredentials() throws ErrorException {
        ServiceAccountCredentials credentials;
        // A JSON key takes precedence over a private key, although after readKeyFile only one of
        // them is set.
        if (null != m_keyFileCredentials) {
            credentials = m_keyFileCredentials;
        } else if (null != m_privateKey) {
            // Checked at build time rather than in setEmail, so the email may be set before or
            // after the key file is read.
            if (null == m_email || m_email.isEmpty()) {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_ATTR.name(), EMAIL_SETTING);
            }
            // The transport factory is set so that token requests for P12 and PEM keys also go
            // through the connection's trust store and proxy.
            credentials = ServiceAccountCredentials.newBuilder()
                    .setClientEmail(m_email)
                    .setPrivateKey(m_privateKey)
                    .setHttpTransportFactory(m_transportFactory)
                    .build();
        } else {
            // Reached when readKeyFile was never called or its last call failed.
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_ATTR.name(), KEY_FILE_SETTING);
        }
        // Scoping returns new credentials, and only those scoped credentials are handed out.
        return credentials.createScoped(Collections.singletonList(BIGQUERY_SCOPE));
    }

    /**
     * Sets the email of the service account, used with P12 and PEM keys.
     *
     * @param email The service account email.
     */
    public void setEmail(String email) {
        this.m_email = email;
    }

    /**
     * Reads the private key of the service account from the key file. The
     * type of the file is told by its suffix: .json, .p12, or else plain text.
     *
     * @param keyFilePath The path of the key file.
     * @throws ErrorException If the file is missing, unreadable, or holds no valid key.
     */
    public void readKeyFile(String keyFilePath) throws ErrorException {
        if (null == keyFilePath || keyFilePath.isEmpty()) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_INVALID_PVT_KEY_FILE.name());
        }
        BQServiceKey serviceKey = new BQServiceKey(keyFilePath);
        // Cleared before reading so that a failed read leaves no key from an earlier file for
        // buildCredentials to use.
        m_keyFileCredentials = null;
        m_privateKey = null;

        try {
            byte[] content;
            try (InputStream input = new FileInputStream(serviceKey.getKey())) {
                // The whole file is read and the stream closed first, so every branch parses the
                // same bytes.
                content = input.readAllBytes();
            }

            switch (serviceKey.getType()) {
                case JSON:
                    m_keyFileCredentials = readJsonKey(content);
                    break;
                case P12:
                    // The same fixed password opens both the key store and the key.
                    m_privateKey = SecurityUtils.loadPrivateKeyFromKeyStore(
                            SecurityUtils.getPkcs12KeyStore(),
                            new ByteArrayInputStream(content),
                            P12_KEY_PASSWORD,
                            P12_KEY_ALIAS,
                            P12_KEY_PASSWORD);
                    // A P12 file without the expected alias is treated as an invalid key file,
                    // like the other read failures.
                    if (null == m_privateKey) {
                        throw new GeneralSecurityException("No private key found in the P12 key file.");
                    }
                    break;
                default:
                    // The file holds the key text: a JSON key, or a PEM private key.
                    String text = new String(content, StandardCharsets.UTF_8).trim();
                    // Whitespace before the brace is allowed. The JSON reader still gets the
                    // untrimmed bytes.
                    if (text.startsWith("{")) {
                        m_keyFileCredentials = readJsonKey(content);
                    } else {
                        m_privateKey = readPemKey(text);
                    }
                    break;
            }
        } catch (IOException | GeneralSecurityException e) {
            // Some exceptions have a null message; toString then at least names the class. The
            // original stays attached.
            String reason = (null != e.getMessage()) ? e.getMessage() : e.toString();
            throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.CONN_INVALID_PVT_KEY_FILE.name(), reason, e);
        }
    }

    // Reads a Google service account JSON key (type, client_email, private_key, token_uri, ...).
    private ServiceAccountCredentials readJsonKey(byte[] content) throws IOException {
        // The transport factory goes into the credentials so that token requests use the
        // connection's trust store and proxy.
        return ServiceAccountCredentials.fromStream(new ByteArrayInputStream(content), m_transportFactory);
    }

    // Reads an RSA private key in PEM form (PKCS8, "BEGIN PRIVATE KEY").
    private PrivateKey readPemKey(String text) throws IOException, GeneralSecurityException {
        // Only a section titled PRIVATE KEY is accepted. Any other title, such as RSA PRIVATE KEY,
        // finds no section and fails below.
        PemReader.Section section = PemReader.readFirstSectionAndClose(new StringReader(text), PEM_PRIVATE_KEY_TITLE);
        if (null == section) {
            throw new IOException("No PEM private key found in the key file.");
        }
        // The decoded bytes must be a PKCS8 RSA key; any other algorithm or layout throws a
        // GeneralSecurityException.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(section.getBase64DecodedBytes()));
    }
}
