/*
 * Converts a map into a JSONObject once, at construction, and returns that same object from
 * toJson.
 */
package com.soltefen.mobile.payload;

import com.soltefen.mobile.payload.model.JsonSerializable;

import java.util.Map;

public class MapPayload implements JsonSerializable {

    public org.json.JSONObject json;

    public MapPayload(Map<String, Object> mapPayload) {
        json = new org.json.JSONObject(mapPayload);
    }

    @Override
    public org.json.JSONObject toJson() {
        return json;
    }
}
