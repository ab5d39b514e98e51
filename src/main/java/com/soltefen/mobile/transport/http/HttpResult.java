/*
 * Carries an HTTP status code and body text as returned by HttpClient, where -1 means no status
 * was received.
 */
package com.soltefen.mobile.transport.http;

import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_OK;

public class HttpResult implements HttpExchange.Response {

    public int statusCode;
    public String body;

    public HttpResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }


    /**
     * Codes such as 404 or -1 are not acceptable; 200 and every code of 500 or more are.
     */
    public boolean isAcceptable() {
        // 200 - success
        // 5XX - server side failures we should retry.
        return HTTP_OK == statusCode || (HTTP_INTERNAL_ERROR <= statusCode);
    }
}
