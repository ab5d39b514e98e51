package com.payu.crashlogger

import android.util.Log

/**
 * The crash logger's own log: verbose lines under the PAYU tag.
 */
object Logger {
    @JvmStatic
    fun log(message: String) {
        if (Log.isLoggable("PAYU", Log.VERBOSE)) {
            Log.v("PAYU", message)
        }
    }
}
