/*
 * Reports handled errors to Firebase Crashlytics, tagged with the "MatriId" stored in
 * PrefsManager, and sets up Crashlytics user data. create builds an instance and fills the shared
 * language field, which configureCrashlytics writes to the Crashlytics log. Both methods read the
 * ID through the context given to the constructor.
 */
package nortetor.app.common

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import nortetor.app.model.PrefsManager

open class ErrorReporter {
    var context: Context

    var matriId: String? = null

    open fun logException(
        exception: String,
        subcategory: String,
        errorMsg: String
    ) {
        var context = context
        try {
            // Subcategory "Login" with ID "M1" gives the key "Login##M1", with errorMsg as its
            // value. Any exception here is printed, not rethrown.
            var matriId = PrefsManager.getInstance(context).getValue("MatriId","") as String?
            FirebaseCrashlytics.getInstance().setCustomKey(
                subcategory
                    .toString() + "##" + matriId,
                errorMsg.toString()
            )
            FirebaseCrashlytics.getInstance().recordException(Throwable(exception.toString()))
            Log.d("TAG", "TrackLognew: exception end ")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun configureCrashlytics() {
        FirebaseCrashlytics.getInstance().setCustomKey("", "")
        FirebaseCrashlytics.getInstance().setUserId("")
        FirebaseCrashlytics.getInstance().setCustomKey( "", "")
        FirebaseCrashlytics.getInstance().log("")
        // language is shared companion state. If create was never called, it is null and the line
        // reads "Lang~~null".
        FirebaseCrashlytics.getInstance().log(
            "Lang~~$language"
        )
        var context = context
        matriId = PrefsManager.getInstance(context).getValue("MatriId","") as String?
        if (matriId != null && matriId != "") {
            FirebaseCrashlytics.getInstance().setUserId(matriId!!)
        }
    }

    companion object {
        var language: String? = null

        @JvmStatic
        fun create(context: Context): ErrorReporter {
            val res = ErrorReporter(context)
            language = AppUtils.getLanguage(context)
            return res
        }
    }

    constructor(context: Context) {
        this.context = context
    }
}
