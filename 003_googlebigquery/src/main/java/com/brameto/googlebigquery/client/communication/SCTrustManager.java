package com.brameto.googlebigquery.client.communication;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager wrapper for certificate verification failure which occurs when a certificate has
 * expired. This wrapper is used to validate the certificate and catches the
 * CertificateExpiredException with respect to the connection's option.
 */
public class SCTrustManager implements X509TrustManager
{
    // Stored X509TrustManager from which the requests are forwarded to.
    private final X509TrustManager m_wrapped;

    // Whether expired certificates are accepted.
    private final boolean m_allowExpired;

    /**
     * Instantiates a new SCTrustManager that wraps around the provided X509TrustManager.
     *
     * @param wrapped
     *           A X509TrushManager whose method calls are forwarded to.
     * @param allowExpired
     *           A boolean that indicates if the driver accepts expired certificates.
     */
    public SCTrustManager(final X509TrustManager wrapped, final boolean allowExpired)
    {
        m_wrapped = wrapped;
        m_allowExpired = allowExpired;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
     *       java.lang.String)
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
        throws CertificateException
    {
        // Client chains are delegated unchanged; the expiry option applies only to server chains.
        m_wrapped.checkClientTrusted(chain, authType);
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
     *       java.lang.String)
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
        throws CertificateException
    {
        // Only CertificateExpiredException can be swallowed. Every other failure from the wrapped
        // manager propagates.
        try
        {
            m_wrapped.checkServerTrusted(chain, authType);
        }
        catch (final CertificateExpiredException e)
        {
            // When expired certificates are allowed, the method returns normally and the server
            // chain is treated as trusted.
            if (!m_allowExpired)
            {
                throw e;
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Issuers come straight from the wrapped manager.
        return m_wrapped.getAcceptedIssuers();
    }
}
