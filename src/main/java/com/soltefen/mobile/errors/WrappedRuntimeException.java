/*
 * Unchecked exception built from a message, or from a throwable's message alone; the throwable
 * isn't attached as cause.
 */
package com.soltefen.mobile.errors;

public class WrappedRuntimeException extends RuntimeException {

    public WrappedRuntimeException(Throwable cause) {
        super(cause.getMessage());
    }

    public WrappedRuntimeException(String message) {
        super(message);
    }
}
