package com.brameto.googlebigquery.googlebigquery.client;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.gax.httpjson.HttpJsonConscryptUtils;
import com.google.auth.http.HttpTransportFactory;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.security.GeneralSecurityException;

/**
 * The builder is configured once in the constructor. Each create() call builds a new transport
 * from it, so proxy and trust settings are fixed for the life of the factory.
 */
public class BQHttpTransportFactory implements HttpTransportFactory {
    NetHttpTransport.Builder m_transportBuilder;

    /**
     * Initializes the transport builder with the truststore/proxy information
     * to use for the transports created from this factory.
     *
     * @param trustStoreSettings TrustStoreSettings object specifying truststore settings.
     * @param proxySettings ProxySettings object specifying proxy settings.
     */
    public BQHttpTransportFactory(BQConnectionOptions.TrustStoreSettings trustStoreSettings, BQConnectionOptions.ProxySettings proxySettings) throws ErrorException {
        m_transportBuilder = initializeHttpTransport(trustStoreSettings, proxySettings);
    }

    /**
     * Initialize the HTTP transport builder with trust store and proxy information.
     *
     * @param trustStoreSettings TrustStoreSettings object containing trust store settings
     * @param proxySettings ProxySettings object containing proxy settings
     * @return Returns the new HTTP transport builder.
     * @throws ErrorException if the trust store cannot be read or the security setup fails
     */
    private NetHttpTransport.Builder initializeHttpTransport(BQConnectionOptions.TrustStoreSettings trustStoreSettings, BQConnectionOptions.ProxySettings proxySettings) throws ErrorException {
        try {
            // Initialize default proxy parameters
            Proxy proxy = null;

            // Override proxy parameters based on connection settings
            if (null != proxySettings) {

                // Authenticate proxy connections based on connection settings, if required
                if(null != proxySettings.m_uid) {
                    // This replaces the JVM-wide default authenticator. It affects every
                    // connection in the process, and the last factory built with a proxy user
                    // wins.
                    Authenticator.setDefault (new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            // Set proxy credentials only for proxy requests
                            PasswordAuthentication pa = null;
                            // Credentials are returned only for proxy challenges from the
                            // configured host and port. Any other challenge gets null, meaning no
                            // credentials.
                            if(getRequestorType() == RequestorType.PROXY &&
                               getRequestingHost().equalsIgnoreCase(proxySettings.m_host) &&
                               getRequestingPort() == proxySettings.m_port)
                            {
                                pa = new PasswordAuthentication(proxySettings.m_uid, proxySettings.m_pwd.toCharArray());
                            }

                            return pa;
                        }
                    });
                }

                // When there are no proxy settings, the proxy stays null and no explicit proxy is
                // given to the builder.
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.m_host, proxySettings.m_port));
            }

            // Initialize transport builder with proxy parameters
            NetHttpTransport.Builder transportBuilder = new NetHttpTransport.Builder().setProxy(proxy);

            // Configure the Conscrypt security provider
            HttpJsonConscryptUtils.configureConscryptSecurityProvider(transportBuilder);

            // A configured trust store replaces the Google-bundled CA set rather than adding to
            // it. Certificates missing from the store will fail TLS.
            if(null != trustStoreSettings) {
                // Create trust store input stream
                FileInputStream trustStoreIS = null;
                try {
                    trustStoreIS = new FileInputStream(trustStoreSettings.m_trustStore);
                } catch (FileNotFoundException e) {
                    // A missing trust store file is reported under the same I/O message key as
                    // other read failures.
                    throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(), e.getMessage(), e);
                }
                // Set the trust certificates in the transport builder to use for secure connections
                transportBuilder.trustCertificatesFromJavaKeyStore(trustStoreIS, trustStoreSettings.m_trustStorePwd);
            } else {
                // Use the CA certificates provided by the Google SDK
                transportBuilder.trustCertificates(GoogleUtils.getCertificateTrustStore());
            }

            // Return initialized HTTP transport builder
            return transportBuilder;

        } catch (GeneralSecurityException e) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_SECURITY_ERR.name(), e.getMessage(), e);
        } catch (IOException e) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(), e.getMessage(), e);
        }
    }

    @Override
    public HttpTransport create() {
        return m_transportBuilder.build();
    }
}
