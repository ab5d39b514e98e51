package com.soltefen.mobile.transport.http;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.service.communication.HttpConnectionCustomizer;
import com.soltefen.mobile.config.ConfigNode;

import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Instances of this class will set a {@link javax.net.ssl.HostnameVerifier} on {@link HttpsURLConnection} instances.
 * The instances of this class use the {@link HttpsURLConnection#getDefaultHostnameVerifier()}
 * and flag the session config in case it rejects a host.
 */
public class HostnameVerifierConfigurer implements HttpConnectionCustomizer {
    public static final Logger LOG = LoggerFactory.getLogger(HostnameVerifierConfigurer.class);
    public final ConfigNode sessionConfig;

    public HostnameVerifierConfigurer(ConfigNode sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    // Apply host verifier for ssl communication
    @Override
    public void customize(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            // A new verifier per connection, all writing to the same session config.
            HostnameVerifier verifier = new DefaultFallbackHostnameVerifier(sessionConfig);
            ((HttpsURLConnection) connection).setHostnameVerifier(verifier);
        }
    }

    /**
     * Uses the default verifier; once it rejects a host, the session config is flagged.
     */
    public static class DefaultFallbackHostnameVerifier implements HostnameVerifier {
        public final ConfigNode sessionConfig;

        public DefaultFallbackHostnameVerifier(ConfigNode sessionConfig) {
            this.sessionConfig = sessionConfig;
        }

        @Override
        public boolean verify(String host, SSLSession sSLSession) {
            // The platform verifier alone decides; this class never accepts a host that verifier
            // rejects.
            boolean verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sSLSession);
            if (!verified) {
                LOG.log('w', "Failed verifying host %s using DefaultHostnameVerifier", host);
                // Only ever set to false, never back to true, so one rejected host keeps the flag
                // false.
                sessionConfig.setValue("httpsHostVerified", Boolean.FALSE);
            }
            return verified;
        }
    }

}
