package nortetor.app.view.photo

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import nortetor.app.R
import nortetor.app.common.ImageCompressor
import nortetor.app.databinding.UploadBaseBinding
import nortetor.app.model.entity.PhotoUpload
import nortetor.app.view.BaseLanguageActivity

/**
 * Uploads the photos in ImageUploadService and lists them with their progress. A photo not yet
 * uploaded can be cancelled (CancelUploadClickListener).
 */
class ImagePreviewActivity : BaseLanguageActivity() {

    lateinit var mBinding: UploadBaseBinding
    lateinit var adapter: ImagePreviewAdapter
    var pageSource: String? = null

    /**
     * "ImageUploadedAt" gives the position of the photo just uploaded, in the list as it stands
     * after cancellations.
     */
    val uploadedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val position = intent!!.getIntExtra("ImageUploadedPosition", -1)
            if (position != -1 && position < adapter.images.size) {
                adapter.images[position].isUploaded = true
                adapter.notifyItemChanged(position)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_image_preview)
        pageSource = intent?.getStringExtra("PhotoPageSource")
        val photos: ArrayList<PhotoUpload> = intent?.getParcelableArrayListExtra("PhotosList") ?: ArrayList()

        adapter = ImagePreviewAdapter(this, photos)
        mBinding.rvUploadList.layoutManager = LinearLayoutManager(this)
        mBinding.rvUploadList.adapter = adapter
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadedReceiver, IntentFilter("ImageUploadedAt"))

        val paths = ArrayList<String>()
        photos.forEach {
            paths.add(ImageCompressor.create(this).compressUri(it.sdcardPath).path)
        }
        val intent = Intent(applicationContext, ImageUploadService::class.java)
        intent.putExtra("PhotoPageSource", pageSource)
        intent.putExtra("ImageUploadUrl", "https://image.example/")
        intent.putExtra("ImagesPathList", paths)
        startService(intent)

        mBinding.ibBack.setOnClickListener { closeWithResult() }
        mBinding.tvDone.setOnClickListener { closeWithResult() }
    }

    /**
     * Uploads go on in the service; the chooser screens behind close as well.
     */
    fun closeWithResult() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadedReceiver)
    }
}
