package nortetor.app.view.login

import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.auth.api.credentials.Credential

/**
 * Handles the result of the phone-number hint picker.
 */
class HintResultCallback(private val activity: LoginActivity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult?) {
        if (result != null) {
            val data = result.data
            if (data != null) {
                val credential = data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)

                val phoneCheck = credential?.id
                // With no usable number, open the keyboard after 500 ms so the number can be typed
                // instead.
                if (phoneCheck != null && phoneCheck != "") {
                    // Drop the first three characters of the picked number
                    val phone = phoneCheck.substring(3)
                    // A 13-character id leaves a 10-character number.
                    activity.viewModel.mobileNumber.set(phone)

                } else {
                    Handler(Looper.getMainLooper()).postDelayed(ShowKeyboardRunnable(activity), 500)
                }
            }
        }
    }
}
