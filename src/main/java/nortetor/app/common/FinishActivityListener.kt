/*
 * Dialog button handler that finishes the given activity, whichever button was pressed.
 */
package nortetor.app.common

import android.app.Activity
import android.content.DialogInterface

class FinishActivityListener(private val activity: Activity) : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.finish()
    }
}
