package nortetor.app.common

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import nortetor.app.model.PrefsManager

class FcmTokenListener(private val context: Context) : OnCompleteListener<Any> {
    override fun onComplete(task: Task<Any>) {
        // Nothing is stored or reported when n() is false.
        if (!task.n()) {
            return
        }
        val token = task.result as String
        // The literal text "null" counts as empty. Such tokens are reported, not saved.
        if (token != "null" && token != "") {
            // The token is saved before handleFcmToken runs.
            PrefsManager.getInstance(context).setValue("FCMToken", token,2)
            AppUtils.handleFcmToken(token)
        } else {
            ErrorReporter.create(context).logException("Token# Empty ", "", "")
        }
    }
}
