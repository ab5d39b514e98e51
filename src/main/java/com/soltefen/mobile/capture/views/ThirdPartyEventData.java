/*
 * Holds the parameters collected for one matched third-party request, together with the rule's
 * type and url matcher. toJson serializes them as a JSON object with parameters, type and
 * urlMatcher keys.
 */
package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.payload.model.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Data class to hold all the pay load data.
 */
public class ThirdPartyEventData implements JsonSerializable {

    public final Collection<Map<String, Object>> parameters;
    public final String type;
    public final String urlMatcher;

    public ThirdPartyEventData(Collection<Map<String, Object>> parameter, String type, String urlMatcher) {
        this.parameters = parameter;
        this.type = type;
        this.urlMatcher = urlMatcher;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        JSONArray parameters = new JSONArray();
        // Each map becomes its own JSON object in the parameters array, in the collection's
        // iteration order; an empty collection gives an empty array.
        for (Map<String, Object> parameter : this.parameters) {
            JSONObject parameterJson = new JSONObject(parameter);
            parameters.put(parameterJson);
        }
        JsonUtils.safePutObject(jsonObject, "parameters", parameters);
        JsonUtils.safePutObject(jsonObject, "type", type);
        JsonUtils.safePutObject(jsonObject, "urlMatcher", urlMatcher);
        return jsonObject;
    }
}
