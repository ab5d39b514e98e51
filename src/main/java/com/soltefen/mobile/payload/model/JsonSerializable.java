package com.soltefen.mobile.payload.model;

import org.json.JSONObject;

/**
 * A payload that writes itself as JSON.
 */
public interface JsonSerializable {

    JSONObject toJson();
}
