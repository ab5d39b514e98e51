package nortetor.app.view.login

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

/**
 * Runs the view model's OTP verification when the keyboard's Done action fires and consumes that
 * action; other actions return false, so default handling applies.
 */
class OtpEditorActionListener(private val activity: LoginOTPVerifyActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.viewModel.verifyOtp()
            return true
        }
        return false
    }
}
