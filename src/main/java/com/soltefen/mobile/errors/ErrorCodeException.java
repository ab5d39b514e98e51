/*
 * Agent error that pairs a detailed message with an integer code, kept in a public final field for
 * callers.
 */
package com.soltefen.mobile.errors;

import com.soltefen.mobile.exceptions.AgentException;

public class ErrorCodeException extends AgentException {
    public final int errorCode;

    public ErrorCodeException(String detailedMessage , int errorCode) {
        super(detailedMessage);
        this.errorCode = errorCode;
    }
}
