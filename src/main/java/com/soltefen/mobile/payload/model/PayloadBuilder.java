package com.soltefen.mobile.payload.model;

import com.soltefen.mobile.events.EventType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects the parts of an event report; PayloadModel writes them as JSON.
 */
public final class PayloadBuilder {

    public static class Builder {
        /**
         * The report this builder adds to, or null for a new one.
         */
        public final JSONObject base;
        public String appKey;
        public JSONObject deviceInfo;
        public JSONObject settings;
        public JSONObject memoryInfo;
        public EventType eventType;
        public JSONObject payload;
        public JSONObject mapPayload;
        public JSONArray clickables;
        public JSONArray texts;
        public boolean renderTexts;
        public int sequence;
        public int screenFlag;
        public boolean sensitive;
        public int extraFlag;
        public JSONObject extras;

        public Builder(JSONObject base) {
            this.base = base;
        }
    }
}
