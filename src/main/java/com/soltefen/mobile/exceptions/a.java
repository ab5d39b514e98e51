package com.soltefen.mobile.exceptions;

/**
 * The SDK failure the app catches around start and WebView registration.
 */
public class a extends AgentException {
    public a(String message) {
        super(message);
    }

    public a(String message, Throwable cause) {
        super(message, cause);
    }
}
