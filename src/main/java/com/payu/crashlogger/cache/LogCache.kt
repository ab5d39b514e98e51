package com.payu.crashlogger.cache

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

typealias LogList = JSONArray

class LogCache(private var context: Context?) {

    /**
     * A null context leaves preferences null, and the editor lookup below then throws.
     */
    private val preferences: SharedPreferences? = context?.getSharedPreferences("PAYU_CRASHLYTICS_APP_PREF", Context.MODE_PRIVATE)

    private val editor: SharedPreferences.Editor = preferences?.edit()!!

    companion object {
        // on below line creating a volatile instance.
        @Volatile
        private var instance: LogCache? = null

        // on below line creating instance for thread safety.
        fun getInstance(context: Context): LogCache {
            // on below line creating a synchronized block
            if (instance == null) {
                // Double-checked locking: once the instance exists, the context passed to later
                // calls is ignored.
                synchronized(this) {
                    // on below line initializing instance
                    if (instance == null) {
                        instance = LogCache(context)
                    }
                }
            }
            // on below line returning instance
            return instance!!
        }
    }


    fun takeLogs(): LogList {
        var logs = LogList()
        // Read and clear the cached logs under this instance's lock
        synchronized(this) {

            val rawData = preferences?.getString("KEY_PAYU_LOGS", "")

            // An empty stored string means no cached logs and yields an empty array.
            if (rawData!!.isNotEmpty()) logs = LogList(rawData)

            // Remove from cache
            editor.putString("KEY_PAYU_LOGS", "")
            // commit writes synchronously, so the clear is stored before the lock is released and
            // each log is returned once.
            editor.commit()
        }
        return logs
    }

    fun saveLogs(jsonArray: JSONArray) {
        synchronized(this) {
            // Replaces the whole stored array rather than appending, so callers must pass every
            // log to keep.
            editor.putString("KEY_PAYU_LOGS", jsonArray.toString())
            editor.commit()
        }
    }


}
