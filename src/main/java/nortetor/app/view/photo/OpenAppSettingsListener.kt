/*
 * Click handler that dismisses the dialog and then opens the system settings page for the hosting
 * activity's own package.
 */
package nortetor.app.view.photo

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AlertDialog

class OpenAppSettingsListener(
    val builder: AlertDialog,
    val activity: ChoosePhotosFromActivity,
) : View.OnClickListener {
    // region - Public Methods
    override fun onClick(p0: View?) {
        builder.dismiss()
        val intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                // This assignment replaces the constructor's ACTION_OPEN_DOCUMENT, so the intent
                // opens the app-details screen for the package URI set next.
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", activity.packageName, null)
            }
        activity.startActivity(intent)
    }
}
