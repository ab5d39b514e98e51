/*
 * Immutable record of one DOM event reported from a web page, holding the element class, action,
 * identifier, value, input text, timestamp, path, tag name, a trusted flag and a position point.
 * Every field is final and set once by the constructor.
 */
package com.soltefen.mobile.webview.event;

import android.graphics.Point;

import com.soltefen.mobile.events.EventAction;

//noinspection all
@SuppressWarnings("all")
public class DomEvent {
    public final String className;
    public final EventAction action;
    public final String identifier;
    public final String input;
    public final long timestamp;
    public final String path;
    public final String value;
    public final String tagName;
    public final boolean trusted;
    public final Point position;

    public DomEvent(String className, EventAction action, String identifier, String value, String input, long timestamp, String path,
             Point height, String tagName, boolean trusted, Point width, Point density) {
        this.className = className;
        this.action = action;
        this.identifier = identifier;
        this.input = input;
        this.timestamp = timestamp;
        this.path = path;
        this.value = value;
        this.tagName = tagName;
        this.trusted = trusted;
        this.position = width;
    }

    @Override
    public String toString() {
        // Only className, action, identifier and input are printed, so value, path, tagName and
        // position never show up in log output built from this string.
        return "DomEvent{" +
                "className='" + className + '\'' +
                ", action='" + action + '\'' +
                ", identifier='" + identifier + '\'' +
                ", input='" + input + '\'' +
                '}';
    }
}
