package com.soltefen.mobile;

/**
 * Receives errors the SDK cannot handle where they happen, such as running out of memory.
 */
public interface ErrorReporter {

    void report(Throwable error);
}
