package nortetor.app.view.photo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import com.bumptech.glide.Glide
import nortetor.app.R
import nortetor.app.databinding.ChooseProfilePhotoBindingBase
import nortetor.app.model.entity.PhotoUpload
import nortetor.app.view.BaseLanguageActivity

/**
 * Shows the photos chosen in ChoosePhotoActivity and lets one of them be picked as the main
 * photo before SubmitPhotosListener uploads them.
 */
class ChooseProfilePhotoActivity : BaseLanguageActivity(), GalleryPhotosAdapter.OnPhotoClickListener {

    val REQUEST_CODE = 1001
    lateinit var mBinding: ChooseProfilePhotoBindingBase
    lateinit var mAdapter: GalleryPhotosAdapter
    var photos: ArrayList<PhotoUpload>? = null
    var pageSource: String? = null
    var selectedPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_choose_profile_photo)
        pageSource = intent?.getStringExtra("PhotoPageSource")
        photos = intent?.getParcelableArrayListExtra("PhotosList")

        mAdapter = GalleryPhotosAdapter(this, photos!!)
        mAdapter.listener = this
        mBinding.gridView.adapter = mAdapter
        selectMainPhoto(0)

        mBinding.imageView1.setOnClickListener(CloseActivityListener(this))
        mBinding.frameLayout.setOnClickListener(SubmitPhotosListener(this))
    }

    /**
     * The selection mark shows the main photo only, and the large view shows it.
     */
    fun selectMainPhoto(position: Int) {
        selectedPosition = position
        photos!!.forEachIndexed { index, photo -> photo.isSeleted = index == position }
        mAdapter.notifyDataSetChanged()
        Glide.with(this).load(photos!![position].sdcardPath).into(mBinding.imageView2)
    }

    override fun onItemClick(position: Int) {
        selectMainPhoto(position)
    }

    override fun onItemLongClick(position: Int) {
        selectMainPhoto(position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }
}
