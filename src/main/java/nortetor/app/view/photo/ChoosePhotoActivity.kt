/*
 * Shows the photos of one album in a grid and lets the user pick some to upload. AlbumPhotosLoader
 * reports the photos through onPhotosLoaded, which stores them in the view model and builds the
 * adapter. Taps arrive through onItemClick and onItemLongClick. For the horoscope and trust badge
 * sources they allow only one selection. For every other source they allow several, limited by a
 * stored maximum. Two local broadcast receivers dismiss the progress dialog and pass upload
 * results or messages to runnables on the UI thread, and onDestroy unregisters both. The
 * isWaitingForResult flag decides whether a successful result from another screen closes this one
 * or shows the progress dialog.
 */
package nortetor.app.view.photo

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.databinding.PhotoPickerBindingBase
import nortetor.app.model.PrefsManager
import nortetor.app.model.entity.PhotoUpload
import nortetor.app.view.BaseLanguageActivity
import nortetor.app.viewmodel.photo.ChoosePhotoViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChoosePhotoActivity : BaseLanguageActivity(), GalleryPhotosAdapter.OnPhotoClickListener, AlbumPhotosLoader.PhotosLoadedCallback {

    val REQUEST_CODE = 1001
    lateinit var mBinding: PhotoPickerBindingBase
    lateinit var mViewModel: ChoosePhotoViewModel
    lateinit var mAdapter: GalleryPhotosAdapter
    var pageSource: String? = null
    var trustBadgeObject: String? = null
    var progressDialog: ProgressDialog? = null
    var isUploading = false
    var isWaitingForResult = false
    var maxPhotoCount = 0
    var initialPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_choose_photo)
        mViewModel = ChoosePhotoViewModel(this)
        mBinding.viewModel = mViewModel

        pageSource = intent?.getStringExtra("PhotoPageSource")
        trustBadgeObject = intent?.getStringExtra("TrustBadgeObject")
        val tempAlbumName = intent?.getStringExtra("SelectedAlbumName")
        // mViewModel.photoList and mAdapter stay unset until the loader calls onPhotosLoaded, so
        // the selection methods depend on that callback having run first.
        AlbumPhotosLoader(applicationContext, tempAlbumName, this)
        // A missing extra falls back to DEFAULT_VALUE (0). The !! throws only if the intent itself
        // is null.
        initialPosition = intent?.getIntExtra(AppUtils.frontAndBackKey, DEFAULT_VALUE)!!
        // Defaults to 10 when the preference is absent. The cast assumes the stored value is an
        // Int.
        maxPhotoCount = PrefsManager.getInstance(this).getValue("MaximumPhotoCount", 10) as Int
        if (pageSource.equals("HoroscopeFromGallery", ignoreCase = true)) {
            mBinding.textView1.text = AppUtils.toSpanned(getString(R.string.add_horoscope_title))
        }
        if (pageSource.equals("HoroscopeFromGallery", ignoreCase = true) || pageSource.equals(
                "TrustBadgeUpload",
                ignoreCase = true
            )
        ) {
            // These two sources allow a single selection, so the second text line is hidden for
            // them.
            mBinding.textView2.visibility = View.GONE
        }

        progressDialog = ProgressDialog(this).apply {
            setMessage(getString(R.string.loading))
        }

        mBinding.imageView.setOnClickListener(ChoosePhotoCloseListener(this))
    }


    val photoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            progressDialog?.let {
                if (it.isShowing) it.dismiss()
            }
            // The dialog is dismissed before the result runnable is posted, so it does not stay
            // over the result the runnable shows.
            runOnUiThread(PhotoUploadResultRunnable(intent, this@ChoosePhotoActivity))
        }
    }

    val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            progressDialog?.let {
                if (it.isShowing) it.dismiss()
            }
            runOnUiThread(PhotoUploadMessageRunnable(intent, this@ChoosePhotoActivity))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(photoReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
        isUploading = false
        isWaitingForResult = false
    }

    override fun onItemClick(position: Int) {
        // The horoscope and trust badge sources use single selection, and every other source uses
        // capped multi-selection.
        if (pageSource.equals("HoroscopeFromGallery", ignoreCase = true) || pageSource.equals(
                "TrustBadgeUpload",
                ignoreCase = true
            )
        ) {
            toggleItemSelected(position)
        } else {
            updateSelection(position)
        }
    }

    override fun onItemLongClick(position: Int) {
        // A long press behaves exactly like a tap.
        if (pageSource.equals("HoroscopeFromGallery", ignoreCase = true) || pageSource.equals(
                "TrustBadgeUpload",
                ignoreCase = true
            )
        ) {
            toggleItemSelected(position)
        } else {
            updateSelection(position)
        }
    }

    /**
     * Toggles the tapped photo and counts the selected photos. It adds that count to the stored
     * number of photos already added and compares the total against maxPhotoCount. For example,
     * with 8 already added, a maximum of 10 and 2 selected, tapping a third gives 8 + 3 = 11,
     * which is over 10. The new selection is then undone, the count drops back to 2, and the
     * warning toast appears.
     */
    fun updateSelection(position: Int) {
        Log.d("PageeeFrom", "" + pageSource)
        val photos = mViewModel.photoList!!
        photos[position].isSeleted = !photos[position].isSeleted
        var selectedCount = 0
        for (photo in photos) {
            if (photo.isSeleted) selectedCount++
        }
        val photoCount = (PrefsManager.getInstance(applicationContext).getValue(
            "AddedPhotoCount",
            0
        ) as Int) + selectedCount
        // Undo the selection when it would exceed the allowed photo count
        if (photoCount > maxPhotoCount) {
            // This decrements only when the tap had just selected the photo. A deselection was
            // never counted, so it needs no adjustment.
            if (photos[position].isSeleted) selectedCount--
            mViewModel.photoList!![position].isSeleted=false
            Toast.makeText(
                this,
                AppUtils.toSpanned(getString(R.string.max_photo_warn, maxPhotoCount.toString())),
                Toast.LENGTH_SHORT
            ).show()
        }
        mAdapter.notifyDataSetChanged()
        // The upload bar is shown only while something is selected, and its label switches to the
        // plural form from two photos up.
        if (selectedCount > 0) {
            mBinding.frameLayout.visibility = View.VISIBLE
            if (selectedCount >= 2) {
                mBinding.textView3.text = AppUtils.toSpanned(getString(R.string.upload_photos))
            } else {
                mBinding.textView3.text = AppUtils.toSpanned(getString(R.string.upload_photo))
            }
        } else {
            mBinding.frameLayout.visibility = View.GONE
        }
    }

    /**
     * Clears every photo and then sets only the tapped one, so at most one photo is ever selected.
     * Tapping the photo that is already selected leaves nothing selected and hides the upload bar.
     */
    fun toggleItemSelected(position: Int) {
        val photos = mViewModel.photoList!!
        val isSelected = !photos[position].isSeleted
        for (photo in photos) {
            photo.isSeleted = false
        }
        photos[position].isSeleted = isSelected
        mAdapter.notifyDataSetChanged()
        mBinding.frameLayout.visibility = if (isSelected) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes, or non-OK results, are ignored.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // When no upload result is pending, the activity returns RESULT_OK with an empty
            // intent and closes. Otherwise it keeps the progress dialog up until a broadcast
            // receiver dismisses it.
            if (!isWaitingForResult) {
                setResult(Activity.RESULT_OK, Intent())
                finish()
            } else {
                // The !! relies on progressDialog having been created in onCreate.
                if (!progressDialog?.isShowing!!) progressDialog?.show()
            }
        }
    }

    override fun onPhotosLoaded(result: ArrayList<PhotoUpload>) {
        // The loader may call back off the main thread, so the UI work is moved to
        // Dispatchers.Main.
        GlobalScope.launch(Dispatchers.Main) {
            // Skips updating the views if the activity began closing while the photos were
            // loading.
            if (!isFinishing) {
                mViewModel.photoList = result
                mAdapter = GalleryPhotosAdapter(this@ChoosePhotoActivity, result)
                mAdapter.listener = this@ChoosePhotoActivity
                mBinding.gridView.adapter = mAdapter
                mBinding.progressBar.visibility = View.GONE
            }
        }
    }


    companion object {
        const val DEFAULT_VALUE = 0;
    }
}
