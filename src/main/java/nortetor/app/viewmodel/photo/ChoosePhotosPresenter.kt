/*
 * Handles the choose-photos screen's actions. Finishing a selection sets a flag for
 * HomeScreenActivity when the screen was opened from registration. Opening the gallery album
 * picker needs storage permission. Without it, the presenter either shows the activity's rationale
 * dialog or records a denied flag in preferences and requests the permission. The activity
 * supplies the permission name, request codes and page source that every step reads.
 */
package nortetor.app.viewmodel.photo

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import nortetor.app.R
import nortetor.app.analytics.AppAnalytics
import nortetor.app.model.PrefsManager
import nortetor.app.model.entity.GalleryItem
import nortetor.app.view.HomeScreenActivity
import nortetor.app.view.photo.ChooseGalleryAlbumActivity
import nortetor.app.view.photo.ChoosePhotosFromActivity
import nortetor.app.view.photo.RetryInitRunnable

class ChoosePhotosPresenter(val activity: ChoosePhotosFromActivity) {
    var selectedPhotos = ArrayList<GalleryItem>()
    var allPhotos = ArrayList<GalleryItem>()

    fun finishPhotoSelection() {
        val source = activity.photoPageSource
        // The case-insensitive match means any capitalisation of registrationAddPhoto sets
        // pendingPhotoSkip before the screen closes.
        if (source?.equals("registrationAddPhoto", ignoreCase = true) == true) {
            HomeScreenActivity.pendingPhotoSkip = true
            activity.finish()
            return
        }
        activity.finish()
    }

    fun openGalleryOrRequestPermission() {
        val permission = activity.storagePermission

        val hasPermission =
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

        if (hasPermission) {
            val intent = Intent(activity.applicationContext, ChooseGalleryAlbumActivity::class.java)
            intent.putExtra("PhotoPageSource", activity.photoPageSource)
            intent.putExtra("FronPhotoPermission", true)
            activity.startActivityForResult(intent, activity.galleryRequestCode)

            // Handler() binds to the calling thread's Looper, so RetryInitRunnable runs on that
            // thread about 2000 ms after the picker is launched.
            Handler().postDelayed(
                RetryInitRunnable(activity),
                2000
            )
        } else {
            val shouldShowRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent denial, so both cases fall to the else branch.
            if (shouldShowRationale) {
                // User denied once, show rationale dialog
                activity.showPermissionDialogWithAction(
                    activity.getString(R.string.permission_camera_access_required),
                    "noContent",
                    activity.getString(R.string.storage_alert),
                    activity.getString(R.string.permission_continue),
                    activity.getString(R.string.not_now),
                    permission,
                    activity.storagePermissionRequestCode
                )
            } else {
                val galleryPermissionPrefs = PrefsManager.getInstance(activity.applicationContext)
                // The flag is written before every direct request, including the first one.
                galleryPermissionPrefs.putValue("galler_permission_denied", true, 1)
                // Request the permission directly
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(permission),
                    activity.storagePermissionRequestCode
                )
            }
        }

        // Track the photo choice when coming from the registration add-photo screen
        val source = activity.photoPageSource
        // Tracked whatever the permission outcome, but with a case-sensitive contains, unlike the
        // case-insensitive equals check in finishPhotoSelection.
        if (source != null && source.contains("registrationAddPhoto")) {
            AppAnalytics.trackEvent(activity, "Registration", "addphoto-phonepicture", "Submitted")
        }
    }


}
