package nortetor.app.view.login

import android.view.View

/**
 * Reveals the OTP screen's resend layout when run, but skips this once the activity is finishing.
 */
class DelayedShowRunnable(private val activity: LoginOTPVerifyActivity) : Runnable {
    override fun run() {
        if (!activity.isFinishing) {
            activity.binding.resendLayout.visibility = View.VISIBLE
        }
    }

}
