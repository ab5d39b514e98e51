/*
 * Lists event types, each with an integer code and a wire name equal to its constant name. Two
 * static maps built at class load turn either form back into a constant.
 */
package com.soltefen.mobile.events;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public enum EventType {
    userEvent(0, "userEvent"),

    crashReport(1, "crashReport"),

    custom(2, "custom"),

    configuration(3, "configuration"),

    rawCapture(4, "rawCapture"),

    domEvent(5, "domEvent"),

    deviceStats(6, "deviceStats"),

    batchEvent(7, "batchEvent"),

    clickMap(8, "clickMap"),

    thirdPartyEvent(9, "thirdPartyEvent"),

    debug(10, "debug");

    public static Map<Integer, EventType> typesByCode = new HashMap<>();
    public static Map<String, EventType> typesByWireName = new HashMap<>();

    static {
        for (final EventType eventType : values()) {
            typesByCode.put(eventType.code, eventType);
            typesByWireName.put(eventType.wireName, eventType);
        }
    }

    public int code;
    public String wireName;

    EventType(int code, String wireName) {
        this.code = code;
        this.wireName = wireName;
    }

    public int getCode() {
        return code;
    }

    public String getWireName() { return wireName; }

    /**
     * Returns null for a code with no constant, such as 11.
     */
    public static EventType fromCode(int code) {
        return typesByCode.get(code);
    }

    public static EventType fromWireName(String wireName) {
        // A null, empty or unknown name gives null rather than an exception.
        return TextUtils.isEmpty(wireName) || !typesByWireName.containsKey(wireName) ? null : typesByWireName.get(wireName);
    }
}
