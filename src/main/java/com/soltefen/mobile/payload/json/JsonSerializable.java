package com.soltefen.mobile.payload.json;

import org.json.JSONObject;

/**
 * A payload that writes itself as JSON.
 */
public interface JsonSerializable {
    JSONObject toJson();
}
