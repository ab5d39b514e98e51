/*
 * Unchecked exception for validation failures that carries only a message.
 */
package com.soltefen.mobile.errors;

public class ValidationRuntimeException extends RuntimeException {

    public ValidationRuntimeException(String message) {
        super(message);
    }
}
