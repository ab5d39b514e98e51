package com.soltefen.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one private SharedPreferences file. Writes use apply, so they reach disk asynchronously
 * but later reads in this process see them.
 */
public class ConfigStore {

    public SharedPreferences preferences;

    /**
     * Creates a new instance of {@link ConfigStore} backed by the "SoltefenConfiguration.xml" shared preferences
     */
    public ConfigStore(Context context) {
        preferences = context.getSharedPreferences("SoltefenConfiguration.xml", Context.MODE_PRIVATE);
    }

    /**
     * Stores a configuration action given as a String
     * @param action - The configuration action as a String
     */
    public void putString(String key, String action) {
        preferences.edit().putString(key, action).apply();
    }

    /**
     * Retrieves the configuration action stored in local storage
     */
    public String getString(String key) {
        // Returns null when the key was never stored.
        return preferences.getString(key, null);
    }
}
