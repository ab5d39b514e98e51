package com.soltefen.mobile.events2;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * Encapsulates an event.
 */
@SuppressWarnings("all")
public class EventInfo {

    public static Logger LOG = LoggerFactory.getLogger(EventInfo.class);
    /**
     * A single shared mutable Point; a change made through one reference is seen by every user.
     */
    public static Point defaultPoint = new Point(-1, -1);

    public final String eventId;
    public String sessionKey;
    public String groupTag;
    public String groupName;
    public int order;
    public int sequence = -1;
    public int counter = -1;

    public Point start;
    public Point end;
    public boolean pending = false;

    public boolean hidden = false;
    public boolean visible = false;
    public boolean active;

    public String sourceName;
    public String title;


    public String currentName;
    public String previousName;
    public String screenName;
    public String originalName;
    public com.soltefen.mobile.view.ViewInfo viewInfo;

    public SignalDetails signal;

    public long timestamp;


    public com.soltefen.mobile.payload.MapPayload mapPayload;
    public Map<String, Object> attributes;

    public long startedAt = -1;
    public int count;
    public long elapsed;
    public long duration;
    public int flags;

    public int level;

    public Map<String, Object> extras;

    public Class targetClass;
    public WeakReference<View> viewRef;
    public View view;
    public View parentView;

    public Throwable throwable;

    public boolean completed;
    public boolean handled;


    public EventType eventType = EventType.userEvent;
    public com.soltefen.mobile.webview.event.EncodedBody encodedBody;

    public Map<Thread, StackTraceElement[]> allStackTraces;
    public Thread currentThread;

    public Collection<Map<String, Object>> payloads;

    public PayloadKey snapshot;
    public com.soltefen.mobile.payload.model.JsonSerializable serializable;

    public Collection<TextInfo> sensitiveViews;
    public Collection<ClickableView> clickableViews;

    public com.soltefen.mobile.monitor.ViewMetrics viewMetrics;
    public Map<String, com.soltefen.mobile.monitor.ViewMetrics> viewMetricsByKey;
    public com.soltefen.mobile.webview.event.DomEvent domEvent;
    public com.soltefen.mobile.events.EventAction action;
    public com.soltefen.mobile.events.touch.Pointers startPointers;
    public com.soltefen.mobile.events.touch.Pointers endPointers;
    public com.soltefen.mobile.httpcapture.HttpTransaction httpTransaction;

    public UUID uuid;

    // Screen, source and session of the event.
    public View rootView;
    public View targetView;
    public WeakReference<View> scrollView;
    public WeakReference<View> scrollParent;
    public Integer screenId;
    public String sessionId;
    public String pageName;
    public String parentPage;
    public String prevPage;
    public String topScreenName;
    public String nativeScreen;
    public String activityName;
    public String fragmentName;
    public String fragmentTitle;
    public String viewName;
    public String defaultViewName;
    public String label;
    public String secondLabel;
    public String message;
    public String errorMessage;
    public int source;
    public boolean pendingBackground;
    public boolean sessionPaused;

    // Touch and orientation.
    public Point location;
    public Point touchPoint;
    public int touchSlop;
    public int orientation = -1;
    public int frameCount;
    public UUID clickmapId;
    public android.graphics.Point[] pointerData;

    // Snapshot, texts and masking.
    public int sensitivityLevel;
    public int contentLevel;
    public boolean forceSensitive;
    public boolean depthTracked;
    public boolean hasSensitiveViews;
    public boolean hasSnapshot;
    public boolean excludedFromSnapshot;
    public boolean captureUnsupported;
    public boolean renderTexts;
    public boolean encrypted;
    public boolean payloadAttached;
    public int screenFlag;
    public int extraFlag;
    public String keysSummary;
    public long cpuTime;
    public com.soltefen.mobile.config.CompressionConfig compressionConfig;
    public com.soltefen.mobile.payload.ScreenDepths screenDepths;

    // Payloads of the report.
    public com.soltefen.mobile.payload.model.JsonSerializable payload;
    public com.soltefen.mobile.payload.model.JsonSerializable jsonData;
    public Collection<Map<String, Object>> prevEvents;
    public String eventName;
    public Map<String, Object> eventParams;
    public com.soltefen.mobile.payload.MemoryInfo memoryInfo;
    public Long focusTime;
    public Map fragmentMetrics;
    public com.soltefen.mobile.payload.DeviceInfo deviceInfo;

    // Crash and ANR.
    public long crashSource;
    public int crashState;
    public boolean crashMetadata;


    /**
     * constructor use for testing only
     */
    public EventInfo() {
        // Both final and settable names stay null; only the field defaults apply.
        eventId = groupName = null;
        LOG.log('i', "create empty EventInfo, for unit test only!!!!");
    }


    /**
     * Creates an event on the named screen.
     *
     * @param name   The event id.
     * @param method The screen name.
     */
    public EventInfo(String name, String method) {
        this.eventId = sessionId = name;
        // the screen the event happened on, under the names its readers use
        this.groupName = activityName = label = method;
        LOG.log('i', "create EventInfo");
    }

    /**
     * Creates a debug event.
     *
     * @param sessionKey The session Key.
     * @param level      The level.
     * @param content    The content of the debug log.
     */
    public EventInfo(String sequenceStart, int order, String sessionKey, long timestamp, String level, Collection<Map<String, Object>> content) {
        // sequenceStart becomes the event ID; the session key, level and content are the debug
        // message, error message and previous events. The type is always debug.
        this.eventId = sessionId = sequenceStart;
        this.timestamp = timestamp;
        this.order = order;
        this.message = sessionKey;
        this.errorMessage = level;
        this.prevEvents = content;
        this.eventType = EventType.debug;
    }

    /**
     * Method is used to store an extra parameter without adding the Getter+Setter+Modifier.
     *
     * @param key   The name of the parameter.
     * @param value The value of the parameter.
     */
    public void putExtra(String key, Object value) {
        // A null or empty key, or a null value, is ignored. The map is created on first use, and a
        // repeated key replaces the earlier value.
        if (!TextUtils.isEmpty(key) && value != null) {
            if (extras == null) {
                extras = new HashMap<>();
            }
            extras.put(key, value);
        }
    }

    /**
     * Add new sensitive views to the list.
     *
     * @param textInfoList - A list of new sensitive views that should be added to the existing list.
     */
    public void addSensitiveViews(Collection<TextInfo> textInfoList) {
        if (androidx.appcompat.app.m.SdkHelpers.isEmpty(textInfoList)) {
            return;
        }
        // The set is created only when views are added. As a HashSet, it keeps one copy of views
        // that are equal under TextInfo's equals.
        if (sensitiveViews == null) {
            sensitiveViews = new HashSet<>();
        }
        sensitiveViews.addAll(textInfoList);
    }
}
