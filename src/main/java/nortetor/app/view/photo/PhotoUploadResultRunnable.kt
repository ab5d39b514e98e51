/*
 * Finishes ChoosePhotoActivity with RESULT_OK when the intent's UploadStatus extra is true; a
 * missing or false status leaves it open.
 */
package nortetor.app.view.photo

import android.app.Activity
import android.content.Intent

class PhotoUploadResultRunnable(private val intent: Intent?, private val activityRef: ChoosePhotoActivity) : Runnable {
    override fun run() {
        val uploadStatus = intent!!.getBooleanExtra("UploadStatus", false)
        if (uploadStatus) {
            activityRef.setResult(Activity.RESULT_OK)
            activityRef.finish()
        }
    }
}
