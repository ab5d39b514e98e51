package com.soltefen.mobile.exceptions;

/**
 * The SDK failure the app catches around start and WebView registration.
 */
public class SdkException extends AgentException {
    public SdkException(String message) {
        super(message);
    }

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
