package nortetor.app.view.photo

import android.content.Intent
import android.view.View
import nortetor.app.common.AppUtils

/**
 * Submit of the ID-proof sheet. Once the sides that AppUtils.buildNumber asks for are picked, the
 * front and back paths go to ImageUploadService as one front-and-back upload; the result comes
 * back as the "TrustBadgeUploadCompleted" broadcast.
 */
class UploadClickListener(private val activityRef: ChooseGalleryAlbumActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val frontPath = activityRef.frontPhotoPath ?: ""
        val backPath = activityRef.backPhotoPath ?: ""
        val ready = when (AppUtils.buildNumber) {
            0 -> frontPath != "" && backPath != ""
            1 -> frontPath != ""
            2 -> backPath != ""
            else -> false
        }
        if (!ready) return
        val intent = Intent(activityRef.applicationContext, ImageUploadService::class.java)
        intent.putExtra("PhotoPageSource", activityRef.pageSource)
        intent.putExtra("ImageUploadUrl", "https://image.example/")
        intent.putExtra(AppUtils.frontAndBackKey, 1)
        intent.putExtra("ImagesPathList", arrayListOf(frontPath, backPath))
        intent.putExtra("TrustBadgeObject", activityRef.trustBadgeObject)
        activityRef.startService(intent)
        activityRef.registerUploadReceiver()
        activityRef.progressDialog?.show()
    }
}
