package com.soltefen.mobile.view;

import java.util.HashMap;
import java.util.Map;

/**
 * Values keyed by class. A lookup walks up from the given class to its nearest registered
 * superclass, so a subclass of Button finds the value put for Button.
 */
public class TypeMap<V> {

    public final Map<Class<?>, V> values = new HashMap<>();

    public V put(Class<?> type, V value) {
        return values.put(type, value);
    }

    /**
     * @return the value of the nearest registered class, or null when none is registered.
     */
    public V get(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            V value = values.get(c);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
