/*
 * Click handler that runs the activity's gallery permission check, marks the front side as current
 * and dismisses the bottom sheet.
 */
package nortetor.app.view.photo

import android.view.View

class GalleryAlbumSubmitListener(private val activityRef: ChooseGalleryAlbumActivity) : View.OnClickListener {

    override fun onClick(v: View?) {

        activityRef.checkGalleryPermission()
        activityRef.isFrontSide = true
        activityRef.bottomSheetDialog.dismiss()
        // pageSource must be non-null here; a TrustBadgeUpload source also adds one back-press
        // step.
        if (activityRef.pageSource!!.contains("TrustBadgeUpload")) {
            activityRef.backPressState = activityRef.backPressState.inc()
        }
    }
}
