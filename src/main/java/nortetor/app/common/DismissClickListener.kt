/*
 * Click listener that dismisses the given dialog and does nothing else.
 */
package nortetor.app.common

import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissClickListener(
    private val builder: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        builder.dismiss()
    }
}
