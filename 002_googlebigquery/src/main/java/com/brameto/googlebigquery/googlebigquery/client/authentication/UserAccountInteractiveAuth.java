package com.brameto.googlebigquery.googlebigquery.client.authentication;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.UserCredentials;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.core.propertyutils.PrivateServiceConnectUris;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles OAuth User Account Interactive authentication.
 */
public class UserAccountInteractiveAuth extends AbstractAuthentication {
    /**
     * Sent as the flow's access type so the token response carries a refresh token for later
     * renewal.
     */
    private static final String OAUTH_ACCESS_TYPE = "offline";
    private static final String OAUTH_APPROVAL_PROMPT = "force";
    private static final String OAUTH_REDIRECT_URI = "http://localhost";
    /**
     * Appended to the OAuth2 URI for both the code exchange and the later refresh endpoint of the
     * built credentials.
     */
    private static final String OAUTH_TOKEN_SERVICE_ENDPOINT = "/token";

    // The redirect response when token received is invalid.
    private static final String INVALID_TOKEN_REQUEST_RESPONSE =
        "HTTP/1.1 400 Bad Request\r\n"
        + "Content-Length: 95\r\n"
        + "Connection: close\r\n"
        + "Content-Type: text/html; charset=utf-8\r\n\r\n"
        + "<!DOCTYPE html><html><body>"
        + "The request could not be understood by the server!</p>"
        + "</body></html>";

    // The redirect response on successful OAuth.
    private static final String VALID_TOKEN_REQUEST_RESPONSE =
        "HTTP/1.1 200 OK\r\n"
        + "Content-Length: 300\r\n"
        + "Connection: close\r\n"
        + "Content-Type: text/html; charset=utf-8\r\n\r\n"
        + "<!DOCTYPE html><html><body>\n"
        + "Thank you for using Simba's JDBC Driver for Google BigQuery!\n"
        + "You may now close the window."
        + "</body></html>";

    /**
     * Base of the consent endpoint; "/o/oauth2/auth" is appended when the consent URL is built.
     */
    private final String m_authUri;
    private String m_clientId;
    private String m_clientSecret;
    private final String m_tokenUri;
    /**
     * Cache of the built credentials; stays null until a full browser flow succeeds.
     */
    private GoogleCredentials m_userCredentials;
    /**
     * Set of requested scopes, seeded with the BigQuery scope; adding an existing scope has no
     * effect.
     */
    private final Set<String> m_scopes;
    private String m_universeDomain;

    /**
     * Constructor.
     */
    public UserAccountInteractiveAuth(PrivateServiceConnectUris uris,
                                      BQConnectionOptions.TrustStoreSettings trustStoreSettings,
                                      BQConnectionOptions.ProxySettings proxySettings) throws ErrorException {
        super(BQConnectionOptions.OAuthMechanism.USER_ACCOUNT, trustStoreSettings, proxySettings);
        this.m_authUri = uris.getAccountsUri();
        this.m_tokenUri = uris.getOAuth2Uri();
        this.m_scopes = new HashSet<>();
        m_scopes.add("https://www.googleapis.com/auth/bigquery");
        m_userCredentials = null;
    }

    /**
     * Add scopes to the list.
     */
    public void addScope(String scope) {
        // Only affects the consent URL and flow if called before the first successful
        // buildCredentials, since later calls return the cached credentials.
        m_scopes.add(scope);
    }

