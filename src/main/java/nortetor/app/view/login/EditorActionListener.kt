package nortetor.app.view.login

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

/**
 * Runs the view model's login when the keyboard's Done action fires and consumes that action;
 * other actions return false, so default handling applies.
 */
class EditorActionListener(private val activity: LoginActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.viewModel.login()
            return true
        }
        return false
    }

}
