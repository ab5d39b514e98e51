/*
 * Dialog button handler that closes the dialog, then asks the system for a single permission. The
 * answer reaches the activity's onRequestPermissionsResult together with requestCode.
 */
package nortetor.app.view.photo

import android.view.View
import androidx.core.app.ActivityCompat

internal class PermissionRequestClickListener(
    private val builder: androidx.appcompat.app.AlertDialog,
    private val activity: ChooseGalleryAlbumActivity,
    private val permissions: String,
    private val requestCode: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        builder.dismiss()
        ActivityCompat.requestPermissions(
            activity, arrayOf(permissions),
            requestCode
        )
    }

}
