/*
 * Turns a throwable into an EventPayload named after the event type, carrying the time since this
 * reporter was created, the exception, the failing thread, the fatal flag and optionally every
 * other live thread's stack trace, then hands it to eventDispatcher.onEvent. Any Exception while
 * building or dispatching is logged and swallowed, so the caller carries on.
 */
package com.soltefen.mobile.events3;

import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Map;

/**
 * Builds crash events and dispatches them to the event listener.
 */
public class CrashReporter {

    public static final Logger LOG = LoggerFactory.getLogger(CrashReporter.class);
    public static final Thread unknownThread = new Thread("Unknown thread");

    /**
     * crashDuration is measured from here: a reporter created at 1 000 ms and called at 6 500 ms
     * reports 5 500.
     */
    public final long creationTime = System.currentTimeMillis();
    public final EventListener eventDispatcher;

    public CrashReporter(EventListener eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Reports an exception as an event of the given type
     */
    public void reportException(EventListener.EventType type, Thread failedTread, Throwable ex, boolean threads, boolean fatal) {
        if (ex == null) {
            LOG.log('e', "Send null throwable");
            return;
        }
        try {
            LOG.logException('e', "Exception", ex);
            long crashTimestamp = System.currentTimeMillis();
            EventPayload eventPayload = new EventPayload(String.valueOf(type));
            long elapsed = crashTimestamp - this.creationTime;
            eventPayload.attributes.put("crashDuration", elapsed);
            eventPayload.attributes.put("exception", ex);
            if (failedTread == null) {
                // A null thread is reported as the shared unknownThread instance.
                failedTread = unknownThread;
            }
            eventPayload.attributes.put("currentThread", failedTread);
            eventPayload.attributes.put("isFatalException", fatal);
            if (threads) {
                // collect all running threads stack traces
                Map<Thread, StackTraceElement[]> exploredThreads = Thread.getAllStackTraces();
                // the failed thread is reported separately
                exploredThreads.remove(failedTread);
                // getAllStackTraces builds a new map on each call, so removing the failed thread
                // from it only trims this report.
                eventPayload.attributes.put("runningThreads", exploredThreads);
            }
            eventDispatcher.onEvent(type, eventPayload);
        } catch (Exception e) {
            LOG.logException('e', "Exception while processing uncaught excretion", e);
        }
    }
}
