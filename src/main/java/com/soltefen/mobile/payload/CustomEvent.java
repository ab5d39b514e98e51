/*
 * Wraps a custom event name and an optional parameter map as a JSON object with "name" and
 * "parameters".
 */
package com.soltefen.mobile.payload;

import com.soltefen.mobile.payload.model.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;

import java.util.Map;

public class CustomEvent implements JsonSerializable {

    public final org.json.JSONObject json;

    public CustomEvent(String eventName, Map<String, Object> params) {
        json = new org.json.JSONObject();
        JsonUtils.safePutObject(json, "name", eventName);

        // A null map leaves out "parameters"; otherwise the entries are converted into a new
        // JSONObject.
        if (params != null) {
            org.json.JSONObject parameters = new org.json.JSONObject(params);
            JsonUtils.safePutObject(json, "parameters", parameters);
        }
    }

    @Override
    public org.json.JSONObject toJson() {
        return json;
    }
}
