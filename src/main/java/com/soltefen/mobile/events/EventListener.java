/*
 * Declares the event types a listener receives, a per-type callback interface, and the methods for
 * delivering events and registering callbacks.
 */
package com.soltefen.mobile.events;

public interface EventListener {


    /**
     * EventDispatcher writes the type onto each payload before calling its callback.
     */
    enum EventType{
        ViewFocusedChanged,
        ViewTouched,
        ViewItemSelected,
        WebViewEvent,
        DialogPopup,
        StartScreenName,
        Error,
        Custom,
        PayLoad,
        PageUnload,
        Background,
        DomBlob,
        ActivityLoaded,
        Stats,
        Debug
    }

    interface EventCallback {
        void handle(EventPayload eventPayload);
    }
    void onEvent(EventType type, EventPayload eventPayload);
    void addCallback(EventType type, EventCallback callback);


}
