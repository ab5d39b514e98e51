/*
 * Dismisses the dialog, then requests the single permission it was built with. The result comes
 * back to the activity under requestCode.
 */
package nortetor.app.common

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

class PermissionRequestListener(private val builder: AlertDialog,private val activity:Activity,private val permissions:String,private val requestCode:Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        builder.dismiss()
        ActivityCompat.requestPermissions(activity, arrayOf(permissions), requestCode)
    }
}
