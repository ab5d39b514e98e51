/*
 * Shows one photo full screen, taken from a list of paths passed in the launching intent, and
 * loads it into the image view with Glide. The page source and trust badge extras are stored in
 * fields but are not used to render anything here. Taps on the surrounding frame layout go to an
 * AddPhotoFullImageClickListener, which receives this activity.
 */
package nortetor.app.view.photo

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import com.bumptech.glide.Glide
import nortetor.app.R
import nortetor.app.databinding.PhotoViewBindingBase
import nortetor.app.view.BaseLanguageActivity

class AddPhotoFullImageActivity : BaseLanguageActivity() {

    lateinit var mBinding: PhotoViewBindingBase
    var photoPaths: ArrayList<String>? = null
    var pageSource: String? = null
    var trustBadgeObject: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_add_photo_full_image)

        pageSource = intent?.getStringExtra("PhotoPageSource")
        trustBadgeObject = intent?.getStringExtra("TrustBadgeObject")
        photoPaths = intent?.getStringArrayListExtra("PhotoPath")

        // Only the first path is displayed. A missing or empty list leaves the image view blank
        // and does not close the screen.
        if (photoPaths != null && photoPaths!!.isNotEmpty()) {
            Glide.with(this).load(photoPaths!![0]).into(mBinding.imageView)
        }
        mBinding.frameLayout.setOnClickListener(
            AddPhotoFullImageClickListener(
                this
            )
        )
    }

    companion object {
        const val DEFAULT_VALUE = 0;
    }
}
