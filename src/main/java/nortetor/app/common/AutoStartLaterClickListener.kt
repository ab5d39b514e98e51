/*
 * Handles postponing the auto-start prompt. It sets both preference flags to true, cancels the
 * dialog and removes the handler's pending runnable so it does not fire afterwards.
 */
package nortetor.app.common

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.view.View
import nortetor.app.model.PrefsManager

class AutoStartLaterClickListener(private val context: Context, private val dialog: Dialog, private val handler: Handler, private val runnable: Runnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        PrefsManager.getInstance(context).putValue("AutoStartNotifyEnabled", true,2)
        PrefsManager.getInstance(context).putValue("AutoStartLaterClicked", true,2)
        dialog.cancel()
        handler.removeCallbacks(runnable)
    }
}
