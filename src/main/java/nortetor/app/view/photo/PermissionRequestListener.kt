/*
 * Click handler that dismisses the dialog and then asks the system for one runtime permission on
 * behalf of the activity.
 */
package nortetor.app.view.photo

import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

class PermissionRequestListener(
    val builder: AlertDialog,
    val activity: ChoosePhotosFromActivity,
    val permissions: String,
    val requestCode: Int,
) : View.OnClickListener {
    // region - Public Methods
    override fun onClick(p0: View?) {
        builder.dismiss()
        // The outcome comes back to the activity's onRequestPermissionsResult under this
        // requestCode.
        ActivityCompat.requestPermissions(activity, arrayOf(permissions), requestCode)
    }
}
