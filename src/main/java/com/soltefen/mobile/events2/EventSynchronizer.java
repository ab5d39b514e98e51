/*
 * Holds native and hybrid events in two deques and, on each drain, turns them into one list sorted
 * by timestamp. With no hybrid events, native events are filtered by session, SetText events are
 * moved just ahead of a recent tap, scroll or Back, and a drain that yields nothing increments
 * cycleCount. Otherwise native events are drained except those skipped by the flag rule, and
 * hybrid events of matching kinds are paired with the nearest remaining native event of the same
 * action, taking over its time, pointers, source and payload. load applies configuration and
 * resets cycleCount, while hardReset drains and then discards whatever is left.
 */
package com.soltefen.mobile.events2;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.device.DeviceId;
import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events.touch.PointerArray;
import com.soltefen.mobile.events3.EventMarker;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.GestureEvent;
import com.soltefen.mobile.payload.model.JsonSerializable;
import com.soltefen.mobile.webview.event.DomEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class used to synchronize events on their way to the storage queue.
 * It currently handles hybrid events, which are matched with the native events
 * captured for the same gesture.
 */
public class EventSynchronizer implements EventSource, ConfigListener, EventMarker {

    public static final Logger LOG = LoggerFactory.getLogger(EventSynchronizer.class);

    public static int maxCyclesBeforeShutdown = 5;
    public static int defaultSessionInactivityMins = 20;

    public static final Collection<EventType> syncedEventTypes = new HashSet<>(Arrays.asList(
            EventType.clickMap, EventType.userEvent, EventType.domEvent, EventType.crashReport, EventType.deviceStats));

    public static final Set<EventAction> backgroundAndTiltTypes = new HashSet<>(Arrays.asList(EventAction.Background, EventAction.Tilt));

    /**
     * Orders ascending by timestamp; Long.compare avoids the overflow that subtracting longs and
     * casting to int could give.
     */
    public final static Comparator<EventInfo> timeComparator = new Comparator<EventInfo>() {
        @Override
        public int compare(EventInfo lhs, EventInfo rhs) {
            return Long.compare(lhs.timestamp, rhs.timestamp);
        }
    };

    /**
     * Scratch list reused for each hybrid event during drainEvents; it is cleared after the
     * closest candidate is picked, so it starts empty for the next one.
     */
    public final List<EventInfo> hybridCandidates = new ArrayList<>();

    /**
     * Counts native-only drains that produced nothing; load and resetCycleState set it back to 0.
     */
    public final AtomicInteger cycleCount = new AtomicInteger(0);

    public final DeviceId sessionManager;
    /**
     * Sessions which have user events associated with them. Their events are kept
     * even when they are not the active session.
     */
    public final Set<String> sessionsWithUserEvents;
    public boolean sessionActivationEnabled = true;

    public long lastResetTime = System.currentTimeMillis();

    /**
     * Set by load, which replaces non-positive values with the default, so it stays positive.
     */
    public int sessionInactivityMins = defaultSessionInactivityMins;

    public final BlockingDeque<EventInfo> nativeEvents = new LinkedBlockingDeque<>();
    public final BlockingDeque<EventInfo> hybridEvents = new LinkedBlockingDeque<>();

    /**
     * Estimates a byte total as a fixed 1400 per event plus the snapshot length when there is one.
     * Example: two events, one with a 600-byte snapshot, give 1400 + 2000 = 3400.
     */
    public int sumEventSizes(BlockingDeque<EventInfo> events){
        int sum = 0;
        for(EventInfo eventInfo : events){
            int eventSize = 1400;
            if(eventInfo.snapshot != null){
                eventSize += eventInfo.snapshot.length;
            }
            sum += eventSize;
        }

        return sum;
    }

