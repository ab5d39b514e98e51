/*
 * A JSONObject that remembers every key put through its put methods and, in toString, writes only
 * those keys through a FilteredJsonObject built from its values, strings and excludedKeys.
 * sanitizeValue and sanitizeMap turn plain Java values, collections and maps into JSON-ready
 * values, and filterJson copies an existing JSONObject into this type. Slashes stored by
 * putEscapedString are swapped for a placeholder and restored after writing.
 */
package com.soltefen.mobile.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class SafeJsonObject extends JSONObject {

    /**
     * These are the keys writeJson writes, iterated in HashSet order, so output key order is not
     * insertion order.
     */
    public final Collection<String> addedKeys;
    public final Map<String, Object> values;
    public final Map<String, String> strings;
    public final Collection<String> excludedKeys;

    /**
     * Boxed primitives and strings pass through, and enums become their name. Collections become
     * ArrayLists and maps become String-keyed HashMaps, both sanitized recursively. Anything else,
     * including null, arrays and JSONObject values, becomes JSONObject.NULL. Example: [RED enum,
     * 3, new Object()] becomes ["RED", 3, NULL].
     */
    public static Object sanitizeValue(final Object value) {
        Object result = JSONObject.NULL;

        if (value instanceof Boolean) {
            result = value;
        } else if (value instanceof Byte) {
            result = value;
        } else if (value instanceof Character) {
            result = value;
        } else if (value instanceof Double) {
            result = value;
        } else if (value instanceof Float) {
            result = value;
        } else if (value instanceof Integer) {
            result = value;
        } else if (value instanceof Long) {
            result = value;
        } else if (value instanceof Short) {
            result = value;
        } else if (value instanceof String) {
            result = (String) value;
        } else if (value instanceof Enum<?>) {
            result = ((Enum<?>) value).name();
        } else if (value instanceof Collection<?>) {
            final Collection<?> collection = (Collection<?>) value;
            final ArrayList<Object> list = new ArrayList<Object>();
            for (final Object o : collection) {
                list.add(sanitizeValue(o));
            }
            result = list;
        } else if (value instanceof Map<?, ?>) {
            result = sanitizeMap((Map<?, ?>) value);
        }
        return result;
    }

    public JSONObject putEscapedString(String key, String value) throws JSONException {
        addedKeys.add(key);
        // The placeholder keeps slashes away from the writer's escaping, and toString turns it
        // back into '/'; value must be non-null.
        return super.put(key, value.replace("/","@@REPLACE_ME@@"));
    }

    @Override
    public JSONObject put(String key, double value) throws JSONException {
        // Each put override records the key before delegating, so the key stays recorded even when
        // super.put throws.
        addedKeys.add(key);
        return super.put(key, value);
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject put(final String key, final int value) throws JSONException {
        addedKeys.add(key);
        return super.put(key, value);
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject put(final String key, final long value) throws JSONException {
        addedKeys.add(key);
        return super.put(key, value);
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject put(final String key, final Object value) throws JSONException {
        // A null value makes JSONObject remove the mapping, but the key stays recorded and is
        // later written as null.
        addedKeys.add(key);
        return super.put(key, value);
    }

    @Override
    public JSONObject put(final String key, final boolean value) throws JSONException {
        addedKeys.add(key);

        final Object obj = value ? Boolean.TRUE : Boolean.FALSE;
        addedKeys.add(key);
        return super.put(key, obj);
    }

    public SafeJsonObject() {
        this.addedKeys = new HashSet<>();
        this.values = Collections.emptyMap();
        this.strings = Collections.emptyMap();
        this.excludedKeys = Collections.emptyList();
    }

    public SafeJsonObject(final Map<String, Object> values, final Map<String, String> strings, final Collection<String> excludedKeys) {
        this.addedKeys = new HashSet<>();
        this.values = values;
        this.strings = strings;
        this.excludedKeys = excludedKeys;
    }

    /**
     * Source entries are sanitized and all source keys recorded so they serialize; a non-String
     * key throws IllegalArgumentException.
     */
    public SafeJsonObject(final Map<String, Object> source, final Map<String, Object> values, final Map<String, String> strings, final Collection<String> excludedKeys) {
        super(sanitizeMap(source));
        this.addedKeys = new HashSet<>(source.keySet());
        this.values = values;
        this.strings = strings;
        this.excludedKeys = excludedKeys;
    }

    /**
     * Every top-level key is copied; a nested JSONObject is converted recursively only when its
     * key is in jsonObjectKeys, checked at every depth. Example: {"a":{"b":1},"c":{"d":2}} with
     * keys {a} turns a into a SafeJsonObject and leaves c as the original object.
     */
    public static SafeJsonObject filterJson(final JSONObject dataContext, final Collection<String> jsonObjectKeys) throws JSONException {
        final Iterator i = dataContext.keys();
        // Copies use the no-argument constructor, so their values, strings and excludedKeys are
        // empty.
        final SafeJsonObject result = new SafeJsonObject();

        while (i.hasNext()) {
            final String k = (String) i.next();
            Object val = dataContext.get(k);

            if (val instanceof JSONObject && jsonObjectKeys.contains(k)) {
                val = filterJson((JSONObject) val, jsonObjectKeys);
            }
            result.put(k, val);
        }
        return result;
    }

    public static Map<String, Object> sanitizeMap(final Map<?, ?> value) {

        final HashMap<String, Object> result = new HashMap<String, Object>();

        for (final Map.Entry<?, ?> entry : value.entrySet()) {
            final String key;
            final Object k = entry.getKey();
            if (k instanceof String) {
                key = (String) k;
            } else {
                key = null;
            }

            // A null key also fails the String check and is rejected.
            if (key == null) {
                throw new IllegalArgumentException("Only maps with String key are supported");
            }

            result.put(key, sanitizeValue(entry.getValue()));
        }

        return result;
    }

    public final void writeJson(JSONStringer writer) throws JSONException {
        writer.object();
        for (final String key : addedKeys) {
            boolean entryExists = has(key);

            // A key that was recorded but is no longer present, such as one put with a null value,
            // is written as JSON null.
            if (entryExists) {
                writer.key(key).value(get(key));
            } else {
                writer.key(key).value(JSONObject.NULL);
            }

        }
        writer.endObject();
    }

    @Override
    public String toString() {
        try {
            FilteredJsonObject writer = new FilteredJsonObject(values, strings, excludedKeys);

            writeJson(writer);
            String result = writer.toString();
            // Restores slashes stored by putEscapedString.
            if(result.contains("@@REPLACE_ME@@")){
                result = result.replace("@@REPLACE_ME@@","/");
            }
            return result;
        } catch (JSONException jsonException) {
            // toString cannot throw a checked exception, so a write failure yields null.
            return  null;
        }
    }
}
