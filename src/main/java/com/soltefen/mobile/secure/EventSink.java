package com.soltefen.mobile.secure;

/**
 * Receiver of the event records restored from storage.
 */
public interface EventSink<DBRECORD> {

    boolean offerAll(Iterable<DBRECORD> events);

    /**
     * @return Whether more stored sessions may be restored now.
     */
    boolean continueCrawling();
}
