package nortetor.app.common

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import nortetor.app.model.PrefsManager

class FcmTokenListener(private val context: Context) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        // Nothing is stored or reported when the task failed.
        if (!task.isSuccessful) {
            return
        }
        val token = task.result as String
        // The literal text "null" counts as empty. Such tokens are reported, not saved.
        if (token != "null" && token != "") {
            // The token is saved before it is cached in AppUtils.
            PrefsManager.getInstance(context).putValue("FCMToken", token,2)
            AppUtils.fcmToken = token
        } else {
            ErrorReporter.create(context).logException("Token# Empty ", "", "")
        }
    }
}
