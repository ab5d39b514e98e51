/*
 * Caches a small attribute map for user events under crashReport, rawCapture or both, depending on
 * the trigger ordinal. For two other ordinals, it fetches the cached payload closest in time from
 * one of those groups and attaches it to the event. Events are never discarded, and ordinals not
 * listed pass through unchanged.
 */
package com.soltefen.mobile.capture.views;

import android.text.TextUtils;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.PayloadCache;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.payload.MapPayload;
import com.soltefen.mobile.view.ViewInfo;

import java.util.HashMap;
import java.util.Map;

public class UserActionProcessor extends EventProcessor {

    public final PayloadCache eventSink;

    public UserActionProcessor(PayloadCache eventSink) {
        super();
        this.eventSink = eventSink;
    }

    @Override
    public ProcessResult evaluate(EventInfo event, Trigger trigger) {
        // Trigger ordinals choose the work: 0, 3 and 5 store under both types, 1, 2, 4, 7 and 13
        // store only crashReport, and 8 and 11 read back from crashReport and rawCapture.
        switch (trigger.ordinal()) {
            case 0:
            case 3:
            case 5:
                // The attributes are built twice, so the two cached payloads never share one
                // mutable map.
                eventSink.addPayload(EventType.crashReport, buildEventAttributes(event), event.timestamp);
                eventSink.addPayload(EventType.rawCapture, buildEventAttributes(event), event.timestamp);
                break;
            case 1:
            case 2:
            case 4:
            case 7:
            case 13:
                eventSink.addPayload(EventType.crashReport, buildEventAttributes(event), event.timestamp);
                break;
            case 8:
                Map<String, Object> payload = eventSink.findClosestPayload(EventType.crashReport, event.timestamp);
                // When nothing is cached near this timestamp, the event's existing payload is
                // kept.
                if (payload != null) {
                    event.payload = new MapPayload(payload);
                }
                break;
            case 11:
                payload = eventSink.findClosestPayload(EventType.rawCapture, event.timestamp);
                if(payload != null){
                    event.payload = new MapPayload(payload);
                }
        }
        return ProcessResult.Processed;
    }

    /**
     * event.action must be non-null. The page name falls back to screenName when pageName is null
     * or empty, and empty view fields are left out instead of stored as blanks.
     */
    public final Map<String, Object> buildEventAttributes(final EventInfo event) {
        Map<String, Object> eventAttribute = new HashMap<>();
        eventAttribute.put("action", event.action.toString());
        String pageName = event.pageName;
        if(TextUtils.isEmpty(pageName))
            pageName = event.screenName;
        eventAttribute.put("applicationPage", pageName);
        ViewInfo viewInfo = event.viewInfo;
        if(viewInfo != null) {
            String componentId = viewInfo.id;
            if (!TextUtils.isEmpty(componentId))
                eventAttribute.put("componentId", componentId);
            String viewName = viewInfo.visualName;
            if (!TextUtils.isEmpty(viewName))
                eventAttribute.put("visualName", viewName);
            String selector = viewInfo.selector;
            if (!TextUtils.isEmpty(selector))
                eventAttribute.put("selector", selector);
        }
        return eventAttribute;
    }
}
