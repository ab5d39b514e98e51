/*
 * Runs the same steps as AutoStartClickListener on click. It records that the auto-start prompt
 * was answered and tries to open the maker's auto-start settings screen. It then closes the dialog
 * and removes the handler's pending runnable. Xiaomi, Oppo and Vivo each map to a fixed component,
 * matched on Build.MANUFACTURER without regard to case.
 */
package nortetor.app.common

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Handler
import android.view.View
import nortetor.app.model.PrefsManager

class AutoStartDialogListener(private val context: Context, private val dialog: Dialog, private val handler: Handler, private val runnable: Runnable) : View.OnClickListener{
    override fun onClick(v: View?) {
        try {
            PrefsManager.getInstance(context).putValue("AutoStartNotifyEnabled", true,2)
            println("jodiii_check_value:::${PrefsManager.getInstance(context).getValue("AutoStartNotifyEnabled", false)}")
            // Clearing this flag undoes the true value AutoStartLaterClickListener stores when the
            // user postpones.
            PrefsManager.getInstance(context).putValue("AutoStartLaterClicked", false,2)
            val intent = Intent()
            val manufacturer: String = Build.MANUFACTURER
            if ("xiaomi".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
            } else if ("oppo".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                )
            } else if ("vivo".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName(
                    "com.iqoo.secure",
                    "com.iqoo.secure.MainGuideActivity."
                )
            }

            // The screen is started only if at least one activity resolves; other manufacturers
            // leave the intent without a component.
            val listt: MutableList<ResolveInfo> = context.getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            if (listt.size > 0) {
                context.startActivity(intent)
            }
        } catch (exception: java.lang.Exception) {
        }
        // After the try, whose catch ignores the exception, so the dialog closes and the runnable
        // is dropped even when a launch throws.
        dialog.cancel()
        handler.removeCallbacks(runnable)
    }
}