    @Override
    public GoogleCredentials buildCredentials() throws ErrorException {
        // Later calls reuse the first result and never reopen the browser, even if setters changed
        // the id, secret or scopes since then.
        if (null != m_userCredentials) {
            return m_userCredentials;
        }

        // The flow needs Desktop.browse to show the consent page, so headless environments fail
        // here before any network use.
        if (!Desktop.isDesktopSupported()) {
            throw BQDriver.s_BQMessages.createGeneralException(
                BQMessageKey.CONN_GOOGLE_AUTH_ERR.name(),
                "Cannot use browser flow when desktop is not supported.");
        }

        // Fails fast on a missing or empty client id or secret, before a socket is bound or the
        // browser is opened.
        validateConfiguration();

        // Setup flow for credentials to create user credentials.
        // Construct browser URL that user will need to open for consent later.
        GoogleClientSecrets.Details details = new GoogleClientSecrets.Details()
                .setAuthUri(this.m_authUri)
                .setTokenUri(this.m_tokenUri + OAUTH_TOKEN_SERVICE_ENDPOINT)
                .setClientId(this.m_clientId)
                .setClientSecret(this.m_clientSecret);
        GoogleClientSecrets secrets = new GoogleClientSecrets().setInstalled(details);

        StringBuilder builder = new StringBuilder();
        builder.append(OAUTH_REDIRECT_URI).append(":");
        // Port 0 lets the OS pick a free port. The socket stays open until the redirect arrives so
        // the port remains reserved, and try-with-resources closes it on every path.
        try (ServerSocket socket = new ServerSocket(0)) {
            builder.append(socket.getLocalPort());

            String authUrl = new GoogleAuthorizationCodeRequestUrl(
                    this.m_authUri + "/o/oauth2/auth",
                    m_clientId,
                    builder.toString(),
                    m_scopes).build();
            // Check authUrl is reachable before opening it in the default browser
            try {
                // HEAD probe with 1000 ms connect and read timeouts; an unreachable or non-2xx/3xx
                // endpoint is reported as CONN_HTTP_IO_ERR instead of opening a dead page.
                checkUrlReachable(authUrl, 1000);
                Desktop.getDesktop().browse(new URI(authUrl));
            } catch (IOException | URISyntaxException e) {
                throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.CONN_HTTP_IO_ERR.name(),
                    e.getLocalizedMessage(), e);
            }

            // Start listening for the response.
            Socket clientSocket = socket.accept();
            // Only the request line of the browser's redirect is read, e.g. "GET
            // /?code=abc&scope=x HTTP/1.1".
            BufferedReader input = new BufferedReader(
                    new InputStreamReader(clientSocket.getInputStream()));

            PrintWriter writer = new PrintWriter(clientSocket.getOutputStream(), true);

            String response = input.readLine();
            String authCode = parseAuthCode(response);

            // The error is deferred so the browser still gets a reply page and the connection is
            // closed before the flow aborts.
            RuntimeException errorResponse = null;
            if (authCode.isEmpty()) {
                writer.println(INVALID_TOKEN_REQUEST_RESPONSE);
                errorResponse = new RuntimeException("No authorization code obtained from the server.");
            } else {
                writer.println(VALID_TOKEN_REQUEST_RESPONSE);
            }

            clientSocket.close();

            if (null != errorResponse) {
                throw errorResponse;
            }

            // Set up the redirect handler and exchange the verification code for a refresh token
            HttpTransport transport = m_transportFactory.create();
            JsonFactory jsonFactory = new GsonFactory();
            // The flow carries the client secrets, so the code exchange authenticates the client
            // against the token endpoint.
            GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(transport, jsonFactory,
                    secrets, m_scopes).setAccessType(OAUTH_ACCESS_TYPE).setApprovalPrompt(OAUTH_APPROVAL_PROMPT).build();
            GoogleAuthorizationCodeTokenRequest tokenRequest = flow.newTokenRequest(authCode);
            // Must equal the redirect URI used in the consent URL, which is why the same builder
            // string is reused.
            tokenRequest.setRedirectUri(builder.toString());
            // send request to retrieve token
            GoogleTokenResponse tokenResponse = tokenRequest.execute();

            // Expiry is measured from now, e.g. 3600 s gives now + 3,600,000 ms.
            long millis = tokenResponse.getExpiresInSeconds()* 1000L;
            Date expirationDate = new Date(Calendar.getInstance().getTimeInMillis() + millis);
            // Build the user credentials using the refresh token and access token
            m_userCredentials = UserCredentials.newBuilder()
                  .setClientSecret(this.m_clientSecret)
                  .setClientId(this.m_clientId)
                  .setRefreshToken(tokenResponse.getRefreshToken())
                  .setAccessToken(new AccessToken(tokenResponse.getAccessToken(), expirationDate))
                  .setTokenServerUri(URI.create(this.m_tokenUri + OAUTH_TOKEN_SERVICE_ENDPOINT))
                  .setHttpTransportFactory(m_transportFactory)
                  .setUniverseDomain(getUniverseDomain())
                  .build();
        } catch (Exception e) {
            // Any failure in the flow is wrapped as CONN_GOOGLE_AUTH_ERR, including the
            // missing-code RuntimeException and token exchange errors; the cache stays null, so a
            // later call retries the whole flow.
            throw BQDriver.s_BQMessages
                    .createGeneralException(BQMessageKey.CONN_GOOGLE_AUTH_ERR.name(),
                    e);
        }
        return m_userCredentials;
    }

    public void setClientId(String clientId) {
        this.m_clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.m_clientSecret = clientSecret;
    }


    /**
     * Extracts the value after "code=" up to the next '&', or up to the next space if no '&'
     * follows. For "GET /?code=abc&scope=x HTTP/1.1" the slice is "code=abc&scope=x HTTP/1.1", so
     * start is 4, end is 8 and the result is "abc". A null line or one without "code=" yields "".
     */
    private String parseAuthCode(String response) {
        // A redirect without a code (e.g. consent denied) yields an empty code.
        if (null == response || -1 == response.indexOf("code=")) {
            return "";
        }
        String codePart = response.substring(response.indexOf("code="));
        int startIndex = codePart.indexOf('=');
        int endIndex = codePart.indexOf('&');

        if (-1 == endIndex) {
            endIndex = codePart.indexOf(' ');
        }

        return codePart.substring(startIndex + 1, endIndex);
    }

    /**
     * Both values are required for the consent URL, the code exchange and the refresh credentials;
     * null and empty strings are both rejected.
     */
    private void validateConfiguration() throws ErrorException {
        if (null == m_clientId || m_clientId.isEmpty()) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_CLIENT_ID.name());
        }

        if (null == m_clientSecret || m_clientSecret.isEmpty()) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_CLIENT_SECRET.name());
        }
    }
    public String getUniverseDomain() {
        return m_universeDomain;
    }

    public void setUniverseDomain(String universeDomain) {
        this.m_universeDomain = universeDomain;
    }

    /**
     * Treats 200–399 as reachable after redirects are followed; other codes raise IOException, and
     * the connection is always disconnected.
     */
    public static void checkUrlReachable(String urlString, int timeoutMs) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setInstanceFollowRedirects(true);

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 400) {
                throw new IOException("URL not reachable, response code: " + responseCode);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
