package com.brameto.googlebigquery.stubs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * A stand-in for a Google user account signed in through an OAuth client, used because Google's servers cannot be
 * reached from the machines that build and test this driver: an OAuth client (client id and secret) and the refresh
 * token Google handed out when the user allowed that client. It writes them as the "authorized_user" credentials file
 * that Google's tools write, and tells the token endpoint whether a refresh_token grant names them.
 */
final class UserAccount {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String m_clientId;
    private final String m_clientSecret;
    private final String m_refreshToken;

    private UserAccount() {
        m_clientId = new BigInteger(40, RANDOM).add(BigInteger.TEN.pow(11)) + "-" + random(16).toLowerCase()
            .replace('-', 'x').replace('_', 'y') + ".apps.googleusercontent.com";
        m_clientSecret = "GOCSPX-" + random(21);
        m_refreshToken = "1//0" + random(72);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** @return A new OAuth client with a refresh token. */
    static UserAccount generate() {
        return new UserAccount();
    }

    String getClientId() {
        return m_clientId;
    }

    String getClientSecret() {
        return m_clientSecret;
    }

    String getRefreshToken() {
        return m_refreshToken;
    }

    /** Writes the credentials file (type authorized_user, client_id, client_secret, refresh_token). */
    void writeCredentialsFile(Path file) throws IOException {
        JsonObject credentials = new JsonObject();
        credentials.addProperty("type", "authorized_user");
        credentials.addProperty("client_id", m_clientId);
        credentials.addProperty("client_secret", m_clientSecret);
        credentials.addProperty("refresh_token", m_refreshToken);
        credentials.addProperty("universe_domain", "googleapis.com");
        Files.write(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(credentials)
            .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return Null when a refresh_token grant names this client and its refresh token; else the OAuth error:
     *         invalid_client for an unknown client or a wrong secret, invalid_grant for another refresh token.
     */
    String checkRefreshGrant(String clientId, String clientSecret, String refreshToken) {
        if (!m_clientId.equals(clientId) || !m_clientSecret.equals(clientSecret)) {
            return "invalid_client";
        }
        return m_refreshToken.equals(refreshToken) ? null : "invalid_grant";
    }
}
