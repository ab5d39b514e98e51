/*
 * Helpers that read optional fields from org.json objects. A missing key yields null instead of an
 * exception, but a key that is present with a value of the wrong shape still throws JSONException.
 * INSTANCE is a shared, reassignable default instance.
 */
package com.soltefen.mobile.webview.event;

import android.graphics.Point;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

//noinspection all
@SuppressWarnings("all")
public class JsonFields {

    public static JsonFields INSTANCE = new JsonFields();
    public static final Logger logger = LoggerFactory.getLogger(JsonFields.class);

    public JsonFields() {
    }

    /**
     * Reads a nested object holding integer x and y. For example {"pos":{"x":3,"y":4}} with key
     * "pos" gives Point(3, 4).
     */
    public final Point parsePoint(org.json.JSONObject jsonObject, String key) throws org.json.JSONException {
        if (!jsonObject.has(key)) {
            return null;
        }
        org.json.JSONObject pointObject = jsonObject.getJSONObject(key);
        int x = pointObject.getInt("x");
        int y = pointObject.getInt("y");
        return new Point(x, y);
    }

    public final String parseString(org.json.JSONObject jsonObject, String key) throws org.json.JSONException {
        // Any value that is present is turned into text with toString, so the number 5 becomes "5"
        // and a nested object becomes its JSON text.
        return jsonObject.has(key) ? jsonObject.get(key).toString() : null;
    }
}
