/*
 * When the dialog is shown, colours the text of its positive and negative buttons with the orange
 * colour resource. Doing it in onShow means the buttons already exist when getButton is called.
 */
package nortetor.app.common

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import nortetor.app.R

class DialogButtonColorListener(private val alertDialog: AlertDialog,private val activity:Activity) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.orange))
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.orange))
    }
}
