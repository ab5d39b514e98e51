/*
 * Static helpers that turn org.json trees into plain Java maps and lists, read and write
 * JSONObject fields, and encode Android Point and Rect values. jsonObjectToMap and jsonArrayToList
 * call each other, so one call converts a whole nested tree, and parseJsonMap and parseNestedJson
 * both go through them. The safe getters and putters never let a JSONException escape. On failure
 * they log through the shared class logger, then return null or a default, or skip the write.
 */
package com.soltefen.mobile.util;

import android.graphics.Point;
import android.graphics.Rect;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Util class for parsing and processing JSON objects.
 */
public class JsonUtils {

    public static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * Replaces each top-level String value that starts with '{' or '[' with the Map or List it
     * parses to. For example, the value "{\"b\":1}" becomes a map holding b=1. A string with
     * leading spaces, or one that is not valid JSON, stays as it is.
     */
    public static void parseNestedJson(Map<String, Object> map) {

        for (String key : map.keySet()) {
            Object value = map.get(key);

            if (value instanceof String) {
                try {
                    String stringValue = (String) value;
                    if (stringValue.startsWith("{")) {
                        map.put(key, jsonObjectToMap(new JSONObject((String) map.get(key))));
                    } else if (stringValue.startsWith("[")) {
                        map.put(key, jsonArrayToList(new JSONArray((String) map.get(key))));
                    }
                } catch (JSONException ignore) {
                    // values that are not valid JSON stay as strings
                }
            }

        }
    }

    /**
     * Returns the value's toString form, so a nested object or array comes back as JSON text. A
     * key with no mapping is logged and gives null.
     */
    public static String safeGetString(JSONObject jsonObject, String key) {
        String value = null;
        try {
            value = jsonObject.get(key).toString();
        } catch (JSONException e) {
            log.log('e', "JsonUtils.safeGetString exception %s for object : %s; key :%s", e.getMessage(), jsonObject, key);
        }
        return value;
    }

    /**
     * The defaultValue parameter is overwritten only when getInt succeeds, so a missing or
     * non-numeric value is logged and the caller's default is returned.
     */
    public static int safeGetInt(JSONObject jsonObject, String key, int defaultValue) {
        try {
            defaultValue = jsonObject.getInt(key);
        } catch (JSONException e) {
            log.log('e', "JsonUtils.safeGetInt exception %s for object : %s; key :%s; defaultValue %s", e.getMessage(), jsonObject, key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Wraps the map in a SafeJsonObject together with two empty maps and the given keys. The
     * returned JSON text is whatever that object's toString produces.
     */
    public static String toFilteredJsonString(Map<String, Object> map, Collection<String> keysToHash) {

        return (new SafeJsonObject(map,
                Collections.<String, Object>emptyMap(),
                Collections.<String, String>emptyMap(),
                keysToHash)).toString();
    }

    /**
     * Copies elements in index order, recursing through jsonObjectToMap for nested objects and
     * through itself for nested arrays. Other values, including JSONObject.NULL, are added
     * unchanged.
     */
    public static List<Object> jsonArrayToList(JSONArray jsonArray) throws JSONException {
        List<Object> array = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);

            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }

            array.add(value);
        }

        return array;
    }

    public static Map<String, Object> parseJsonMap(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        return jsonObjectToMap(jsonObject);
    }


    public static JSONObject pointToJson(Point pt) {

        JSONObject ptr = new JSONObject();

        try {
            ptr.put("x", pt.x);
            ptr.put("y", pt.y);
        } catch (JSONException jse) {
            log.logThrowable('e', "Failed creating json point object", jse);
        }

        return ptr;
    }

    /**
     * Encodes position and size instead of the four edges: Rect(10, 20, 110, 70) becomes x=10,
     * y=20, h=50, w=100. Returns null for a null rect or when a put fails.
     */
    public static JSONObject rectToJson(Rect rect) {
        if (rect == null) {
            return null;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("x", rect.left);
            obj.put("y", rect.top);
            obj.put("h", rect.bottom - rect.top);
            obj.put("w", rect.right - rect.left);
        } catch (JSONException jse) {
            log.logThrowable('e', "Failed creating json point object", jse);
            return null;
        }

        return obj;
    }

    /**
     * Null keys and values are skipped without logging; the write itself goes through the
     * SafeJsonObject's putEscapedString.
     */
    public static void safePutString(SafeJsonObject obj, String key, String value) {
        if (key == null || value == null) return ;

        try {
            obj.putEscapedString(key, value);
        } catch (JSONException jse) {
            log.logThrowable('e', "Failed insert value %s for key %s to object %s", jse, value, key, obj);
        }
    }

    public static void safePutObject(JSONObject obj, String key, Object value) {
        if (key == null || value == null) return;

        try {
            obj.put(key, value);
        } catch (JSONException jse) {
            log.logThrowable('e', "Failed insert value %s for key %s to object %s", jse, value, key, obj);
        }
    }

    /**
     * Collects into a HashMap, so the source key order is not kept. Nested arrays and objects are
     * converted recursively.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);

            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }

            map.put(key, value);
        }

        return map;
    }
}
