/*
 * Serves configuration reads from a nested map of string keys, resolving dotted keys such as a.b.c
 * level by level and caching the leaf values it finds. Sub-trees and list entries are wrapped in
 * new instances that share the underlying maps and carry the same schema version. Missing parts
 * fall back to EmptyConfiguration.INSTANCE. getOrLoad ignores this node's map and reads instead
 * from the configuration stored in the application's shared preferences.
 */
package com.soltefen.mobile.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.util.Defaults;
import com.soltefen.mobile.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class MapConfiguration implements ConfigNode{

    public static final Pattern DOT_PATTERN = Pattern.compile("\\.");

    /**
     * The map is held without copying, so changes made through put, remove or asMap reach the
     * caller's map, and the caller's changes reach this node.
     */
    public final Map<String, Object> values;
    /**
     * Resolved leaf values by their full dotted key. put clears all entries.
     */
    public final Map<String, Object> cache;
    public final int schemaVersion;
    public final Defaults configStore;

    public MapConfiguration(Map<String, Object> config, int schemaVersion){
        this.values = config == null ? new HashMap<>() : config;
        this.cache = new HashMap<>();
        this.schemaVersion = schemaVersion;
        this.configStore = Defaults.INSTANCE;
    }

    @Override
    public <T> T get(String key) {
        return lookup(key, null, false);
    }

    @Override
    public <T> T getOrLoad(String key, T defaultValue) {
        // Builds a fresh node from storage on each call, then reads the dotted key from it.
        // loadDefault throws when no application context is reachable.
        Objects.requireNonNull(configStore);
        return loadDefault().getOrDefault(key, defaultValue);
    }

    @Override
    public Number getNumber(String key, Number defaultValue) {
        return lookup(key, defaultValue, false);
    }

    @Override
    public <T> Collection<T> getCollection(String key, Collection<T> defaultValue) {
        // Looks the key up only at the top level, without dot splitting or the cache; a value that
        // is not a Collection fails the cast.
        Collection<T> value = (Collection<T>) values.get(key);
        return value != null ? value : defaultValue;
    }


    @Override
    public <T> T getOrDefault(String key, T defaultValue) {
        return lookup(key, defaultValue, false);
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
        // The cache is cleared as a whole because a new value may change what any cached dotted
        // key resolves to.
        cache.clear();
    }

    @Override
    public Map<String,Object> asMap(){
        return values;
    }

    /**
     * Resolves the dot separated key through the nested maps and caches a found value. If no value is found,
     * {@code defaultValue} is returned, or the nested map the key leads to when {@code isSubTree} is set.
     *
     * @param key The chain of keys separated by '.'.
     * @param defaultValue The value to return in case no value is found.
     * @param isSubTree Whether a nested map may be returned.
     * @return The found value, the nested map, or the default value.
     */
    private <T> T lookup(String key, T defaultValue, boolean isSubTree) {
        T value = (T) cache.get(key);
        // Only non-map leaves are ever cached, so a hit is always a final value.
        if (value != null) {
            return value;
        }

        Map<String, Object> values = this.values;
        // For key net.timeout, keys become [net, timeout]. Each step descends only when the value
        // is a Map; otherwise the next step reads from null and yields null.
        String[] keys = TextUtils.split(key, DOT_PATTERN);
        for (String split : keys) {
            value = (T) (values != null ? values.get(split) : null);
            values = value instanceof Map ? (Map<String, Object>) value : null;
        }
        // With {net={timeout=5}}, net.timeout ends on 5, which is cached and returned; net ends on
        // a map and is never cached.
        if (value != null && !(value instanceof Map)) {
            cache.put(key, value);
            return value;
        }
        // A map is returned only for sub-tree lookups, and not when it equals the root map; every
        // other miss gives defaultValue.
        return isSubTree && values != null
                ? values.equals(this.values) ? null : (T) values
                : defaultValue;
    }

    @Override
    public int version() {
        return this.schemaVersion;
    }

    @Override
    public ConfigNode subConfig(String key) {
        Map<String, Object> cfg = lookup(key, null, true);
        // Keys that lead nowhere produce the empty node rather than null.
        return cfg != null ? new MapConfiguration(cfg, schemaVersion) : EmptyConfiguration.INSTANCE;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Iterator<Pair<String, Object>> iterator() {
        return new EntryIterator(values.entrySet().iterator());
    }

    @Override
    public void remove(String key) {
        if(!values.containsKey(key)){
            throw new IllegalArgumentException("key : " + key + " does not exist");
        }
        values.remove(key);
    }

    @Override
    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public Collection<ConfigNode> getList(String key) {
        Object o =  values.get(key);
        // A missing or non-collection value gives an empty list, and elements that are not maps
        // are dropped.
        if(!(o instanceof Collection)){
            return Collections.emptyList();
        }
        Collection c = (Collection) o;
        List<ConfigNode> configList = new ArrayList<>();
        for(Object obj : c){
            if (obj instanceof Map){
                configList.add(new MapConfiguration((Map)obj, schemaVersion));
            }
        }
        return configList;
    }

    @Override
    public int size() {
        return values.size();
    }

    // reads the stored configuration from the shared preferences of the application context
    private ConfigNode loadDefault(){
        try {
            // Needs a live context from the weakly held reference; a cleared or absent one ends in
            // the exception below.
            WeakReference<Context> mAppContextRef = androidx.appcompat.app.m.SdkHelpers.appContext;
            Context ctx = null;
            if (mAppContextRef != null) {
                ctx = mAppContextRef.get();
            }
            Objects.requireNonNull(ctx, "Application Context isn't available at this time");
            if (ctx.getApplicationContext() != null) {
                ctx = ctx.getApplicationContext();
            }
            Defaults.log.log('i', "Creating user configuration from storage");
            String stored = ctx.getSharedPreferences("SoltefenConfiguration.xml", 0)
                    .getString("soltefen_configuration", null);
            if (!TextUtils.isEmpty(stored)) {
                Map<String, Object> config = JsonUtils.parseJsonMap(stored);
                JsonUtils.parseNestedJson(config);
                // The stored JSON is parsed into maps, passed through JsonUtils.parseNestedJson
                // and wrapped with schema version 1.
                return new MapConfiguration(config, 1);
            }
            Defaults.log.log('w', "No Configuration on preference storage");
        } catch (Exception e) {
            Defaults.log.log('w', "Context not found");
            // Every failure in this block, including JSON parsing, is rethrown under the same
            // context message.
            throw new WrappedCauseRuntimeException("Load configuration from storage - Context not found");
        }
        return EmptyConfiguration.INSTANCE;
    }


    public static class EntryIterator implements Iterator<Pair<String, Object>>{

        public final Iterator<Map.Entry<String,Object>> entries;

        public EntryIterator(Iterator<Map.Entry<String,Object>> iterator){
            this.entries  = iterator;
        }


        @Override
        public boolean hasNext() {
            return entries.hasNext();
        }

        @Override
        public Pair<String, Object> next() {
            Map.Entry<String,Object> next = entries.next();
            return new Pair<>(next.getKey(), next.getValue());
        }
    }
}
