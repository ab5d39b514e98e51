/*
 * Carries the data of one UI event: view identity and references, label, view class, event type,
 * and a free-form attribute map.
 */
package com.soltefen.mobile.events;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class EventPayload {


    public String name;

    public String viewId;

    public View view;

    public View rootView;

    public String label;


    public Class viewClass;


    public EventListener.EventType type;

    static {
        new HashMap<>();
    }

    public Map<String,Object> attributes = new HashMap<>();


    public EventPayload(String viewId) {
        this.viewId = viewId;
    }

    /**
     * Keeps the passed map itself, so later changes by the caller show in attributes.
     */
    public EventPayload(String viewId, Map<String, Object> attributes) {
        this.viewId = viewId;
        this.attributes = attributes;
    }

    /**
     * Returns the flutterViewId attribute only when it is stored as an Integer; a missing key, a
     * null value or another type such as Long gives -1.
     */
    public int getFlutterViewId() {
        Object id =  attributes.get("flutterViewId");
        if (id instanceof Integer) {
            return ((Integer) id).intValue();
        }

        return -1;
    }
}
