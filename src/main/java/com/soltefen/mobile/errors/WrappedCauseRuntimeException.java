/*
 * Unchecked exception built from a message, or from a throwable's message alone; the throwable
 * isn't attached as cause.
 */
package com.soltefen.mobile.errors;

public class WrappedCauseRuntimeException extends RuntimeException {

    public WrappedCauseRuntimeException(Throwable cause) {
        super(cause.getMessage());
    }

    public WrappedCauseRuntimeException(String message) {
        super(message);
    }
}
