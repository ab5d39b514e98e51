package nortetor.app.view.login

import android.view.MotionEvent
import android.view.View
import androidx.activity.result.IntentSenderRequest
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.HintRequest
import nortetor.app.R

/**
 * On any touch of the bound view, sets the mobile-number prompt. The first time only, it also
 * launches the Play services phone-number hint picker through the activity's phoneHintLauncher,
 * whose result is delivered to the callback registered with that launcher.
 */
class PhoneHintTouchListener(private val activity: LoginActivity) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        activity.binding.signUpLink.text = activity.getString(R.string.enter_mobile_no)

        // activity.flag is set right after launching, so later touch events, including the move
        // and up events of the same gesture, open no second picker.
        if (!activity.flag) {
            val hintRequest = HintRequest.Builder()
                    .setHintPickerConfig(
                            CredentialPickerConfig.Builder()
                                    .setShowCancelButton(true)
                                    .setShowAddAccountButton(false)
                                    .build()
                    )
                    .setPhoneNumberIdentifierSupported(true)
                    .setEmailAddressIdentifierSupported(false)
                    .build()

            val intent = Credentials.getClient(activity).getHintPickerIntent(hintRequest)
            activity.phoneHintLauncher.launch(IntentSenderRequest.Builder(intent.intentSender).build())
            activity.flag = true
        }

        // Returning false leaves the event unconsumed, so the view still gets its normal focus and
        // click handling.
        return false
    }
}
