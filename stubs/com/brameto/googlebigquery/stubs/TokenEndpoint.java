package com.brameto.googlebigquery.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for Google's OAuth 2.0 token endpoint (POST https://oauth2.googleapis.com/token),
 * used because Google's servers cannot be reached from the machines that build and test this driver.
 * It takes the JWT-bearer grant that service account credentials send
 * ({@code grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&assertion=<JWT>}), checks the JWT against the
 * stand-in's service account key and answers {@code {"access_token":..,"expires_in":3600,"token_type":"Bearer"}};
 * a bad assertion gets 400 {@code {"error":"invalid_grant",...}}. It also takes the refresh_token grant of the
 * stand-in's {@link UserAccount} (client_id, client_secret, refresh_token): a wrong client or secret gets 401
 * invalid_client, another refresh token 400 invalid_grant. It remembers the tokens it issued, which the REST
 * stand-in requires.
 */
final class TokenEndpoint implements HttpHandler {
    static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final long LIFETIME_SECONDS = 3600;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServiceAccount m_account;
    private final UserAccount m_user;
    /** Issued token -> expiry (epoch millis). */
    private final Map<String, Long> m_tokens = new ConcurrentHashMap<>();

    TokenEndpoint(ServiceAccount account, UserAccount user) {
        m_account = account;
        m_user = user;
    }

    /** @return A new access token, valid for an hour. */
    String issue() {
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        String token = "ya29.standin." + Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        m_tokens.put(token, System.currentTimeMillis() + LIFETIME_SECONDS * 1000L);
        return token;
    }

    /** @return Whether the token was issued here and has not expired. */
    boolean isIssued(String accessToken) {
        Long expiry = null == accessToken ? null : m_tokens.get(accessToken);
        return null != expiry && expiry > System.currentTimeMillis();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"/token".equals(exchange.getRequestURI().getPath())) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "not_found");
                error.addProperty("error_description", "Unknown path " + exchange.getRequestURI().getPath());
                StandInHttp.sendJson(exchange, 404, error.toString());
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                sendError(exchange, 405, "invalid_request", "The token endpoint takes POST only.");
                return;
            }
            Map<String, String> form = parseForm(new String(StandInHttp.readBody(exchange), StandardCharsets.UTF_8));
            String grantType = form.get("grant_type");
            if ("refresh_token".equals(grantType)) {
                String error = m_user.checkRefreshGrant(form.get("client_id"), form.get("client_secret"),
                    form.get("refresh_token"));
                if (null != error) {
                    sendError(exchange, "invalid_client".equals(error) ? 401 : 400, error,
                        "invalid_client".equals(error) ? "Unauthorized" : "Bad Request");
                    return;
                }
            } else if (!JWT_BEARER.equals(grantType)) {
                sendError(exchange, 400, "unsupported_grant_type", "Invalid grant_type: " + grantType);
                return;
            } else {
                try {
                    m_account.verify(form.get("assertion"), ServiceAccount.TOKEN_URI);
                } catch (IllegalArgumentException e) {
                    sendError(exchange, 400, "invalid_grant", e.getMessage());
                    return;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", issue());
            answer.addProperty("expires_in", LIFETIME_SECONDS);
            answer.addProperty("token_type", "Bearer");
            StandInHttp.sendJson(exchange, 200, answer.toString());
        } finally {
            exchange.close();
        }
    }

    private static void sendError(HttpExchange exchange, int status, String error, String description) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        StandInHttp.sendJson(exchange, status, answer.toString());
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        if (null == body || body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}
