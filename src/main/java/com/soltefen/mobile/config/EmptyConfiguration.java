/*
 * Stands in for a configuration node that holds nothing. Every read returns null, the caller's
 * default, or an empty collection or map, and every write or removal throws. MapConfiguration
 * hands out the shared INSTANCE when a sub-map or stored configuration is not found, so callers
 * can keep reading without null checks.
 */
package com.soltefen.mobile.config;

import android.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class EmptyConfiguration implements ConfigNode {

    public static EmptyConfiguration INSTANCE = new EmptyConfiguration();

    /**
     * One instance is shared by every iterator() call; hasNext is always false, so a for-each over
     * this node runs no iterations.
     */
    public static final Iterator<Pair<String, Object>> emptyIterator = new Iterator<Pair<String, Object>>() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Pair<String, Object> next() {
            return null;
        }
    };
    
   @Override
    public <T> T get(String key) {
        return null;
    }

    @Override
    public <T> T getOrLoad(String key, T defaultValue) {
        return defaultValue;
    }

    @Override
    public Number getNumber(String key, Number defaultValue) {
        return defaultValue;
    }

    @Override
    public <T> Collection<T> getCollection(String key, Collection<T> defaultValue) {
        return defaultValue;
    }

    @Override
    public <T> T getOrDefault(String key, T defaultValue) {
        return defaultValue;
    }

    @Override
    public void put(String key, Object value) {
        throw new UnsupportedOperationException("setSyntheticConfig");
    }

    @Override
    public Map<String, Object> asMap() {
        return Collections.emptyMap();
    }

    @Override
    public int version() {
        return 3;
    }

    @Override
    public ConfigNode subConfig(String key) {
        // Returning this node keeps chains such as subConfig(a).subConfig(b) empty at any depth.
        return this;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Iterator<Pair<String, Object>> iterator() {
        return emptyIterator;
    }

    @Override
    public void remove(String key) {
        // No key exists here, so removing any key fails.
        throw new IllegalArgumentException("key " + key + " does not exist");
    }

    @Override
    public boolean containsKey(String key) {
        return false;
    }

    @Override
    public Collection<ConfigNode> getList(String key) {
        return Collections.emptyList();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public String toString() {
        // An empty JSONObject prints as {}, so this node logs as an empty JSON object.
        return new org.json.JSONObject().toString();
    }
}
