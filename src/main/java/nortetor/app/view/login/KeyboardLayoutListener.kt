package nortetor.app.view.login

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import nortetor.app.R

/**
 * Watches layout passes on the OTP screen to tell whether the soft keyboard is open, and
 * re-anchors the resend layout below otpLayout while it shows or at the parent's bottom otherwise.
 * The activity flags permissionRequested and verifying act as a pair recording which anchor is
 * applied. Because of them, the params change only on a transition, not on every pass.
 */
class KeyboardLayoutListener(private val activity: LoginOTPVerifyActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val r = Rect()
        activity.binding.rootLayout.getWindowVisibleDisplayFrame(r)

        // Keyboard is considered open when it covers more than 15% of the screen
        val heightDiff = activity.binding.rootLayout.rootView.height - (r.bottom)
        // For example, a 2000 px root whose visible frame ends at 1400 gives a 600 px difference,
        // which is above the 300 px threshold, so the keyboard counts as open.
        if (heightDiff > activity.binding.rootLayout.rootView.height * 0.15) {
            if (!activity.permissionRequested) {
                val params = activity.binding.resendLayout.layoutParams as ConstraintLayout.LayoutParams
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                params.topToBottom = R.id.otpLayout

                activity.binding.resendLayout.layoutParams = params
                activity.permissionRequested = true
                activity.verifying = false
            }
        } else {
            if (!activity.verifying) {
                val params = activity.binding.resendLayout.layoutParams as ConstraintLayout.LayoutParams
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                params.topToBottom = ConstraintLayout.LayoutParams.UNSET

                activity.binding.resendLayout.layoutParams = params

                activity.verifying = true
                activity.permissionRequested = false
            }
        }
    }

}
