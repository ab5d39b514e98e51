package nortetor.app.view.photo

import android.view.View

/**
 * Back side of the ID-proof sheet: the same as GalleryAlbumSubmitListener, for the back photo.
 */
class BottomSheetClickListener(private val activityRef: ChooseGalleryAlbumActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activityRef.checkGalleryPermission()
        activityRef.isFrontSide = false
        activityRef.bottomSheetDialog.dismiss()
        if (activityRef.pageSource!!.contains("TrustBadgeUpload")) {
            activityRef.backPressState = activityRef.backPressState.inc()
        }
    }
}
