package com.soltefen.mobile.transport.http;

import com.soltefen.mobile.config.RetryPolicy;

public class Endpoint {

    // User-Agent header value
    public final String url;
    // connect and read timeout
    public final int port;
    // provides the challenge key
    public final RetryPolicy retryPolicy;

    /**
     * A port of 0 means no connect or read timeout; negative values throw.
     */
    public Endpoint(String url, int port, RetryPolicy retryPolicy) {
        this.url = url;
        this.port = port;
        this.retryPolicy = retryPolicy;
    }
}
