package com.soltefen.mobile.config;

import android.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A node of the configuration. Its type (version) tells where it came from: 0 for the
 * configuration fetched from the server, 1 for the one stored on the device or read from
 * assets. A ConfigListener loads only the types in its getConfigTypes.
 */
public interface ConfigNode extends Iterable<Pair<String, Object>> {

    Collection<Integer> ALL_CONFIG_TYPES = Collections.unmodifiableList(Arrays.asList(0, 1));

    <T> T get(String key);

    <T> T getOrLoad(String key, T defaultValue);

    Number getNumber(String key, Number defaultValue);

    <T> Collection<T> getCollection(String key, Collection<T> defaultValue);

    <T> T getOrDefault(String key, T defaultValue);

    void put(String key, Object value);

    Map<String, Object> asMap();

    int version();

    ConfigNode subConfig(String key);

    boolean isEmpty();

    Iterator<Pair<String, Object>> iterator();

    void remove(String key);

    boolean containsKey(String key);

    Collection<ConfigNode> getList(String key);

    int size();

    default <T> T get(String key, T defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    default <T> T getValue(String key, T defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    default Boolean getBoolean(String key, Boolean defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    default String getString(String key, String defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    default Integer getInteger(String key, Integer defaultValue) {
        Number value = getNumber(key, defaultValue);
        return value == null ? null : value.intValue();
    }

    default long getLong(String key, long defaultValue) {
        return getNumber(key, defaultValue).longValue();
    }

    default float getFloat(String key, float defaultValue) {
        return getNumber(key, defaultValue).floatValue();
    }

    default <T> Set<T> getSet(String key, Set<T> defaultValue) {
        Collection<T> value = getCollection(key, null);
        return value == null ? defaultValue : new HashSet<>(value);
    }

    default Set<String> getStringSet(String key, Set<String> defaultValue) {
        return getSet(key, defaultValue);
    }

    /**
     * The top-level value as stored, a nested map included.
     */
    default Object getRaw(String key) {
        return asMap().get(key);
    }

    default ConfigNode getNode(String key) {
        return subConfig(key);
    }

    default ConfigNode getChild(String key) {
        return subConfig(key);
    }

    default ConfigNode getSection(String key) {
        return subConfig(key);
    }

    default <T> Collection<T> getList(String key, Collection<T> defaultValue) {
        return getCollection(key, defaultValue);
    }

    default Collection<ConfigNode> getChildren(String key) {
        return getList(key);
    }

    default Map<String, Object> getContent() {
        return asMap();
    }

    default int getType() {
        return version();
    }

    default int getStatus() {
        return version();
    }

    default boolean has(String key) {
        return containsKey(key);
    }

    default boolean contains(String key) {
        return containsKey(key);
    }

    default void set(String key, Object value) {
        put(key, value);
    }

    default void setValue(String key, Object value) {
        put(key, value);
    }
}
