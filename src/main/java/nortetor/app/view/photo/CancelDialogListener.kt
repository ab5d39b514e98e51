/*
 * Click handler that dismisses the given AlertDialog, whatever view was clicked.
 */
package nortetor.app.view.photo

import android.view.View

import androidx.appcompat.app.AlertDialog

class CancelDialogListener(val builder: AlertDialog) : View.OnClickListener {
    override fun onClick(p0: View?) = builder.dismiss()
}
