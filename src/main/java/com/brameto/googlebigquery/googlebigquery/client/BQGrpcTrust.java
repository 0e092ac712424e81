package com.brameto.googlebigquery.googlebigquery.client;

import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;

import io.grpc.ManagedChannelBuilder;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes the gRPC channels of the BigQuery Storage API clients trust the certificates of the
 * connection's trust store (SSLTrustStore, SSLTrustStorePwd), as the HTTPS requests do.
 */
public final class BQGrpcTrust
{
    private BQGrpcTrust()
    {
    }

    /**
     * Sets the TLS context of a channel to one that trusts the trust store's certificates.
     *
     * @param in_builder    The channel builder (of the Netty transport the Storage API clients use).
     * @param in_trustStore The trust store settings, or null to keep the default trust.
     * @return The builder.
     * @throws IllegalStateException If the trust store cannot be read.
     */
    @SuppressWarnings("rawtypes")
    public static ManagedChannelBuilder trust(
        ManagedChannelBuilder in_builder,
        BQConnectionOptions.TrustStoreSettings in_trustStore)
    {
        if (null == in_trustStore)
        {
            // Returned untouched, so the channel keeps the platform's default trust.
            return in_builder;
        }
        try (InputStream input = new FileInputStream(in_trustStore.m_trustStore))
        {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            String password = in_trustStore.m_trustStorePwd;
            // A null password loads the store without one. The store must be in the JVM's default
            // keystore type.
            keyStore.load(input, null == password ? null : password.toCharArray());
            TrustManagerFactory trustManagers =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keyStore);
            // The builder must be a NettyChannelBuilder; any other builder fails here with
            // ClassCastException.
            return ((NettyChannelBuilder) in_builder).sslContext(
                GrpcSslContexts.forClient().trustManager(trustManagers).build());
        }
        catch (IOException | GeneralSecurityException e)
        {
            // Read and setup failures surface as unchecked exceptions carrying the path and the
            // underlying message. The file is already closed by then.
            throw new IllegalStateException("The trust store " + in_trustStore.m_trustStore + " cannot be read: "
                + e.getMessage(), e);
        }
    }
}
