/*
 * Binds the photo-picker layout and turns a tap on its frame layout into the next step of the
 * photo flow. The public constructor maps the inflated views into an eight-slot array and passes
 * them to PhotoPickerBindingBase. It then sets dirty bit 0x2, so the first executeBindings
 * attaches mCallback1 to frameLayout. On a tap, onClick gathers the selected photos through the
 * view model's activity. Depending on the activity's pageSource, it opens a preview screen,
 * returns a result, opens ChooseProfilePhotoActivity or shows a toast. mDirtyFlags is the shared
 * state, and it is only read or written inside synchronized(this).
 */
package nortetor.app.databinding

import android.content.Intent
import android.content.IntentFilter
import android.os.Parcelable
import android.util.SparseIntArray
import android.view.View
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.ViewDataBinding
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.common.ImageCompressor
import nortetor.app.generated.callback.ClickCallback
import nortetor.app.model.PrefsManager
import nortetor.app.model.entity.PhotoUpload
import nortetor.app.view.photo.AddPhotoFullImageActivity
import nortetor.app.view.photo.ChoosePhotoActivity
import nortetor.app.view.photo.ChooseProfilePhotoActivity
import nortetor.app.viewmodel.photo.ChoosePhotoViewModel

// ChoosePhotoBinding
class ChoosePhotoBinding private constructor(
    bindingDeps: androidx.databinding.DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) :
    PhotoPickerBindingBase(
        bindingDeps,
        root,
        0,
        bindings[1] as FrameLayout?,
        bindings[6] /*gvPhotos*/ as GridView,
        bindings[2] /*ibBack*/ as AppCompatImageView,
        bindings[5] /*pbLoader*/ as ProgressBar,
        bindings[3] /*tvChoosePhotoLbl*/ as AppCompatTextView,
        bindings[4] /*tvMoreThanOneLbl*/ as AppCompatTextView,
        bindings[7] /*tv_upload*/ as AppCompatTextView
    ), ClickCallback.Listener {
    /**
     * Bitmask of pending binding work: 0x1 marks a view-model change and 0x2 the click listener.
     * It holds -1 (every bit set) only until init stores 2.
     */
    var mDirtyFlags: Long = -1
    val rootLayout: ConstraintLayout
    /**
     * Built in init with this binding as its listener and id 1, and attached to frameLayout by
     * executeBindings.
     */
    val mCallback1: View.OnClickListener

    /**
     * mapBindings fills an array of 8 views. Slots 2 to 7 come from sViewsWithIds, and the private
     * constructor reads slots 0 and 1 as the root ConstraintLayout and the frame layout.
     */
    constructor(bindingDeps: androidx.databinding.DataBindingComponent?, root: View) :
        this(bindingDeps, root, ViewDataBinding.mapBindings(bindingDeps, root, 8, null, sViewsWithIds))

    init {
        frameLayout.setTag(null)
        rootLayout = bindings[0] as ConstraintLayout
        rootLayout.setTag(null)
        // Tags the root view with this binding so that it can be found again from that view.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this)
        mCallback1 = ClickCallback(this, 1)
        // Only bit 0x2 is set here, so the rebind requested next attaches the click listener and
        // nothing else.
        synchronized(this) {
            mDirtyFlags = 2L
        }
        requestRebind()
    }

    override fun onClick(provider: Int, src: View?) {

        // A tap does nothing until setViewModel has supplied a model; after that, the !! throws if
        // the model's activity is null.
        if (viewModel != null) {
            val activity: ChoosePhotoActivity = viewModel?.activity!!
            val photos: ArrayList<PhotoUpload> = ArrayList<PhotoUpload>()
            // photoList must be non-null. The loop keeps only the items flagged isSeleted, in list
            // order.
            for (photo in activity.mViewModel.photoList!!) {
                if (photo.isSeleted) {
                    photos.add(photo)
                }
            }
            // An empty selection skips every branch below and shows the select-at-least-one toast.
            if (photos.size > 0) {
                // pageSource is compared ignoring case, so "horoscopefromgallery" also takes this
                // branch.
                if (activity.pageSource.equals("HoroscopeFromGallery", ignoreCase = true)) {
                    val photosList = ArrayList<String?>()
                    for (photo in photos) {
                        val compressFile = ImageCompressor.create(activity)
                            .compressUri(photo.sdcardPath)
                        photosList.add(compressFile.path)
                    }
                    val intent = Intent(activity.applicationContext, AddPhotoFullImageActivity::class.java)
                    intent.putExtra("PhotoPageSource", activity.pageSource)
                    intent.putExtra("PhotoPath", photosList)
                    activity.startActivityForResult(intent, activity.REQUEST_CODE)

                    // The flag stops repeated taps from registering photoReceiver more than once
                    // for "HoroscopeUploadCompleted".
                    if (!activity.isUploading) {
                        val filter = IntentFilter("HoroscopeUploadCompleted")
                        val bm: LocalBroadcastManager = LocalBroadcastManager.getInstance(
                            activity
                        )
                        bm.registerReceiver(activity.photoReceiver, filter)
                        activity.isUploading = true
                    }

                } else if (activity.pageSource.equals("TrustBadgeUpload", ignoreCase = true)) {
                    val photosList = ArrayList<String?>()
                    for (photo in photos) {
                        val compressFile = ImageCompressor.create(activity)
                            .compressUri(photo.sdcardPath)
                        photosList.add(compressFile.path)
                    }

                    // With initialPosition 1, the compressed paths go straight back to the caller
                    // with RESULT_OK and the picker closes without a preview screen.
                    if (activity.initialPosition == 1) {
                        val returnIntent = Intent()
                        returnIntent.putExtra("PhotoPath", photosList)
                        activity.setResult(AppCompatActivity.RESULT_OK, returnIntent)
                        activity.finish()

                    } else {

                        val intent = Intent(activity.applicationContext, AddPhotoFullImageActivity::class.java)
                        intent.putExtra("PhotoPageSource", activity.pageSource)
                        intent.putExtra("PhotoPath", photosList)
                        intent.putExtra("TrustBadgeObject", activity.trustBadgeObject)
                        activity.startActivityForResult(intent, activity.REQUEST_CODE)

                        // As with isUploading above, this flag keeps messageReceiver from being
                        // registered twice for "TrustBadgeUploadCompleted".
                        if (!activity.isWaitingForResult) {
                            val filter = IntentFilter("TrustBadgeUploadCompleted")
                            val bm: LocalBroadcastManager = LocalBroadcastManager.getInstance(
                                activity
                            )
                            bm.registerReceiver(activity.messageReceiver, filter)
                            activity.isWaitingForResult = true
                        }
                    }
                } else if (AppUtils.canAddPhoto(activity.applicationContext, activity.pageSource, photos.size)) {
                    val photoCount = PrefsManager.getInstance(activity.applicationContext)
                        .getValue("AddedPhotoCount", 0) as Int

                    // One photo goes to the preview screen as a compressed file path. Two or more
                    // go to ChooseProfilePhotoActivity as the uncompressed PhotoUpload objects.
                    if (photos.size == 1) {
                        val photosList = ArrayList<String?>()
                        for (photo in photos) {
                            val compressFile = ImageCompressor.create(activity)
                                .compressUri(photo.sdcardPath)
                            photosList.add(compressFile.path)
                        }

                        val intent = Intent(activity.applicationContext, AddPhotoFullImageActivity::class.java)
                        intent.putExtra("PhotoPageSource", activity.pageSource)
                        intent.putExtra("PhotoPath", photosList)
                        activity.startActivityForResult(intent, activity.REQUEST_CODE)
                    } else {
                        val intent = Intent(activity.applicationContext, ChooseProfilePhotoActivity::class.java)
                        intent.putExtra("PhotoPageSource", activity.pageSource)
                        intent.putParcelableArrayListExtra("PhotosList", photos as ArrayList<out Parcelable?>)
                        activity.startActivityForResult(intent, activity.REQUEST_CODE)
                    }
                } else {
                    // If "MaximumPhotoCount" was never stored, the default of 0 is used, and the
                    // warning shows 0.
                    val maxCount = PrefsManager.getInstance(activity.applicationContext)
                        .getValue("MaximumPhotoCount", 0) as Int
                    Toast.makeText(
                        activity.applicationContext,
                        AppUtils.toSpanned(
                            activity.getString(
                                R.string.max_photo_warn,
                                maxCount.toString()
                            )
                        ),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            } else {
                val str: String = activity.getString(R.string.select_atleast_one_photo)
                Toast.makeText(activity, AppUtils.toSpanned(str), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The flags are read and cleared under the lock, then applied outside it. Only bit 0x2 has an
     * effect. For example, right after init the flags are 2, so the listener is attached; after
     * only setViewModel they are 1, so nothing is rebound.
     */
    override fun executeBindings() {
        val dirtyFlags: Long
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0
        }
        // Flag 0x2 is set until the click listener has been bound
        if ((dirtyFlags and 0x2L) != 0L) {
            frameLayout.setOnClickListener(this.mCallback1)
        }
    }

    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            // This returns true while any bit is set, including the 0x1 bit left by setViewModel
            // until executeBindings clears it.
            return if (mDirtyFlags != 0L) {
                true
            } else {
                false
            }
        }
    }

    override fun invalidateAll() {
        synchronized(this) {
            // The flags are overwritten rather than OR-ed, which drops a pending 0x1 bit; the next
            // rebind re-attaches the click listener.
            mDirtyFlags = 2L
        }
        requestRebind()
    }

    /**
     * Any other variable id returns false, which reports the variable as not handled by this
     * binding.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // 1 is the binding id of the view-model variable
        if (variableId == 1) {
            setViewModel(value as ChoosePhotoViewModel?)
            return true
        }
        return false
    }

    override fun setViewModel(viewModel: ChoosePhotoViewModel?) {
        this.viewModel = viewModel
        synchronized(this) {
            // No view reads the view model during binding, so executeBindings() ignores this bit.
            mDirtyFlags = mDirtyFlags or 0x1L
        }
        // Field id 1 is the same id that setVariable accepts for the view model.
        notifyPropertyChanged(1)
        requestRebind()
    }

    /**
     * No observable fields are tracked, so a field change never asks for a rebind.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        return false
    }

    companion object {
        // Position of each view with an id in the bindings array
        val sViewsWithIds: SparseIntArray
        init {
            // The slot numbers must match the bindings[] casts in the private constructor;
            // changing one means changing the other.
            sViewsWithIds = SparseIntArray()
            sViewsWithIds.put(R.id.ibBack, 2)
            sViewsWithIds.put(R.id.tvChoosePhotoLbl, 3)
            sViewsWithIds.put(R.id.tvMoreThanOneLbl, 4)
            sViewsWithIds.put(R.id.pbLoader, 5)
            sViewsWithIds.put(R.id.gvPhotos, 6)
            sViewsWithIds.put(R.id.tv_upload, 7)
        }
    }
}
