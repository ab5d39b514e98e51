/*
 * Keeps primitive values in one private SharedPreferences file behind a lazily created singleton.
 * getInstance must run first: it creates the instance and fills the companion's preferences and
 * editor fields, which clear, getValue and putValue all read, so calling those earlier throws on
 * the unset lateinit fields. One editor is reused for every write.
 */
package nortetor.app.model

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Utility class to manage local file shared preferences
 * Do not attempt to save any non-primitive objects here
 */
class PrefsManager  {

    companion object {
        lateinit var instance: PrefsManager

        fun getInstance(context: Context): PrefsManager {
            // Only the first call sets things up; later calls return the same instance and ignore
            // the context they pass.
            if(!Companion::instance.isInitialized) {
                instance = PrefsManager()
                sharedPreferences = context.getSharedPreferences("AppLocalData", Context.MODE_PRIVATE)
                editor = sharedPreferences.edit()

                Log.d("PrefCalled", "instance")
            }
                return instance

        }


        lateinit var sharedPreferences: SharedPreferences

        lateinit var editor: SharedPreferences.Editor

        val sharedPreferences1: SharedPreferences
            get() = sharedPreferences
    }

    fun clear() {
        // Clearing followed by apply queues removal of every entry without waiting for the disk
        // write.
        editor.clear()
        editor.apply()
    }

    /**
     * Looks the key up in a snapshot of all stored entries, so a stored value comes back with its
     * saved type, and defValue comes back only when the key is absent.
     */
    fun getValue(key: String, defValue: Any): Any? {
        return if (sharedPreferences.all.containsKey(key)) {
            sharedPreferences.all[key]
        } else defValue

    }


    /**
     * Only String, Int, Boolean, Long and Float are accepted; any other type throws before the
     * editor receives a value.
     */
    fun putValue(key: String, value: Any, apply: Int) {
        if (value is String) {
            editor.putString(key, value)
        } else if (value is Int) {
            editor.putInt(key, value)
        } else if (value is Boolean) {
            editor.putBoolean(key, value)
        } else if (value is Long) {
            editor.putLong(key, value)
        } else if (value is Float) {
            editor.putFloat(key, value)
        } else {
            throw RuntimeException("Attempting to save non-primitive preference")
        }

        // 1 writes asynchronously, anything else writes synchronously
        if (apply == 1) {
            editor.apply()
        } else {
            editor.commit()
        }
    }

}
