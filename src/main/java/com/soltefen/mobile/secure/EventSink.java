package com.soltefen.mobile.secure;

/**
 * Receiver of the event records restored from storage.
 */
public interface EventSink<DBRECORD> {
}
