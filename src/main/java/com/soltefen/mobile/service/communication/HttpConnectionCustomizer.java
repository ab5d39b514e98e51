package com.soltefen.mobile.service.communication;

import java.net.HttpURLConnection;

/**
 * Sets up a connection (TLS pinning, host name checks) before its request is sent.
 */
public interface HttpConnectionCustomizer {

    void customize(HttpURLConnection connection);
}
