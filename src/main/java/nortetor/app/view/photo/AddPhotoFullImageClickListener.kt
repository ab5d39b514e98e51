package nortetor.app.view.photo

import android.app.Activity
import android.content.Intent
import android.view.View

/**
 * Submit of the full image preview: uploads the shown photo in ImageUploadService and closes the
 * preview with RESULT_OK.
 */
class AddPhotoFullImageClickListener(private val activity: AddPhotoFullImageActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity.applicationContext, ImageUploadService::class.java)
        intent.putExtra("PhotoPageSource", activity.pageSource)
        intent.putExtra("ImageUploadUrl", "https://image.example/")
        intent.putExtra("ImagesPathList", activity.photoPaths)
        intent.putExtra("TrustBadgeObject", activity.trustBadgeObject)
        activity.startService(intent)
        activity.setResult(Activity.RESULT_OK, Intent())
        activity.finish()
    }
}
