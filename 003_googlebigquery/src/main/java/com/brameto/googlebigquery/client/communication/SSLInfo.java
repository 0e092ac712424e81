package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.support.ArgValidator;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Storage class to store SSL related connection information
 */
public class SSLInfo
{
    /**
     * The type of keystore file that should be provided to Razor
     */
    public static final String KEYSTORE_TYPE = "JKS";

    /**
     * Path to trust store
     */
    public final String m_trustStorePath;

    /**
     * Password for trust store
     */
    public final String m_trustStorePass;

    /**
     * Path to a certificate file
     */
    public final String m_certificatePath;

    /**
     * Field to represent whether a server host name mismatch is allowed on SSL connection
     */
    public final boolean m_allowHostMismatch;

    /**
     * Whether ssl is used or not during connection
     */
    public final Razor.SSLOptions m_requirement;

    /**
     * A flag to indicate weather or not a trust store has been specified.
     */
    public final boolean m_haveTrustStore;


    /**
     * Algorithm to use for trust management
     */
    public static final String TRUST_MANAGEMENT_ALGORITHM = "PKIX";

    /**
     * A boolean value to tell us if expired certificates should be accepted.
     */
    public final boolean m_allowExpired;

    /**
     * Constructor to set SSL related connection information when SSL is disabled
     */
    public SSLInfo()
    {
        // SSL is off, so there is no trust store or certificate. Host mismatch is reported as
        // allowed and expired certificates as not allowed.
        m_allowHostMismatch = true;
        m_haveTrustStore = false;
        m_trustStorePath = null;
        m_trustStorePass = null;
        m_certificatePath = null;
        m_allowExpired = false;
        m_requirement = Razor.SSLOptions.SSL_DIABLED;
    }

    /**
     * Constructor that stores SSL related connection properties
     *
     * @param trustStorePath
     *            Path to trust store file on server
     * @param trustStorePass
     *            Password for trust store
     * @param certificatePath
     *            Path to a certificate file on server
     * @param allowHostMismatch
     *            Flag to represent whether a server host name mismatch is allowed on SSL connection
     * @param allowExpired
     *            Flag to represent whether we should allow expired certificates to be accepted.
     * @param requirement
     *            Whether ssl is used or not during connection.
     * @throws com.brameto.googlebigquery.support.exceptions.ErrorException
     *            If a trust store path is given without a password, or if neither a trust store
     *            path nor a certificate path is given.
     */
    public SSLInfo(
        final String trustStorePath,
        final String trustStorePass,
        final String certificatePath,
        final boolean allowHostMismatch,
        final boolean allowExpired,
        Razor.SSLOptions requirement)
        throws ErrorException
    {
        m_trustStorePath = trustStorePath;
        m_trustStorePass = trustStorePass;
        m_certificatePath = certificatePath;
        m_allowHostMismatch = allowHostMismatch;
        m_allowExpired = allowExpired;
        m_requirement = requirement;

        // An empty path counts the same as a null one, meaning no trust store.
        m_haveTrustStore = !ArgValidator.isNullOrEmpty(m_trustStorePath);
        // A trust store needs a non-empty password. Null and empty are both rejected.
        if (m_haveTrustStore && ArgValidator.isNullOrEmpty(m_trustStorePass))
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INVALID_ARG_TRUSTSTORE_PASSWORD.name());
        }
        // Without a trust store, a certificate path is required, so at least one of the two must
        // be given. A failure here uses the trust-store-path message key even though the
        // certificate path is what is missing.
        if (!m_haveTrustStore && ArgValidator.isNullOrEmpty(certificatePath))
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INVALID_ARG_TRUSTSTORE_PATH.name());
        }
    }

}
