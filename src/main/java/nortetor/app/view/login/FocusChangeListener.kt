package nortetor.app.view.login

import android.view.View

/**
 * On each focus change, a null or empty title text shows the forgot-password link and disables the
 * email input. Any other title hides the link and enables the input.
 */
class FocusChangeListener(private val activity: LoginActivity) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (activity.binding.titleText.text == null || activity.binding.titleText.text.equals("")) {
            activity.binding.forgotPasswordLink.visibility = View.VISIBLE
            activity.binding.emailInput.isEnabled = false
        } else {
            activity.binding.forgotPasswordLink.visibility = View.GONE
            activity.binding.emailInput.isEnabled = true
        }
    }
}
