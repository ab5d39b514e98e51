/*
 * Applies an upload result Intent to ChooseGalleryAlbumActivity. When run, it first hides the
 * progress dialog if it is showing. It then reads the UploadStatus extra, where a missing value
 * counts as failure. It either closes the screen with RESULT_OK or, in uploadMode 1, marks the
 * failed side in red and reopens the bottom sheet. Last, any non-empty UploadMessage is shown as a
 * short toast, even after finish has been called.
 */
package nortetor.app.view.photo

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.widget.Toast
import nortetor.app.R
import nortetor.app.common.AppUtils

class GalleryUploadResultRunnable(private val activityRef: ChooseGalleryAlbumActivity, private val intent: Intent?) : Runnable {
    override fun run() {

        if (activityRef.progressDialog != null) {
            if (activityRef.progressDialog!!.isShowing) {
                activityRef.progressDialog!!.dismiss()
            }
        }

        // The intent must be non-null; the !! throws otherwise, after the progress dialog has
        // already been hidden.
        val uploadStatus = intent!!.getBooleanExtra("UploadStatus", false)
        // In uploadMode 1 a successful upload closes the screen with RESULT_OK. On failure,
        // AppUtils.buildNumber 1 marks the front side as failed, build 2 the back side, and any
        // other value leaves the screen open.
        if (activityRef.uploadMode == 1) {
            when {
                !uploadStatus && AppUtils.buildNumber == 1 -> {
                    activityRef.frontSideLayout?.setBackgroundResource(R.drawable.error_layout)
                    activityRef.frontImage.setImageResource(R.drawable.error_image)
                    activityRef.frontText.setText(R.string.upload_unsuccessful_try_again)
                    activityRef.frontText.setTextColor(activityRef.resources.getColor(R.color.red_error))
                    activityRef.frontText.gravity = Gravity.CENTER_VERTICAL
                    // Reopens the bottom sheet with the front side shown in its error state.
                    activityRef.bottomSheetDialog.show()
                }
                !uploadStatus && AppUtils.buildNumber == 2 -> {
                    activityRef.backSideLayout?.setBackgroundResource(R.drawable.error_layout)
                    activityRef.backImage.setImageResource(R.drawable.error_image)
                    activityRef.backText.setText(R.string.upload_unsuccessful_try_again)
                    activityRef.backText.setTextColor(activityRef.resources.getColor(R.color.red_error))
                    activityRef.backText.gravity = Gravity.CENTER_VERTICAL
                    activityRef.bottomSheetDialog.show()
                }
                uploadStatus -> {
                    // On success the sheet is closed first if it is open, and then RESULT_OK goes
                    // back to the caller.
                    if (activityRef.bottomSheetDialog.isShowing)
                        activityRef.bottomSheetDialog.dismiss()
                    activityRef.setResult(Activity.RESULT_OK)
                    activityRef.finish()
                }
            }
        } else {
            if (uploadStatus) {
                activityRef.setResult(Activity.RESULT_OK)
                activityRef.finish()
            }
        }

        val message: String? =
            intent.getStringExtra("UploadMessage")

        // Both null and empty messages show nothing; the text is passed through AppUtils.toSpanned
        // before display.
        if (message != "" && message != null) {
            Toast.makeText(
                activityRef.applicationContext,
                AppUtils.toSpanned(message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