    /**
     * Drains first so that syncable events reach the caller; whatever drainEvents leaves behind,
     * such as active-session native events without user events or flagged native events that no
     * hybrid event matched, is then cleared.
     */
    public void hardReset(final List<EventInfo> drainedEvents){
        drainEvents(drainedEvents);

        if (!isEmpty()) {
            LOG.log('w', "synchronizer contains %d unsynced events which will be cleared due to hard reset request", nativeEvents.size() + hybridEvents.size());
            nativeEvents.clear();
            hybridEvents.clear();
        }
    }
    /**
     * Fill the input list with all the events that were synced by this component.
     * @param drainedEvents the list to fill.
     */
    public void drainEvents(final List<EventInfo> drainedEvents) {

        if (isEmpty()) {
            return;
        }

        // Events are appended to drainedEvents, which may already hold entries; these are sorted
        // together with the new ones.
        String activeSession = sessionManager.getUuid();
        boolean nativeOnly = hybridEvents.isEmpty() && !nativeEvents.isEmpty();
        if (nativeOnly) { // no hybrid events to sync with, drain the native events
            int initialSize = nativeEvents.size();
            int drained;
            if (sessionActivationEnabled) {
                // Events of sessions with user events are drained, events of other inactive
                // sessions are discarded, and events of the active session without user events
                // stay queued for a later drain.
                for (Iterator<EventInfo> it = nativeEvents.iterator(); it.hasNext(); ) {
                    EventInfo e = it.next();
                    String sessionId = e.sessionId;
                    if (sessionsWithUserEvents.contains(sessionId)) {
                        drainedEvents.add(e);
                        it.remove();
                    } else if (!activeSession.equals(sessionId)) {
                        it.remove();
                        LOG.log('w', "Discarding event %s as it's not the active session and this session has not user events associated with it", e);
                    }
                }
                drained = drainedEvents.size();
            } else {
                // Without session activation every native event is drained regardless of session.
                drained = nativeEvents.drainTo(drainedEvents);
            }
            // Sorting first means the backward walk below meets earlier events in falling time
            // order.
            Collections.sort(drainedEvents, timeComparator);
            // scan for set text events, and fix time if required
            Collection<EventInfo> setTextEvents = null;
            EventInfo e;
            for (ListIterator<EventInfo> it = drainedEvents.listIterator(); it.hasNext(); ) {
                e = it.next();
                // Every SetText event is set aside and re-added after the scan; one with no
                // earlier event in the list keeps its time.
                if (EventAction.SetText == e.action) {
                    // remove and put in new collection to add later
                    if (it.hasPrevious()) {
                        if (null == setTextEvents) {
                            setTextEvents = new HashSet<>();
                        }
                        it.remove();
                        setTextEvents.add(e);
                        // track back to a previous event and see if we can move set text just after it
                        for (; it.hasPrevious(); ) {
                            // The nearest earlier tap, scroll or Back event at most 500 ms before
                            // the SetText sets its time to 10 ms before that event, so the re-sort
                            // puts the SetText just ahead of it. Example: tap at 1000 and SetText
                            // at 1300 gives 990. With the SetText at 1600, no earlier event can
                            // qualify, because earlier times are smaller, and the time is kept.
                            // The outer iterator then resumes from where this walk stopped, so
                            // some events are scanned again, but moved SetText events are already
                            // out of the list.
                            EventInfo prevInfo = it.previous();
                            long prevTime = prevInfo.timestamp;
                            EventAction prevAction = prevInfo.action;
                            boolean canShift = EventAction.isTapOrScroll(prevAction) || EventAction.Back == prevAction;
                            if (canShift && e.timestamp <= prevTime + 500/* millis */) {
                                e.timestamp = prevInfo.timestamp - 10;
                                break;
                            }
                        }
                    }
                }
            }
            // re-add and re-sort if needed
            if (null != setTextEvents && !setTextEvents.isEmpty()) {
                // The set-aside events were kept in a HashSet, which loses their order; the second
                // sort restores time order using the shifted times.
                drainedEvents.addAll(setTextEvents);
                Collections.sort(drainedEvents, timeComparator);
            }
            if (drainedEvents.size() < drained) {
                LOG.log('w', "Could drain only %d events out of %d from native collection array", drained, initialSize);
            }
            // Only a native-only drain that moved nothing advances cycleCount.
            if (0 == drained) {
                cycleCount.incrementAndGet();
                LOG.log('d', "numCycles: %s, numCyclesBeforeShutDown: %s", cycleCount, maxCyclesBeforeShutdown);
            }
            return;
        }
        for (EventInfo e : nativeEvents) {
            // flagged events of a tap or scroll action are skipped, unless they are zoom or scroll events
            boolean discardedBecauseLive = (e.flags & 6) == 6;
            discardedBecauseLive = discardedBecauseLive && EventAction.isTapOrScroll(e.action);
            discardedBecauseLive = discardedBecauseLive && !(EventAction.ZoomIn == e.action || EventAction.ZoomOut == e.action || EventAction.Scroll == e.action);
            if (!discardedBecauseLive) {
                drainedEvents.add(e);
            }
        }
        // Only drained events are removed, so the skipped ones stay in nativeEvents and are the
        // only native events left for hybrid matching below.
        if (drainedEvents.size() > 0) {
            nativeEvents.removeAll(drainedEvents);
        }

        for (EventInfo eventInfo : hybridEvents) {
            // the cases are EventAction ordinals
            switch (eventInfo.action.ordinal()) {
                // Ordinals 2, 4, 5, 6 and 7 must be matched to a native event before being
                // drained, ordinals 1, 3 and 12 are drained as they are, and any other action is
                // dropped by the clear at the end.
                case 2:
                case 4:
                case 5:
                case 6:
                case 7: {
                    EventAction lookupAction = eventInfo.action;
                    // Matching is skipped without a start time.
                    if (eventInfo.timestamp < 0) {
                        // no matching available, log
                        LOG.log('w', "No start time for hybrid event %s, can't look for matching native event", eventInfo);
                        // The event is not drained, and the clear of hybridEvents below drops it.
                        continue;
                    }
                    final long lookupTime = eventInfo.timestamp;
                    for (EventInfo nativeEvent : nativeEvents) {
                        // A hybrid Tap also accepts a native LongPress, and after the match it
                        // takes over the LongPress action.
                        if (lookupAction == nativeEvent.action || (lookupAction == EventAction.Tap && nativeEvent.action == EventAction.LongPress)) {
                            if (nativeEvent.timestamp < 0) {
                                // no time for synced event, can't match, log
                                LOG.log('w', "No start time for native event %s, can't be used for matching to hybrid event", nativeEvent);
                            } else {
                                hybridCandidates.add(nativeEvent);
                            }
                        }
                    }
                    EventInfo matchingNativeEvent = null;
                    // pick the native event closest in time
                    if (!hybridCandidates.isEmpty()) {
                        matchingNativeEvent = hybridCandidates.get(0);
                        for (int i = 1, s = hybridCandidates.size(); i < s; ++i) {
                            EventInfo candidate = hybridCandidates.get(i);
                            // The strict comparison keeps the earlier-listed candidate on ties.
                            // Example: lookup time 1000 with candidates at 950 and 1040 gives
                            // distances 50 and 40, so 1040 wins.
                            if (Math.abs(lookupTime - candidate.timestamp) < Math.abs(lookupTime - matchingNativeEvent.timestamp)) {
                                matchingNativeEvent = candidate;
                            }
                        }
                        hybridCandidates.clear();
                    }

                    if (null != matchingNativeEvent) {
                        // Removing the matched native event stops a later hybrid event from
                        // pairing with it.
                        nativeEvents.remove(matchingNativeEvent);
                        DomEvent ev = eventInfo.domEvent;
                        boolean webEvent = ev != null && ev.trusted;
                        // this is a match
                        eventInfo.timestamp = matchingNativeEvent.timestamp;
                        eventInfo.action = matchingNativeEvent.action;
                        // startPointers of the matched native event must be a non-null
                        // PointerArray, since it is cast and then dereferenced.
                        PointerArray pointerArray = (PointerArray) matchingNativeEvent.startPointers;
                        eventInfo.pointerData = pointerArray.getPointerData();
                        eventInfo.startPointers = pointerArray;
                        eventInfo.source = matchingNativeEvent.source;
                        JsonSerializable synchedJsonData = eventInfo.jsonData;
                        if (synchedJsonData instanceof GestureEvent) {
                            GestureEvent ge = (GestureEvent) synchedJsonData;
                            // The gesture JSON is rebuilt so its action and touch start and end
                            // match the values just copied from the native event.
                            GestureEvent.Builder b = new GestureEvent.Builder(ge.json);
                            b.setAction(eventInfo.action);
                            b.touchStart(eventInfo);
                            b.touchEnd(eventInfo);
                            final GestureEvent newge = b.build();
                            eventInfo.jsonData = newge;
                        }
                        // Encryption is only ever switched on here, never off.
                        if (matchingNativeEvent.encrypted) {
                            eventInfo.encrypted = true;
                        }
                        // events not flagged by their dom event take over the payload of the native event
                        if (!webEvent && null != matchingNativeEvent.snapshot) {
                            eventInfo.snapshot = matchingNativeEvent.snapshot;
                            eventInfo.payloadAttached = true;
                        }
                    } else {
                        // no matching available, log
                        LOG.log('w', "Could not sync hybrid event %s with any currently available native event", eventInfo);
                        // An unmatched hybrid event is not drained and is dropped by the clear
                        // below.
                        continue;
                    }
                    //        fall-thru
                }
                // Matched events fall through to here and are drained together with the
                // pass-through actions.
                case 1:
                case 3:
                case 12: {
                    drainedEvents.add(eventInfo);
                    break;
                }
                default:
                    break;
            }
        }
        // Every hybrid event is cleared, matched or not, so unmatched ones are not retried on a
        // later drain.
        hybridEvents.clear();
        Collections.sort(drainedEvents, timeComparator);
    }

    @Override
    public void load(final ConfigNode config) {
        // A missing value takes defaultSessionInactivityMins, and a non-positive one is replaced
        // by it; for example, 0 becomes 20 with the initial default.
        int sessionInactivityTimeInMins = config.getValue("sessionInactivityTimeInMins", defaultSessionInactivityMins);
        if(sessionInactivityTimeInMins <= 0){
            int defaultValue = defaultSessionInactivityMins;
            LOG.log('d', "invalid value %d returning default value %d", sessionInactivityTimeInMins, defaultValue);
            sessionInactivityTimeInMins = defaultValue;
        }
        sessionInactivityMins = sessionInactivityTimeInMins;
        sessionActivationEnabled = config.getValue("sessionActivationEnabled", Boolean.TRUE);
        // New configuration restarts the empty-cycle count.
        cycleCount.set(0);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    public EventSynchronizer(final DeviceId sessionManager) {
        this.sessionManager = sessionManager;
        resetCycleState();
        sessionsWithUserEvents = new HashSet<>();
    }

    public final boolean isEmpty() {
        return nativeEvents.isEmpty() && hybridEvents.isEmpty();
    }

    public final void resetCycleState() {
        lastResetTime = System.currentTimeMillis();
        cycleCount.set(0);
    }
}
