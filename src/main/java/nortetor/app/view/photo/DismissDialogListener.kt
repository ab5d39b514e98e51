/*
 * Click handler that dismisses the given AlertDialog and ignores the clicked view argument.
 */
package nortetor.app.view.photo

import android.view.View

import androidx.appcompat.app.AlertDialog

class DismissDialogListener(val builder: AlertDialog) : View.OnClickListener {
    // region - Public Methods
    override fun onClick(p0: View?) {
        builder.dismiss()
    }
}
