package com.brameto.googlebigquery.googlebigquery.client.authentication;

import com.google.auth.http.HttpTransportFactory;
import com.google.auth.oauth2.GoogleCredentials;
import com.brameto.googlebigquery.googlebigquery.client.BQHttpTransportFactory;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Base of the ways of authenticating with Google: builds the credentials a
 * BQClient uses for its requests.
 */
public abstract class AbstractAuthentication {
    /**
     * The way of authenticating this class implements.
     */
    protected final BQConnectionOptions.OAuthMechanism m_mechanism;

    /**
     * Creates the HTTP transports of the token requests, with the trust store
     * and proxy of the connection.
     */
    protected final HttpTransportFactory m_transportFactory;

    /**
     * Constructor.
     *
     * @param in_mechanism  The way of authenticating.
     * @param in_trustStore The trust store settings, or null to trust the Google certificates.
     * @param in_proxy      The proxy settings, or null for no proxy.
     * @throws ErrorException If the trust store cannot be read or the security setup fails.
     */
    public AbstractAuthentication(BQConnectionOptions.OAuthMechanism in_mechanism,
                                  BQConnectionOptions.TrustStoreSettings in_trustStore,
                                  BQConnectionOptions.ProxySettings in_proxy) throws ErrorException {
        m_mechanism = in_mechanism;
        // Built once per instance and shared by every token request, so different trust store or
        // proxy settings need a new instance. An unreadable trust store fails here, before any
        // credentials exist.
        m_transportFactory = new BQHttpTransportFactory(in_trustStore, in_proxy);
    }

    /**
     * Builds the credentials to authenticate the requests with.
     *
     * @return The credentials.
     * @throws ErrorException If the credentials cannot be built.
     */
    public abstract GoogleCredentials buildCredentials() throws ErrorException;
}
