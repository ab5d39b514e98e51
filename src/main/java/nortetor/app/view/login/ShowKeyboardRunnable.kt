package nortetor.app.view.login

import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * Requests the soft keyboard for the email input with SHOW_IMPLICIT, and does nothing if no input
 * method service is returned.
 */
class ShowKeyboardRunnable(private val activity: LoginActivity) : Runnable {
    override fun run() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(activity.binding.emailInput, InputMethodManager.SHOW_IMPLICIT)
    }

}
