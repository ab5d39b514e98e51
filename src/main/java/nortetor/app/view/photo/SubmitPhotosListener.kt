/*
 * Click handler that submits the photos chosen on the profile-photo screen. It first compresses
 * every photo into a file and collects the paths, then branches on pageSource. For
 * registrationAddPhoto it hands the paths to ImageUploadService and closes the screen with
 * RESULT_OK. For add_photo it opens ImagePreviewActivity for a result. Any other value only runs
 * the compression.
 */
package nortetor.app.view.photo

import android.app.Activity
import android.content.Intent
import android.view.View

import nortetor.app.common.ImageCompressor
import nortetor.app.view.HomeScreenActivity

class SubmitPhotosListener(val activity: ChooseProfilePhotoActivity) : View.OnClickListener {
    override fun onClick(p0: View?) {
        val scaledPathArray = arrayListOf<String>()

        // photos!! throws if the list is null; each compressUri call returns its file directly, so
        // all compression finishes on the click thread, in list order.
        activity.photos!!.forEach {
            val compressedFile = ImageCompressor.create(activity).compressUri(it.sdcardPath)
            scaledPathArray.add(compressedFile.path)
        }

        // pageSource!! throws on null, and this comparison is exact and case-sensitive, unlike the
        // ignoreCase checks below.
        if (activity.pageSource!! == "registrationAddPhoto") {
            val boundIntent = Intent(activity.applicationContext, ImageUploadService::class.java)
            boundIntent.putExtra("PhotoPageSource", activity.pageSource)
            boundIntent.putExtra("MainPhotoPosition", activity.selectedPosition)
            boundIntent.putExtra("ImageUploadUrl", "https://image.example/")
            boundIntent.putExtra("ImagesPathList", scaledPathArray)
            activity.startService(boundIntent)

            // Inside this branch pageSource already matches registrationAddPhoto, so this case
            // always runs and sets pendingLocaleUpdate before finishing.
            if (activity.pageSource.equals("registrationAddPhoto", true) ||
                activity.pageSource.equals("add_photo", true)
            ) {
                HomeScreenActivity.pendingLocaleUpdate = true
                activity.setResult(Activity.RESULT_OK, Intent())
                activity.finish()
            } else {
                activity.setResult(Activity.RESULT_OK, Intent())
                activity.finish()
            }
        } else if (activity.pageSource.equals("add_photo")) {
            val previewIntent = Intent(activity.applicationContext, ImagePreviewActivity::class.java)
            previewIntent.putExtra("PhotoPageSource", activity.pageSource)
            previewIntent.putParcelableArrayListExtra("PhotosList", activity.photos)
            activity.startActivityForResult(previewIntent, activity.REQUEST_CODE)
        }
    }
}
