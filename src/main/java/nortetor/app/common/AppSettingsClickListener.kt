/*
 * Closes the given dialog and opens this app's details screen in system settings. The action is
 * replaced before launch, so the settings action, with a package URI for this app, is what gets
 * started.
 */
package nortetor.app.common

import android.app.Activity
import android.content.Intent
import android.content.Intent.ACTION_OPEN_DOCUMENT
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog

class AppSettingsClickListener(private val builder: AlertDialog,private val context: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        builder.dismiss()
        var myAppSettings = Intent(ACTION_OPEN_DOCUMENT)
        myAppSettings.action= Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        myAppSettings.data= Uri.fromParts("package",context.packageName,null)
        context.startActivity(myAppSettings)
    }
}
