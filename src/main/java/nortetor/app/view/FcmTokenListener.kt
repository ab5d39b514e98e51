/*
 * Handles the result of a token request started from the splash screen. Failures and empty results
 * are logged through ErrorReporter. Any other token is saved to preferences under "FCMToken" and
 * copied into AppUtils.fcmToken.
 */
package nortetor.app.view

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import nortetor.app.common.AppUtils
import nortetor.app.common.ErrorReporter
import nortetor.app.model.PrefsManager

class FcmTokenListener(private val activity: SplashScreenActivity) :
    OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        activity.apply {
            if (!task.isSuccessful) {
                ErrorReporter.create(applicationContext)
                    .logException("Token#${task.exception}", "message", task.exception?.message ?: "")
                // A failed task is logged and stops here, so no token is stored.
                return
            }

            val token = task.result
            // The literal text "null" is treated like an empty token.
            if (token.equals("null") || token.equals("")) {
                ErrorReporter.create(applicationContext)
                    .logException("Token# Empty ", "", "")
            } else {
                PrefsManager.getInstance(applicationContext)
                    .putValue("FCMToken", token, 2)
                AppUtils.fcmToken = token
            }
        }
    }
}
