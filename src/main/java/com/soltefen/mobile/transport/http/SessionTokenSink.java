/*
 * Receives cookie tokens parsed from HTTP responses by HttpClient.
 */
package com.soltefen.mobile.transport.http;

import java.util.Map;

public interface SessionTokenSink {
    void setSessionTokens(Map<String, String> cookies);
}
