// Stand-in for com.google.firebase:firebase-crashlytics (the registry does not serve it): the
// members the app calls. The report (custom keys, user id, log lines) goes to the device log with
// each recorded exception instead of to the Crashlytics servers.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    private val customKeys = LinkedHashMap<String, String>()
    private val logLines = ArrayList<String>()
    private var userId = ""

    fun setCustomKey(key: String, value: String) {
        synchronized(this) { customKeys[key] = value }
    }

    fun setUserId(identifier: String) {
        userId = identifier
    }

    fun log(message: String) {
        synchronized(this) { logLines.add(message) }
    }

    fun recordException(throwable: Throwable) {
        synchronized(this) {
            Log.w("Crashlytics", "Non-fatal for user '$userId', keys $customKeys, log $logLines", throwable)
        }
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
