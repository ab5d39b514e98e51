/*
 * Binds the photo-source chooser screen's views to a ChoosePhotosPresenter and turns each tap into
 * an action. The delegating constructor maps the inflated layout into a 21-slot array. The primary
 * constructor casts those slots into the base class's view fields. init clears the views' tags,
 * stores the binding on the root and schedules a first rebind, in which executeBindings attaches
 * nine ClickCallback objects once. Each callback carries its own id, and onClick switches on that
 * id, reading viewModel only at tap time; mDirtyFlags is the state the rebind methods share, read
 * and written inside synchronized(this).
 */
package nortetor.app.databinding

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import nortetor.app.R
import nortetor.app.analytics.AppAnalytics
import nortetor.app.common.AppUtils
import nortetor.app.generated.callback.ClickCallback
import nortetor.app.model.PrefsManager
import nortetor.app.view.HomeScreenActivity
import nortetor.app.viewmodel.photo.ChoosePhotosPresenter

/**
 * Each index must match the slot where mapBindings placed that view: slots 10 to 20 are fixed by
 * sViewsWithIds, and the rest, including 0 for the root, come from the layout.
 */
class ChoosePhotosFromBinding private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : UploadPhotosBindingBase(
    bindingComponent,
    root,
    0,
    bindings[6] as ConstraintLayout,
    bindings[11] as ConstraintLayout,
    bindings[7] as ConstraintLayout,
    bindings[1] as AppCompatImageView,
    bindings[15] as AppCompatImageView,
    bindings[17] as AppCompatImageView,
    bindings[3] as AppCompatImageView,
    bindings[5] as AppCompatImageView,
    bindings[20] as AppCompatImageView,
    bindings[9] as AppCompatImageView,
    bindings[12] as AppCompatImageView,
    bindings[18] as AppCompatImageView,
    bindings[13] as ProgressBar,
    bindings[14] as androidx.recyclerview.widget.RecyclerView,
    bindings[10] as AppCompatTextView,
    bindings[16] as AppCompatTextView,
    bindings[2] as AppCompatTextView,
    bindings[4] as AppCompatTextView,
    bindings[19] as AppCompatTextView,
    bindings[8] as AppCompatTextView
), ClickCallback.Listener {

    /**
     * The count 21 is one more than the highest slot index, 20, so every slot the primary
     * constructor reads exists.
     */
    constructor(bindingComponent: DataBindingComponent?, root: View) : this(
        bindingComponent,
        root,
        ViewDataBinding.mapBindings(bindingComponent, root, 21, null, sViewsWithIds)
    )

    /**
     * Bit 2 means the click listeners must be attached and bit 1 records a newly set view-model;
     * the initial -1 has every bit set until init narrows it to 2.
     */
    var mDirtyFlags: Long = -1L
    val rootLayout: ConstraintLayout

    /**
     * Ids 1 to 9 are each given to exactly one callback and come back as callbackId in onClick, so
     * a view's action is decided by the id of the listener attached to it in executeBindings.
     */
    val mOnCameraListener = listener(6)
    val mOnSubmitListener = listener(8)
    val mOnGalleryListener = listener(4)
    val mOnBackListener = listener(1)
    val mOnDoneListener = listener(9)
    val mOnWhatsAppListener = listener(7)
    val mOnSecondGalleryListener = listener(5)
    val mOnFirstPhotoListener = listener(3)
    val mOnSecondPhotoListener = listener(2)

    init {
        layoutRoot.tag = null
        layoutBottom.tag = null
        imageView1.tag = null
        imageView2.tag = null
        imageView3.tag = null
        imageView4.tag = null

        // The root is not one of the base-class fields, so it is taken from slot 0 here.
        rootLayout = bindings[0] as ConstraintLayout
        rootLayout.tag = null

        textView2.tag = null
        textView3.tag = null
        textView5.tag = null

        // Tagging the root with this binding under the library's dataBinding id lets library
        // lookups on that view return this instance.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this)
        // Setting bit 2 before requestRebind makes the first executeBindings pass attach every
        // click listener.
        synchronized(this) {
            mDirtyFlags = 2L
        }
        requestRebind()
    }

    override fun onClick(callbackId: Int, view: View) {
        when (callbackId) {
            // Back: the static flag on HomeScreenActivity is set before this activity finishes;
            // with a null viewModel the tap does nothing.
            1 -> {
                val model = viewModel
                if (model != null) {
                    val activity = model.activity
                    HomeScreenActivity.pendingPhotoSkip = true
                    activity.finish()
                }
            }
            // The two photo targets share one action, as do ids 4 and 5 below.
            2, 3 -> viewModel?.openGalleryOrRequestPermission()
            4, 5 -> viewModel?.activity?.openGalleryAlbums()
            6 -> {
                val model = viewModel
                if (model != null) {
                    val context = model.activity
                    // There are three outcomes: both permissions missing leads to a rationale
                    // dialog or a request, both granted opens the camera, and exactly one granted
                    // stores "camera_permission_denied" in prefs and requests both again.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // The custom dialog appears only when a rationale is wanted for both
                        // permissions; if either one needs none, the system request is made
                        // directly.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA) &&
                            ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ) {
                            context.showPermissionDialogWithAction(
                                context.getString(R.string.permission_camera_access_required),
                                context.getString(R.string.camera_alert),
                                context.getString(R.string.storage_alert),
                                context.getString(R.string.permission_continue),
                                context.getString(R.string.not_now),
                                Manifest.permission.CAMERA,
                                context.cameraPermissionRequestCode
                            )
                        } else {
                            ActivityCompat.requestPermissions(
                                context,
                                arrayOf(
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ),
                                context.cameraPermissionRequestCode
                            )
                        }
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ) {
                        AppUtils.launchImageCapture(context, context.photoPageSource, context.cameraRequestCode)
                    } else {
                        val appContext = context.applicationContext
                        val prefsManager = PrefsManager.getInstance(appContext)
                        prefsManager.putValue("camera_permission_denied", true, 1)
                        ActivityCompat.requestPermissions(
                            context,
                            arrayOf(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ),
                            context.cameraPermissionRequestCode
                        )
                    }
                    // This runs after whichever permission branch was taken, so the event is
                    // logged even when the camera did not open; a null photoPageSource skips it.
                    if (context.photoPageSource?.contains("registrationAddPhoto") == true) {
                        AppAnalytics.trackEvent(
                            context,
                            "Registration",
                            "addphoto-takepicturecam",
                            "Submitted"
                        )
                    }
                }
            }
            7 -> {
                val model = viewModel
                if (model != null) {
                    val context = model.activity
                    // The limit defaults to 10 and the added count to 0. For example, with a limit
                    // of 10 and 10 photos added, 10 > 10 is false, so the toast shows instead of
                    // the share. The as Int casts throw if a stored value is not an Int.
                    val maxPhotoCount = PrefsManager.getInstance(context).getValue(
                        "MaximumPhotoCount",
                        10
                    ) as Int
                    val currentPhotoCount = PrefsManager.getInstance(context.applicationContext).getValue(
                        "AddedPhotoCount",
                        0
                    ) as Int
                    if (maxPhotoCount > currentPhotoCount) {
                        AppUtils.shareOnWhatsApp(context, context.whatsAppNo, "")
                        if (context.photoPageSource?.contains("registrationAddPhoto") == true) {
                            AppAnalytics.trackEvent(
                                context,
                                "Registration",
                                "addphoto-whatsapppic",
                                "Submitted"
                            )
                        }
                    } else {
                        Toast.makeText(
                            context,
                            AppUtils.toSpanned(context.getString(R.string.max_photo_warn, maxPhotoCount.toString())),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            // Submit and done both end the selection the same way.
            8, 9 -> viewModel?.finishPhotoSelection()
        }
    }

    /**
     * The flags are swapped to 0 under the lock and the work runs on the snapshot, so a change
     * requested meanwhile sets fresh bits for the next pass. Only bit 2 is tested: a new
     * view-model (bit 1) rebinds nothing, because the callbacks read viewModel when tapped.
     */
    override fun executeBindings() {
        val dirtyFlags: Long
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0L
        }
        if ((dirtyFlags and 2L) != 0L) {
            layoutRoot.setOnClickListener(mOnCameraListener)
            layoutBottom.setOnClickListener(mOnWhatsAppListener)
            imageView1.setOnClickListener(mOnBackListener)
            imageView2.setOnClickListener(mOnFirstPhotoListener)
            imageView3.setOnClickListener(mOnSecondGalleryListener)
            imageView4.setOnClickListener(mOnDoneListener)
            textView2.setOnClickListener(mOnSecondPhotoListener)
            textView3.setOnClickListener(mOnGalleryListener)
            textView5.setOnClickListener(mOnSubmitListener)
        }
    }

    /**
     * Only bit 2 is set, which is the only bit executeBindings reacts to, so the next pass
     * reattaches all listeners.
     */
    override fun invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 2L
        }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            return mDirtyFlags != 0L
        }
    }

    /**
     * A false return for any other id tells the caller this binding has no such variable.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // 1 is the binding id of the view-model variable
        if (variableId == 1) {
            setViewModel(value as ChoosePhotosPresenter?)
            return true
        }
        return false
    }

    /**
     * Bit 1 is recorded, observers of this binding are told that variable 1 changed, and a rebind
     * is scheduled.
     */
    override fun setViewModel(newModel: ChoosePhotosPresenter?) {
        viewModel = newModel
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 1L
        }
        notifyPropertyChanged(1)
        super.requestRebind()
    }

    /**
     * No observable fields are registered here, so a field change never marks this binding dirty.
     */
    override fun onFieldChange(localFieldId: Int, obj: Any?, fieldId: Int): Boolean {
        return false
    }

    private fun listener(target: Int): ClickCallback {
        return ClickCallback(this, target)
    }

    companion object {
        /**
         * Maps each view id to its slot index in the bindings array; these are the views
         * mapBindings locates by id.
         */
        val sViewsWithIds: SparseIntArray = SparseIntArray().apply {
            put(R.id.tvAddPhotoLbl, 10)
            put(R.id.cnslFromGalley, 11)
            put(R.id.ivTopImg, 12)
            put(R.id.pbLoader, 13)
            put(R.id.rvPhotoFolders, 14)
            put(R.id.ivCamera, 15)
            put(R.id.tvChooseCamera, 16)
            put(R.id.ivCooseCameraArrow, 17)
            put(R.id.ivWhatsApp, 18)
            put(R.id.tvChooseWhatsApp, 19)
            put(R.id.ivCooseWhatsAppArrow, 20)
        }
    }
}
