/*
 * Holds a given JSONObject as is for toJson and toString; the second constructor argument is not
 * kept.
 */
package com.soltefen.mobile.payload;

import com.soltefen.mobile.payload.model.JsonSerializable;

public class JsonPayload implements JsonSerializable {

    public org.json.JSONObject json;

    public JsonPayload(org.json.JSONObject jsonPayload, Object payload) {
        json = jsonPayload;
    }

    @Override
    public org.json.JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
