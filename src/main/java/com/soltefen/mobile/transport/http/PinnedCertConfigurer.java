/*
 * Pins HTTPS connections to one certificate loaded from the app's assets. On the first customize
 * call it reads the X.509 certificate named by certificateAsset into an empty in-memory KeyStore,
 * builds a TrustManagerFactory and TLS SSLContext over it, and caches the socket factory. Every
 * HTTPS connection passed in then uses that factory, and hosts containing localhost also get a
 * SpecificHostVerifier.
 */
package com.soltefen.mobile.transport.http;

import android.content.Context;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.service.communication.HttpConnectionCustomizer;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Instances of this class will validate given certificate metadata to assure
 * we're using a verified server.
 */
public class PinnedCertConfigurer implements HttpConnectionCustomizer {

    public static final Logger LOG = LoggerFactory.getLogger(PinnedCertConfigurer.class);
    public final String certificateAsset;
    public final Context context;
    /**
     * Null until the first successful build; a failed build leaves it null, so the next call tries
     * again.
     */
    public SSLSocketFactory sslSocketFactory;

    public PinnedCertConfigurer(Context context, String certificateAsset) {
        this.certificateAsset = certificateAsset;
        this.context = context;
    }

    // apply a socket factory trusting only the bundled certificate
    @Override
    public void customize(HttpURLConnection connection) {
        if (null == sslSocketFactory) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // Opened through the Context's AssetManager; a missing asset raises
                // FileNotFoundException, handled in its own branch below.
                InputStream caInput = new BufferedInputStream(context.getAssets().open(certificateAsset));
                Certificate ca;
                try {
                    // generateCertificate reads one certificate from the stream, so only the first
                    // one in the asset is trusted.
                    ca = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream initialises an empty keystore, which must happen
                // before an entry can be set.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // No key managers, so no client certificate is offered; a null SecureRandom lets
                // the provider choose one.
                context.init(null, tmf.getTrustManagers(), null);
                sslSocketFactory = context.getSocketFactory();
            } catch (CertificateException e) {
                LOG.logException('e', "Failed validating certificate", e);
                throw new RuntimeException("e");
            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                LOG.log('e', "could not generate ssl context for certificate %s due to exception", certificateAsset, e);
                throw new RuntimeException("e");
            } catch (FileNotFoundException e) {
                LOG.log('e', "Can't locate certificate %s", certificateAsset);
                throw new RuntimeException("e");
            } catch (IOException e) {
                LOG.logException('e', "Exception when trying to create ssl context", e);
                throw new RuntimeException("e");
            }
        }
        // Plain HTTP connections are left unchanged, though the factory is still built first.
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = ((HttpsURLConnection) connection);
            httpsConnection.setSSLSocketFactory(sslSocketFactory);
            // Any host whose name contains localhost gets a SpecificHostVerifier built with that
            // host in place of the default verifier.
            if (connection.getURL().getHost().contains("localhost")) {
                // accept the local host name
                httpsConnection.setHostnameVerifier(new SpecificHostVerifier(connection.getURL().getHost()));
            }
        }
    }

}
