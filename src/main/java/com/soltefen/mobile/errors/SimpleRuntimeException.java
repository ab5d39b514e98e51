/*
 * Unchecked exception carrying only a message, with no cause or fields.
 */
package com.soltefen.mobile.errors;

public class SimpleRuntimeException extends RuntimeException {

    public SimpleRuntimeException(String message) {
        super(message);
    }
}
