/*
 * Checked exception carrying only a message, with no cause or extra state.
 */
package com.soltefen.mobile.errors;

public class ReportableException extends Exception {
    public ReportableException(String message) {
        super(message);
    }
}
