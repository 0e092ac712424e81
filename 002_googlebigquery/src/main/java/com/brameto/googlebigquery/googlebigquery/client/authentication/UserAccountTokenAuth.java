/*
 * Builds Google credentials from tokens supplied through setters, without any interactive step.
 * buildCredentials first requires a non-empty access or refresh token. It then picks one of three
 * shapes: an access token alone, an access token with a universe domain, or refreshable
 * UserCredentials that need a client id and secret. Nothing is cached, so each call builds new
 * credentials from the current field values.
 */
package com.brameto.googlebigquery.googlebigquery.client.authentication;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.UserCredentials;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.core.propertyutils.PrivateServiceConnectUris;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.net.URI;

/**
 * Handles OAuth User Account of type Token authentication.
 */
public class UserAccountTokenAuth extends AbstractAuthentication{
    /**
     * Appended to the OAuth2 URI to form the refresh endpoint of UserCredentials.
     */
    private static final String OAUTH_TOKEN_SERVICE_ENDPOINT = "/token";
    private String m_accessToken;
    private String m_clientId;
    private String m_clientSecret;
    private String m_refreshToken;
    private final String m_tokenUri;
    private String m_universeDomain;

    /**
     * Constructor.
     */
    public UserAccountTokenAuth(PrivateServiceConnectUris uris,
                                BQConnectionOptions.TrustStoreSettings trustStoreSettings,
                                BQConnectionOptions.ProxySettings proxySettings) throws ErrorException  {
        super(BQConnectionOptions.OAuthMechanism.TOKEN, trustStoreSettings, proxySettings);
        this.m_tokenUri = uris.getOAuth2Uri();
    }

    @Override
    public GoogleCredentials buildCredentials() throws ErrorException {

        validateConfiguration();
        // Access tokens are given a null expiry in each branch, so the built credentials carry no
        // expiry time for them.
        GoogleCredentials credentials = null;
        GoogleCredentials.Builder builder;

        // no refresh token present, just initialise with an access token.
        if ((null != m_accessToken) && (null == m_refreshToken)) {
             builder = GoogleCredentials.newBuilder();
             AccessToken initialAccessToken = new AccessToken(this.m_accessToken, null);
            builder.setAccessToken(initialAccessToken);
            credentials = builder.build();
        }
        // if universe domain present, initialise with the universe domain
        else if ( null!= m_universeDomain && !m_universeDomain.isEmpty()
                && (null == m_refreshToken || m_refreshToken.isEmpty())){
            builder = GoogleCredentials.newBuilder();
            builder.setAccessToken(new AccessToken(this.m_accessToken, null));
            credentials = builder.setUniverseDomain(m_universeDomain).build();
        }
        else {
            // Validate all the properties required in creating UserCredentials.
            // credentials based on refresh token.
            if (null == m_clientId || m_clientId.isEmpty()) {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_CLIENT_ID.name());
            }

            // credentials based on refresh token.
            if (null == m_clientSecret || m_clientSecret.isEmpty()) {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_CLIENT_SECRET.name());
            }

            builder = UserCredentials.newBuilder()
                    .setClientId(m_clientId)
                    .setClientSecret(m_clientSecret)
                    .setRefreshToken(m_refreshToken)
                    .setHttpTransportFactory(m_transportFactory)
                    .setTokenServerUri(URI.create(this.m_tokenUri + OAUTH_TOKEN_SERVICE_ENDPOINT));
            // An optional initial access token, used before the first refresh is needed.
            if ((null != m_accessToken) && (!m_accessToken.isEmpty())) {
                builder.setAccessToken(new AccessToken(this.m_accessToken, null));
            }
            if (null != m_universeDomain && !m_universeDomain.isEmpty()) {
                builder.setUniverseDomain(m_universeDomain);
            }
            credentials = builder.build();
        }
        return credentials;
    }

    public void setAccessToken(String accessToken) {
        this.m_accessToken = accessToken;
    }

    public void setClientId(String clientId) {
        this.m_clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.m_clientSecret = clientSecret;
    }

    public void setRefreshToken(String refreshToken) {
        this.m_refreshToken = refreshToken;
    }

    /**
     * Passes if either token is non-empty; null and empty strings count as missing.
     */
    private void validateConfiguration() throws ErrorException {
        // If neither an access token nor a refresh token is present
        if ((null == m_accessToken || m_accessToken.isEmpty()) && (null == m_refreshToken || m_refreshToken.isEmpty())) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_TOKEN.name());
        }
    }
    public String getUniverseDomain() {
        return m_universeDomain;
    }

    public void setUniverseDomain(String universeDomain) {
        this.m_universeDomain = universeDomain;
    }
}
