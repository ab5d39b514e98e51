/*
 * JSONStringer subclass that just holds a value map, a string-value map and a key collection
 * passed to its constructor; it adds no behaviour of its own.
 */
package com.soltefen.mobile.util;

import java.util.Collection;
import java.util.Map;

public class FilteredJsonObject extends org.json.JSONStringer {
    public final Collection<String> keys;
    public final Map<String, Object> values;
    public final Map<String, String> stringValues;

    public FilteredJsonObject(Map<String, Object> values, Map<String, String> stringValues, Collection<String> keys) {
        this.values = values;
        this.stringValues = stringValues;
        this.keys = keys;
    }
}
