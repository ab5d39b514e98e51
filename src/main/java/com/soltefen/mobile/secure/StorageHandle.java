package com.soltefen.mobile.secure;

import com.soltefen.mobile.events2.EventRecord;

import java.util.Collection;

/**
 * Handle to the persistent event storage.
 */
public interface StorageHandle {

    int saveEvents(Collection<EventRecord> records, Collection<Integer> savedEventCounters);

    Collection<EventRecord> getBySession(String session, int limit);

    boolean deleteEvents(Iterable<EventRecord> events);
}
