package com.soltefen.mobile.exceptions;

/**
 * A checked failure of the SDK that the app is to handle.
 */
public class AgentException extends Exception {
    public AgentException(String message) {
        super(message);
    }

    public AgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
