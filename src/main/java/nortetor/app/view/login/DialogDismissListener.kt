package nortetor.app.view.login

import android.app.Dialog
import android.view.View

/**
 * Cancels the given dialog on click; unlike dismiss, cancel also notifies the dialog's cancel
 * listener.
 */
class DialogDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.cancel()
    }
}
