/*
 * Keeps recent log messages in a bounded ring buffer and, for level 's', turns them into
 * "logEvent" payloads that carry the buffered history. store filters by the level set and excluded
 * ids, formats and truncates the message, then buffers it; 's' events go to the reporter once
 * reporting is active and otherwise wait in pendingEvents. onConfigUpdate fetches the reporter and
 * the feature set, and load then applies the "remoteLog" settings through configure, either
 * flushing waiting events or disabling everything. maxMessageSize, buffer and enabledLevels are
 * shared between store and configure.
 */
package com.soltefen.mobile.logsink;

import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSet;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.events3.FeatureToggle;
import com.soltefen.mobile.events3.LifecycleListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.CircularList;
import com.soltefen.mobile.viewstack.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CachingLogger implements Logger, ConfigListener, LifecycleListener {

    public final boolean debugOnly;
    public final Locale locale;
    /**
     * Both the number of characters kept per message and the capacity of buffer; configure keeps
     * the two equal.
     */
    public int maxMessageSize;
    public boolean enabled;
    public CircularList<LogEntry> buffer;
    /**
     * Levels that store accepts; rebuilt by configure, and after any successful configure it holds
     * 'e' and 's'.
     */
    public final Set<Character> enabledLevels;
    /**
     * Hash codes of message templates that store skips and that load leaves queued instead of
     * dispatching.
     */
    public Set<Integer> excludedIds;
    /**
     * A concurrent queue, so load can remove events from it while iterating over it.
     */
    public final Collection<EventPayload> pendingEvents;

    public EventListener reporter;
    public FeatureSet remoteConfig;
    /**
     * While false, dispatch queues events instead of sending them; in this class only load sets it
     * to true.
     */
    public boolean reportingActive;

    /**
     * One buffered message; its timestamp is the creation time in milliseconds.
     */
    public static class LogEntry {
        public int id;
        public String message;
        public String errorMessage;
        public long timestamp;

        public LogEntry(int id, String message, String errorMessage) {
            this.id = id;
            this.message = message;
            this.errorMessage = errorMessage;
            timestamp = System.currentTimeMillis();
        }
    }

    /**
     * The closing configure(20, 'd') resizes the 200-slot buffer to 20, so a new logger keeps at
     * most 20 entries and accepts d, i, w, e and s until load changes it.
     */
    public CachingLogger(Locale locale, boolean debugOnly) {
        this.debugOnly = debugOnly;
        this.locale = locale;
        maxMessageSize = 200;
        enabled = true;
        buffer = new CircularList<>(maxMessageSize, LogEntry.class);

        enabledLevels = new HashSet<>();
        excludedIds = new HashSet<>();
        pendingEvents = new ConcurrentLinkedQueue<>();
        reportingActive = false;

        configure(20, 'd');
    }

    @Override
    public void onConfigUpdate(ServiceLocator locator) {
        // Both services are needed later: load reads remoteConfig and dispatch sends through
        // reporter, so this must run before load.
        remoteConfig = locator.getService(12);
        reporter = locator.getService(4);
    }

    @Override
    public void load(ConfigNode config) {
        ConfigNode remoteLog = config.getNode("remoteLog");
        // configure below sets maxMessageSize to prevMsgMax, so prevMsgMax is the truncation
        // length and the buffer's capacity.
        excludedIds = new HashSet<>(remoteLog.getCollection("exclude", Collections.emptyList()));

        int prevMsgMax = remoteLog.getValue("prevMsgMax", 20);
        String levelStr = String.valueOf(remoteLog.getValue("logLevel", 'd'));
        // A logLevel that is not exactly one character falls back to 'd'.
        char level = !TextUtils.isEmpty(levelStr) && levelStr.length() == 1 ? levelStr.charAt(0): 'd';
        // If configure rejects the level it has still cleared enabledLevels, so store accepts
        // nothing until a later configure succeeds; a non-zero status also skips everything below.
        if (configure(prevMsgMax, level) && config.getStatus() == 0) {
            enabled = remoteLog.getValue("enabled", true);
            // Reporting needs both the remote enabled flag and the batchReporting toggle;
            // otherwise all queued, buffered, excluded and level state is dropped and store
            // returns at once while enabled is false.
            if (enabled && remoteConfig.isEnabled(FeatureToggle.batchReporting)) {
                reportingActive = true;
                // dispatch any stored events.
                for (EventPayload event : pendingEvents) {
                    // Events whose id is excluded remain in pendingEvents.
                    if (!excludedIds.contains(event.attributes.get("id"))) {
                        dispatch(event);
                        pendingEvents.remove(event);
                    }
                }
            } else {
                enabled = false;
                pendingEvents.clear();
                buffer.clear();
                excludedIds.clear();
                enabledLevels.clear();
            }
        }
    }

    public boolean isSupported() {
        return false;
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    public String toText(byte[] payload) {
        return null;
    }

    public void registerClass(Class<?> klass) {

    }

    public void visit(View object) {

    }

    @Override
    public void store(char level, String msg, Throwable throwable, Object... args) {
        if (!enabled) {
            return;
        }

        EventPayload event = null;
        LogEntry entry = null;
        int id;
        String exmsg;
        try {
            // Also rejects null or empty messages, so msg is non-null from here on.
            if (!shouldStore(level, msg)) {
                return;
            }
            exmsg = (throwable != null) ? throwable.getMessage() : null;
            // The id hashes the unformatted template, so every message from one format string
            // shares an id, the same value shouldStore checks against excludedIds.
            id = msg.hashCode();
            if (args != null && args.length > 0) {
                msg = String.format(locale, msg, args);
            }

            // Example: with maxMessageSize 20, a 35-character message keeps only its first 20
            // characters.
            if (msg.length() > maxMessageSize) {
                msg = msg.substring(0, maxMessageSize);
            }

            entry = new LogEntry(id, msg, exmsg);
            // The history is collected before the finally block adds this entry, so it holds only
            // earlier messages.
            if ('s' == level) {
                // only capture a sequence of log entries when sending.
                Collection<Map<String, Object>> prev = collectPrevious();
                event = buildEvent(id, msg, exmsg, prev);

                if (reportingActive) {
                    dispatch(event);
                } else {
                    pendingEvents.add(event);
                }
            }
        } catch (Exception ignored) {
            // errors while storing the message are suppressed.
            String.format(locale, "Unexpected error when try to store message. level=%c, msg=%s, throwable=%s", level, msg, throwable);
        } finally {
            // The entry is buffered even when building or dispatching the event threw, but not
            // when shouldStore rejected the message or formatting failed.
            if (entry != null) {
                try {
                    buffer.add(entry);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Re-checks reportingActive, so a call made before load enabled reporting adds the event to
     * the queue instead of sending it.
     */
    public final void dispatch(EventPayload event) {
        if (reportingActive)
            reporter.onEvent(EventListener.EventType.Debug, event);
        else
            pendingEvents.add(event);
    }

    /**
     * Null slots are skipped; each entry becomes a map of id, message and timestamp, with
     * errorMessage only when it is non-empty.
     */
    public Collection<Map<String, Object>> collectPrevious() {
        Collection<Map<String, Object>> prevEvents = new ArrayList<>();
        ListIterator<LogEntry> iterator = buffer.listIterator();
        while (iterator.hasNext()) {
            LogEntry entry = iterator.next();
            if (entry == null) {
                continue;
            }
            Map<String, Object> data = new HashMap<>(4);
            data.put("id", entry.id);
            data.put("message", entry.message);
            if (!TextUtils.isEmpty(entry.errorMessage)) {
                data.put("errorMessage", entry.errorMessage);
            }
            data.put("timestamp", entry.timestamp);
            prevEvents.add(data);
        }
        return  prevEvents;
    }

    /**
     * Unlike collectPrevious, errorMessage is put even when null, and timestamp is the time of
     * building rather than of the entry.
     */
    public final EventPayload buildEvent(int id, String msg, String exmsg, Collection<Map<String, Object>> previous) {
        HashMap<String, Object> attrs = new HashMap<>(5);
        attrs.put("id", id);
        attrs.put("message", msg);
        attrs.put("errorMessage", exmsg);
        attrs.put("timestamp", System.currentTimeMillis());
        attrs.put("prev", previous);

        return new EventPayload("logEvent", attrs);
    }

    public final boolean shouldStore(char level, String msg) {
        return enabledLevels.contains(level) && !TextUtils.isEmpty(msg) && !excludedIds.contains(msg.hashCode());
    }

    /**
     * Runs under the instance lock so one resize and level rebuild finishes before another begins.
     */
    public final boolean configure(int prevMsgMax, char level) {
        synchronized(this) {
            enabledLevels.clear();
            // Resizing copies the old entries into a new buffer of the new capacity; which entries
            // survive a smaller capacity depends on CircularList.
            if (maxMessageSize != prevMsgMax) {
                maxMessageSize = prevMsgMax;
                CircularList<LogEntry> prev = buffer;
                buffer = new CircularList<>(prevMsgMax, LogEntry.class);
                buffer.addAll(prev);
            }

            // Example: 'i' falls through to 'w' and then gets 'e' and 's', giving {i, w, e, s};
            // 'e' gives {e, s}; 'v' enables all six levels.
            switch (level) {
                case 'd':
                    enabledLevels.add('d');
                    enabledLevels.add('i');
                    enabledLevels.add('w');
                    break;

                case 'e':
                    break;

                case 'i':
                    enabledLevels.add('i');
                    // fall through
                case 'w':
                    enabledLevels.add('w');
                    break;

                case 'v':
                    enabledLevels.add('v');
                    enabledLevels.add('d');
                    enabledLevels.add('i');
                    enabledLevels.add('w');
                    break;

                // Returns with enabledLevels already cleared, so no level is accepted afterwards.
                default:
                    return false;
            }

            enabledLevels.add('e');
            enabledLevels.add('s');
            return true;
        }
    }

    /**
     * Stores the message for {@code level} without a throwable; messages with level 's'
     * are also sent to the reporter as an event.
     * @param level
     * @param msg
     * @param args
     */
    @Override
    public void log(char level, String msg, Object... args) {
        store(level, msg, null, args);
    }

    @Override
    public boolean isDebugEnabled() {
        // True only for configured levels 'd' or 'v' while logging is enabled.
        return enabled && enabledLevels.contains('d');
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
