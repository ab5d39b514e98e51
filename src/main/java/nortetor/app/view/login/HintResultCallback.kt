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
                    // The picked id is "+", the dialling code and the number: the selected country's
                    // code is dropped, and a number of another country loses its first three characters.
                    val dialPrefix = "+" + activity.countryCode
                    val phone = if (phoneCheck.startsWith(dialPrefix)) phoneCheck.substring(dialPrefix.length) else phoneCheck.drop(3)
                    activity.viewModel.mobileNumber.set(phone)

                } else {
                    Handler(Looper.getMainLooper()).postDelayed(ShowKeyboardRunnable(activity), 500)
                }
            }
        }
    }
}
