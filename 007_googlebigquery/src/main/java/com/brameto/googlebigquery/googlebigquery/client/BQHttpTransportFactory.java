/*
 * Builds an HTTP transport for the BigQuery REST client, fixing proxy and certificate trust
 * settings once when the object is constructed. When proxy settings carry a user id, a JVM-wide
 * default Authenticator answers matching proxy challenges. Certificates come either from a
 * caller-supplied Java key store or from Google's bundled trust store. Checked failures during
 * setup become ErrorException under the security or IO message key, so construction fails rather
 * than create().
 */
package com.brameto.googlebigquery.googlebigquery.client;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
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
 * BqHttpTransportFactory to build NetHttpTransport builder used to build HttpTransport instance.
 */
public class BQHttpTransportFactory implements HttpTransportFactory {
  /**
   * Built in the constructor and reused by create(), so every transport gets the same proxy and
   * trust settings.
   */
  NetHttpTransport.Builder m_transportBuilder;
  public BQHttpTransportFactory(BQConnectionOptions.TrustStoreSettings trustStoreSettings, BQConnectionOptions.ProxySettings proxySettings) throws ErrorException {
    m_transportBuilder = initializeHttpTransport(trustStoreSettings, proxySettings);
  }

  private NetHttpTransport.Builder initializeHttpTransport(final BQConnectionOptions.TrustStoreSettings trustStoreSettings,
                                                           final BQConnectionOptions.ProxySettings proxySettings)
      throws ErrorException {
    try {
      // Stays null without proxy settings, and setProxy(null) then leaves the transport on its
      // default connection behaviour.
      Proxy proxy = null;
      if (null != proxySettings) {
        // If Proxy credentials are given, applies to any Authentication challenge received from the server.
        if (null != proxySettings.m_uid) {
          // setDefault replaces the authenticator for the whole JVM, so it affects every java.net
          // connection in the process, not just this transport.
          Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
              // Return the PasswordAuthentication based on the type of challenge received.
              PasswordAuthentication pa = null;
              // Credentials go only to proxy challenges from the configured host, compared
              // case-insensitively, and port. For example, with host Proxy.Local and port 8080, a
              // challenge from proxy.local:8080 matches, while one from proxy.local:3128 returns
              // null, meaning no credentials.
              if (getRequestorType() == Authenticator.RequestorType.PROXY && 
                  getRequestingHost().equalsIgnoreCase(proxySettings.m_host) &&
                  getRequestingPort() == proxySettings.m_port) {
                // Requires m_pwd to be non-null whenever m_uid is set, or toCharArray throws when
                // the challenge arrives.
                pa = new PasswordAuthentication(proxySettings.m_uid, 
                    proxySettings.m_pwd.toCharArray());
              }
              return pa;
            }
          });
        }

        // Initialize the proxy. It can be set at the transport factory or in the request object.
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.m_host, proxySettings.m_port));
      }

      // Initialize the transport builder, set the proxy, and set the trusted certificate. 
      NetHttpTransport.Builder builder = new NetHttpTransport.Builder().setProxy(proxy);
      if (null != trustStoreSettings) {
        FileInputStream trustStoreInputStream;
        try {
          trustStoreInputStream = new FileInputStream(trustStoreSettings.m_trustStore);
        } catch (FileNotFoundException e) {
          // A missing trust store file is reported under the IO error key with the file error's
          // message.
          throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(), e.getMessage(), e);
        }
        builder.trustCertificatesFromJavaKeyStore(trustStoreInputStream,
            trustStoreSettings.m_trustStorePwd);
      }
      else {
        // Without trust store settings, Google's bundled certificates replace the JVM's default
        // trust store for this transport.
        builder.trustCertificates(GoogleUtils.getCertificateTrustStore());
      }
      return builder;
    } catch (GeneralSecurityException e) {
      // Certificate and key store problems map to the security key, and other IO failures while
      // loading the key store map to the IO key.
      throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_SECURITY_ERR.name(), e.getMessage(), e);
    } catch (IOException e) {
      throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(), e.getMessage(), e);
    }
  }

  /**
   * Each call builds a new transport from the shared builder.
   */
  public HttpTransport create() {
    return m_transportBuilder.build();
  } 
}
