/*
 * Keeps a small per-type history of timestamped payloads, for rawCapture and crashReport only, and
 * looks up the latest one at or before a given time. Adds and lookups share one lock, and for any
 * other type addPayload does nothing and findClosestPayload returns null.
 */
package com.soltefen.mobile.events2;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.util.CircularList;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class PayloadCache {

    public final Object lock = new Object();

    public final Map<EventType, List<CachedPayload>> entriesByType;
    public PayloadCache(){
       entriesByType = new EnumMap<>(EventType.class);
        List<EventType> reqEventTypes = Arrays.asList(EventType.rawCapture, EventType.crashReport);
        for(EventType t : reqEventTypes){
            entriesByType.put(t, new CircularList<CachedPayload>(10, CachedPayload.class));
        }
    }

    public Map<String, Object> findClosestPayload(final EventType type, final long time){
        List<CachedPayload> cache = entriesByType.get(type);
        if(cache == null || cache.isEmpty()){
            return null;
        }

        // Starting minDiff at time means only entries with a positive timestamp can qualify.
        // Example: time 5000 with entries at 4200 and 4800 gives diffs 800 and 200, so the 4800
        // payload wins; an entry at 5200 gives a negative diff and is skipped. Ties keep the first
        // entry found.
        long minDiff = time;
        Map<String, Object> relatedPayload = null;

        synchronized (lock) {
            for(CachedPayload payload : cache){
                if(payload == null){
                    continue;
                }
                long diff = time - payload.timestamp;
                if(diff >= 0 && diff < minDiff){
                    minDiff = diff;
                    relatedPayload = payload.payload;
                }
            }
        }

        return relatedPayload;
    }

    public void addPayload(final EventType type, final Map<String, Object> payload, final long timeStamp){
        List<CachedPayload> cache = entriesByType.get(type);
        if(cache != null) {
            CachedPayload cachedPayload = new CachedPayload(timeStamp, payload);
            synchronized (lock) {
                cache.add(cachedPayload);
            }
        }
    }

    public static class CachedPayload {
        public final long timestamp;
        public final Map<String, Object> payload;
        public CachedPayload(long timestamp, Map<String, Object> payload){
            this.timestamp = timestamp;
            this.payload = payload;
        }
    }

}
