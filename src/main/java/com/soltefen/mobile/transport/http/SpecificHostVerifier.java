package com.soltefen.mobile.transport.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts exactly one host name, whatever the certificate names.
 */
public class SpecificHostVerifier implements HostnameVerifier {

    public final String host;

    public SpecificHostVerifier(String host) {
        this.host = host;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return host.equals(hostname);
    }
}
