package com.soltefen.mobile.transport.http;

/**
 * An enclosing interface to fit all supported HTTP protocols
 * into a unified interface
 */
public interface HttpExchange {

    /**
     * HTTP request metadata
     */
    public static interface Request {

    }
    /**
     * HTTP response class to represent status codes responses
     */
    public static interface Response {

    }
}
