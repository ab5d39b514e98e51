/*
 * Click listener that only dismisses the dialog it was given.
 */
package nortetor.app.common

import android.view.View
import androidx.appcompat.app.AlertDialog

class BuilderDismissListener(private val builder: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        builder.dismiss()
    }
}
