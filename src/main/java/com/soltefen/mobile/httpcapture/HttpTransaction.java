/*
 * Holds one captured HTTP exchange: the URL, method, response code, request and response bodies,
 * duration, start time and a library code.
 */
package com.soltefen.mobile.httpcapture;

/**
 * Encapsulates HTTP Transaction information.
 * This class is immutable.
 */
public class HttpTransaction {

    public final String url;
    public final String method;
    public final int responseCode;
    public final HttpBody request;
    public final HttpBody response;
    public final long duration;
    public final long startTime;
    public final int library;

    public HttpTransaction(String url, String method, int responseCode,
                           HttpBody request, HttpBody response, long duration, long startTime, int library) {
        this.url = url;
        this.method = method;
        this.responseCode = responseCode;
        this.request = request;
        this.response = response;
        this.duration = duration;
        this.startTime = startTime;
        // Only library codes 1 and 2 are accepted. Any other value throws
        // IllegalArgumentException, so no instance is returned.
        if (library != 1 && library != 2) {
            throw new IllegalArgumentException("Supporting only javanet and okhttp");
        }
        this.library = library;
    }

    @Override
    public String toString() {
        // The text leaves out responseCode and library.
        return String.format("[url=%s; method=%s; request=%s; response=%s; duration=%d; startTime=%d]",
                url, method, request, response, duration, startTime);
    }
}
