package com.soltefen.mobile;

/**
 * Receives the SDK's internal errors that its callers cannot handle themselves.
 */
public interface ErrorReporter {
    void report(Throwable error);
}
