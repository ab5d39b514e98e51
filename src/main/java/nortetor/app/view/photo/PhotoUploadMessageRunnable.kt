/*
 * Handles an upload result for ChoosePhotoActivity. A true UploadStatus extra sets RESULT_OK and
 * finishes the activity, and any non-empty UploadMessage extra is then shown as a short toast,
 * even after finishing.
 */
package nortetor.app.view.photo

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import nortetor.app.common.AppUtils

class PhotoUploadMessageRunnable(
    private val intent: Intent?,
    private val activityRef: ChoosePhotoActivity
) : Runnable {
    override fun run() {
        // A null intent throws here.
        val uploadStatus = intent!!.getBooleanExtra("UploadStatus", false)
        if (uploadStatus) {
            activityRef.setResult(Activity.RESULT_OK)
            activityRef.finish()
        }
        val message: String? =
            intent.getStringExtra("UploadMessage")

        if (message != "" && message != null) {
            Toast.makeText(
                activityRef.applicationContext,
                AppUtils.toSpanned(message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
