package com.soltefen.mobile.monitor.anr;

/**
 * Reports a frozen main thread; its stack trace is the main thread's at the time of detection.
 */
public class AnrException extends Exception {
    public AnrException(StackTraceElement[] mainThreadStack) {
        super("Application Not Responding");
        setStackTrace(mainThreadStack);
    }
}
