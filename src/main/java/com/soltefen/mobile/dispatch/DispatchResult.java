/*
 * Outcome of one dispatch: a success flag, with optional event count, payload size, duration,
 * error message and retry hint.
 */
package com.soltefen.mobile.dispatch;

public class DispatchResult {
    /**
     * Shared failed result with no events, a count of zero and no message.
     */
    public static final DispatchResult EMPTY = new DispatchResult(false);
    public final boolean success;
    public int eventCount = 0;
    public int eventSize;
    public int durationMs;
    public String errorMessage;
    /**
     * Stays false unless a caller sets it after construction; no constructor takes it.
     */
    public boolean retryable = false;

    public DispatchResult(boolean success, int eventCount) {
        this.success = success;
        this.eventCount = eventCount;
    }

    public DispatchResult(boolean success, int eventCount, int eventSize, int durationMs) {
        this.success = success;
        this.eventCount = eventCount;
        this.eventSize = eventSize;
        this.durationMs = durationMs;
    }

    public DispatchResult(boolean success) {
        this.success = success;
    }

    public DispatchResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }
}
