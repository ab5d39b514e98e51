package com.soltefen.mobile.events;

import com.soltefen.mobile.events3.LifecycleListener;
import com.soltefen.mobile.viewstack.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

public class EventDispatcher  implements EventListener,LifecycleListener {

    /**
     * Holds one callback per type. Adding a callback for a type that already has one replaces it.
     */
    public Map<EventType,EventCallback> callbacks = new HashMap<>();

    /**
     * Tags the payload with its event type and hands it to the callback
     * registered for that type, if there is one.
     * @param eventType
     * @param eventPayload
     */
    @Override
    public void onEvent(EventType eventType, EventPayload eventPayload) {

        EventCallback callback = callbacks.get(eventType);

        // The payload must be non-null. It is tagged even when no callback exists, so it always
        // carries its dispatch type.
        eventPayload.type = eventType;
        if(callback!=null) {
            callback.handle(eventPayload);
        }
    }

    @Override
    public void onConfigUpdate(ServiceLocator locator) {

    }

    @Override
    public void addCallback(EventType type,EventCallback callback) {
        callbacks.put(type, callback);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // After onStop no callbacks remain until addCallback is called again. onStart restores
        // nothing.
        callbacks.clear();
    }
}
