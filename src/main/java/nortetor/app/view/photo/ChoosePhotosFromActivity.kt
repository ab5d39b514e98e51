/*
 * Shows the screen where the user picks where a photo comes from: a preview row of gallery albums,
 * a camera path and permission prompts. onCreate sets the title texts from intent extras and
 * stored preferences, and builds the gallery row at once only if storage read access is already
 * granted. Albums arrive through onPhotosLoaded, which shows at most four tiles; onViewPair turns
 * a tap into either a single-album screen or the full album list. Permission results decide
 * between continuing, asking again through a dialog, or pointing to settings. Screens started with
 * galleryRequestCode close this screen when they return RESULT_OK.
 */
package nortetor.app.view.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import nortetor.app.NBAppApplication
import nortetor.app.R
import nortetor.app.analytics.AppAnalytics
import nortetor.app.common.AppUtils
import nortetor.app.common.ImageCompressor
import nortetor.app.common.ViewActionCallback
import nortetor.app.databinding.UploadPhotosBindingBase
import nortetor.app.model.PrefsManager
import nortetor.app.model.entity.GalleryItem
import nortetor.app.view.BaseLanguageActivity
import nortetor.app.view.HomeScreenActivity
import nortetor.app.viewmodel.photo.ChoosePhotosPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChoosePhotosFromActivity : BaseLanguageActivity(), ViewActionCallback, PhotosLoader.PhotosLoadCallback {
    /**
     * Set in onCreate before any other method touches a view; every view access in this class goes
     * through it.
     */
    private lateinit var binding: UploadPhotosBindingBase
    var photoPageSource: String? = null
    var whatsAppNo: String? = null
    lateinit var viewModel: ChoosePhotosPresenter
    /**
     * Becomes true on the first showGalleryView call, so the camera-permission path does not build
     * the gallery row a second time.
     */
    private var galleryInitialized = false
    /**
     * True only between the registration screen-view event sent in onCreate and the first onResume
     * that follows it.
     */
    private var screenViewLogged = false

    /**
     * Created in onPhotosLoaded, so it is not initialized until the first album list has been
     * delivered.
     */
    lateinit var gridAdapter: GalleryFoldersAdapter
    /**
     * The two permission request codes (101, 102) come back in onRequestPermissionsResult; the two
     * activity request codes (1001, 1002) come back in onActivityResult.
     */
    val storagePermissionRequestCode = 101
    val cameraPermissionRequestCode = 102
    val cameraRequestCode: Int = 1001
    val galleryRequestCode: Int = 1002

    /**
     * Set from the required "addPhotoBackPress" extra and read only by onBackPressed.
     */
    private var backPressSource: String = ""

    /**
     * From API 33 (TIRAMISU) image access needs READ_MEDIA_IMAGES; older releases use
     * READ_EXTERNAL_STORAGE. This value is used for both the check and the request.
     */
    val storagePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_choose_photos_from)
        viewModel = ChoosePhotosPresenter(this)
        binding.viewModel = viewModel
        photoPageSource = intent?.getStringExtra("PhotoPageSource")
        whatsAppNo = intent?.getStringExtra("AddPhotoWhatsAppNo")
        // The launching intent must carry "addPhotoBackPress"; if it is missing, the !! throws and
        // onCreate fails.
        backPressSource = intent?.getStringExtra("addPhotoBackPress")!!
        binding.textView2.text =
            AppUtils.toSpanned(getString(R.string.add_your_photo_title))
        binding.textView4.text =
            AppUtils.toSpanned(getString(R.string.your_photo_from_whatsapp))
        // Only one of the two branches runs: a source containing "add_photo" is tested first, so a
        // source matching both strings is handled as add_photo.
        if (photoPageSource != null && (photoPageSource!!.contains("add_photo"))) {
            binding.imageView1.visibility = View.VISIBLE
            binding.textView5.visibility = View.GONE
            binding.imageView4.visibility = View.GONE
            // Stored count defaults to 0, so with nothing stored the title reads add_photos, and
            // any positive count switches it to add_more_photos.
            val addedCountPrefsManager =
                PrefsManager.getInstance(applicationContext!!).getValue("AddedPhotoCount", 0) as Int
            if (addedCountPrefsManager > 0) {
                binding.textView2.text =
                    AppUtils.toSpanned(getString(R.string.add_more_photos))
            } else {
                binding.textView2.text =
                    AppUtils.toSpanned(getString(R.string.add_photos))
            }
        } else if (photoPageSource != null && (photoPageSource!!.contains("registrationAddPhoto"))) {
            // The registration screen-view event is sent here, and screenViewLogged tells onResume
            // not to send it again on the resume that follows.
            val mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "registration/addphoto")
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "registration/addphoto")
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
            Log.d("AppAnalyticsManager-Screen", "registration/addphoto")
            screenViewLogged = true

            // Profile values "4", "5" and "1" pick son, daughter and own-photo texts; any other
            // value, including the empty default, falls through to the gender check below.
            val prof = PrefsManager.getInstance(applicationContext!!).getValue("ProfileCreatedFor", "") as String
            if (prof == "4") {
                binding.textView2.text =
                    AppUtils.toSpanned(getString(R.string.add_son_photo_title))
                binding.textView4.text =
                    AppUtils.toSpanned(getString(R.string.son_photo_from_whatsapp))
            } else if (prof == "5") {
                binding.textView2.text =
                    AppUtils.toSpanned(getString(R.string.add_daughter_photo_title))
                binding.textView4.text =
                    AppUtils.toSpanned(getString(R.string.daughter_photo_from_whatsapp))
            } else if (prof == "1") {
                binding.textView2.text =
                    AppUtils.toSpanned(getString(R.string.add_your_photo_title))
                binding.textView4.text =
                    AppUtils.toSpanned(getString(R.string.your_photo_from_whatsapp))
            }else {
                    val gender = PrefsManager.getInstance(applicationContext!!).getValue("Gender", "") as String
                    // Gender is compared case-insensitively and maps to the opposite suffix: "m"
                    // or "M" picks the _female strings and "F" picks the _male strings; any other
                    // value, such as "", uses the no_gender strings.
                    if (gender.equals("M", true)) {
                        binding.textView2.text =
                            AppUtils.toSpanned(getString(R.string.add_varan_photo_title_female))
                        binding.textView4.text =
                            AppUtils.toSpanned(getString(R.string.varan_photo_from_whatsapp_female))
                    } else if (gender.equals("F", true)) {
                        binding.textView2.text =
                            AppUtils.toSpanned(getString(R.string.add_varan_photo_title_male))
                        binding.textView4.text =
                            AppUtils.toSpanned(getString(R.string.varan_photo_from_whatsapp_male))
                    } else {
                        binding.textView2.text =
                            AppUtils.toSpanned(getString(R.string.add_varan_photo_title_no_gender))
                        binding.textView4.text =
                            AppUtils.toSpanned(getString(R.string.varan_photo_from_whatsapp_no_gender))
                }
            }
        }
        // The album row scrolls horizontally; its adapter is attached only later, in
        // onPhotosLoaded.
        binding.recyclerView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Without the permission the initial layout stays in place and the gallery row is built
        // only after a later grant.
        if (ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED) {
            showGalleryView()
        }
    }

    /**
     * Switches the top area from the prompt layout to the album row: it shows the list and its
     * header views, hides the prompt views, clears the background and zeroes the side margins. The
     * progress bar stays visible until onPhotosLoaded hides it. PhotosLoader is given this
     * activity as its callback and no reference to it is kept, so the result can only come back
     * through onPhotosLoaded.
     */
    fun showGalleryView() {
        galleryInitialized = true
        binding.recyclerView.visibility = View.VISIBLE
        binding.textView3.visibility = View.VISIBLE
        binding.imageView3.visibility = View.VISIBLE
        binding.textView1.visibility = View.GONE
        binding.imageView2.visibility = View.GONE
        binding.imageView5.visibility = View.GONE
        binding.layoutTop.setBackgroundColor(
            ContextCompat.getColor(this, android.R.color.transparent));
        val topParamsLoad = binding.layoutTop.layoutParams as ConstraintLayout.LayoutParams
        topParamsLoad.leftMargin = 0
        topParamsLoad.rightMargin = 0
        binding.layoutTop.layoutParams = topParamsLoad
        binding.progressBar.visibility = View.VISIBLE
        PhotosLoader(applicationContext, this)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one right after onCreate, which skips
        // the registration screen-view event already sent from onCreate.
        if (screenViewLogged) {
            // Clearing the flag lets every later resume send the registration screen-view event
            // again.
            screenViewLogged = false
        } else if (photoPageSource != null && photoPageSource!!.contains("registrationAddPhoto")) {
            val mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "registration/addphoto")
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "registration/addphoto")
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
            Log.d("AppAnalyticsManager-Screen", "registration/addphoto")
        }
    }

    /**
     * Passes the full album list from viewModel.selectedPhotos, not only the four shown tiles, and
     * marks the launch as not coming from a permission grant (false), unlike the launch in
     * onRequestPermissionsResult.
     */
    fun openGalleryAlbums() {
        val intent = Intent(applicationContext, ChooseGalleryAlbumActivity::class.java)
        intent.putExtra("PhotoPageSource", photoPageSource)
        intent.putExtra("FronPhotoPermission", false)
        intent.putExtra("AlbumsList", viewModel.selectedPhotos)
        startActivityForResult(intent, galleryRequestCode)
    }

    /**
     * Builds a non-cancellable dialog from permission_popup: the first four strings fill the
     * title, content, note and settings texts, and the last two label the settings button and the
     * dismiss button. Passing "noContent" as the note string hides the note view instead of
     * showing that word.
     */
    fun showPermissionDialog(
        permissionAllowString: String,
        permissionAllowContentString: String,
        permissionAllowContentNoteString: String,
        settingsAlertString: String,
        permissionLaterNotString: String,
        permissionLaterString: String
    ) {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
        val view = this.layoutInflater.inflate(R.layout.permission_popup, null)
        val permissionAllow = view.findViewById<TextView>(R.id.permission_allow)!!
        val permissionAllowContent = view.findViewById<TextView>(R.id.permission_allow_content)!!
        val permissionAllowContentNote = view.findViewById<TextView>(R.id.permission_allow_content_note)!!
        val settingsAlert = view.findViewById<TextView>(R.id.settings_alert)!!
        val permissionLaterNot = view.findViewById<TextView>(R.id.permission_later_not)!!
        val permissionLater = view.findViewById<TextView>(R.id.permission_later)!!
        permissionAllow.text = permissionAllowString
        permissionAllowContent.text = permissionAllowContentString
        if (permissionAllowContentNoteString == "noContent") {
            permissionAllowContentNote.visibility = View.GONE
        } else {
            permissionAllowContentNote.text = permissionAllowContentNoteString
        }
        settingsAlert.text = settingsAlertString
        permissionLaterNot.text = permissionLaterNotString
        permissionLater.text = permissionLaterString
        alertDialog.setView(view)
        // The left-hand button goes to OpenAppSettingsListener and the other to
        // DismissDialogListener; both get the dialog so they can close it.
        permissionLaterNot.setOnClickListener(OpenAppSettingsListener(alertDialog, this))
        permissionLater.setOnClickListener(DismissDialogListener(alertDialog))
        // The dialog cannot be dismissed by tapping outside or pressing back, so one of the two
        // buttons has to close it.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Same popup as showPermissionDialog, but the labels are shifted: settingsAlertString labels
     * the action button and permissionLaterNotString labels the cancel button, while the settings
     * text view is only made visible. Here "noContent" hides the content view rather than the
     * note. The action button is wired to request permissionToRequest again with
     * permissionRequestCode.
     */
    fun showPermissionDialogWithAction(
        permissionAllowString: String,
        permissionAllowContentString: String,
        permissionAllowContentNoteString: String,
        settingsAlertString: String,
        permissionLaterNotString: String,
        permissionToRequest: String,
        permissionRequestCode: Int
    ) {
        val alertDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
        val view = this.layoutInflater.inflate(R.layout.permission_popup, null)
        val permissionAllow = view.findViewById<TextView>(R.id.permission_allow)!!
        val permissionAllowContent = view.findViewById<TextView>(R.id.permission_allow_content)!!
        val permissionAllowContentNote = view.findViewById<TextView>(R.id.permission_allow_content_note)!!
        val settingsAlert = view.findViewById<TextView>(R.id.settings_alert)!!
        val permissionLaterNot = view.findViewById<TextView>(R.id.permission_later_not)!!
        val permissionLater = view.findViewById<TextView>(R.id.permission_later)!!
        permissionAllow.text = permissionAllowString
        if (permissionAllowContentString == "noContent") {
            permissionAllowContent.visibility = View.GONE
        } else {
            permissionAllowContent.text = permissionAllowContentString
        }
        permissionAllowContentNote.text = permissionAllowContentNoteString
        settingsAlert.visibility = View.VISIBLE
        permissionLaterNot.text = settingsAlertString
        permissionLater.text = permissionLaterNotString
        alertDialog.setView(view)
        // PermissionRequestListener receives the permission and code, so the outcome comes back
        // through onRequestPermissionsResult with the same request code.
        permissionLaterNot.setOnClickListener(
            PermissionRequestListener(
                alertDialog, this,
                permissionToRequest, permissionRequestCode
            )
        )
        permissionLater.setOnClickListener(CancelDialogListener(alertDialog))
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Taps on tiles 0 to 2 open that album; tile 3 opens the full album list. For example, with 10
     * albums the row shows the first four, so tapping position 1 opens the album named by
     * selectedPhotos[1], and tapping position 3 opens ChooseGalleryAlbumActivity.
     */
    override fun onViewPair(parent: View, clickView: View, position: Int) {
        if (photoPageSource != null) {
            if (photoPageSource!!.contains("registrationAddPhoto")) {
                AppAnalytics.trackEvent(this, "Registration", "addphoto-phonepicture", "Submitted")
            }
        }
        if (position >= 3) {
            openGalleryAlbums()
        } else {
            val intent = Intent(applicationContext, ChoosePhotoActivity::class.java)
            intent.putExtra("PhotoPageSource", photoPageSource)
            intent.putExtra(
                "SelectedAlbumName",
                viewModel.selectedPhotos[position].bucketName
            )
            startActivityForResult(intent, galleryRequestCode)
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Switches to the main thread before touching views, and drops the result if the activity is
     * already finishing.
     */
    override fun onPhotosLoaded(result: ArrayList<GalleryItem>) {
        GlobalScope.launch(Dispatchers.Main) {
            if (!isFinishing) {
                viewModel.selectedPhotos = result
                viewModel.allPhotos.clear()
                val count = viewModel.selectedPhotos.size
                // Caps the row at four tiles: 7 albums give the first 4, 3 albums give all 3, and
                // exactly 4 takes the addAll branch with the same result.
                if (count > 4) {
                    for (i in 0..3) {
                        viewModel.allPhotos.add(viewModel.selectedPhotos[i])
                    }
                } else {
                    viewModel.allPhotos.addAll(viewModel.selectedPhotos)
                }
                // A new adapter is built on each delivery, and its listener routes tile taps to
                // onViewPair.
                gridAdapter = GalleryFoldersAdapter(this@ChoosePhotosFromActivity, viewModel.allPhotos)
                gridAdapter.listener = this@ChoosePhotosFromActivity
                binding.recyclerView.adapter = gridAdapter
                binding.progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Camera results are compressed and handed to a full-image preview; any RESULT_OK coming back
     * on galleryRequestCode closes this screen.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == cameraRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val app = application as NBAppApplication
                val paths = ArrayList<String>()
                // On API 24 and above the capture target is app.pendingUri; on older releases it
                // is app.cacheFile. Both are read from the application object, so they must be set
                // there before the camera is launched.
                if (Build.VERSION.SDK_INT > 23) {
                    if (app.pendingUri != null) {
                        // Only the compressed copy's path is passed on, as a one-element list
                        // under "PhotoPath".
                        val compressedFile: File = ImageCompressor.create(this).compressUri(app.pendingUri)
                        paths.add(compressedFile.path)
                    } else if (app.pendingUri == null) {
                        // When the expected source is missing, paths stays empty and the preview
                        // screen below is not started.
                        Toast.makeText(this, "Temporarily Issue, pls try again", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (app.cacheFile != null) {
                        val compressedFile: File = ImageCompressor.create(this).compressFile(app.cacheFile)
                        paths.add(compressedFile.path)
                    } else if (app.cacheFile == null) {
                        // Same outcome as the pendingUri case: a toast and no preview screen.
                        Toast.makeText(this, "Temporarily Issue, pls try again", Toast.LENGTH_SHORT).show()
                    }
                }
                if (paths.isNotEmpty()) {
                    val intent = Intent(applicationContext, AddPhotoFullImageActivity::class.java)
                    intent.putExtra("PhotoPageSource", photoPageSource)
                    intent.putExtra("PhotoPath", paths)
                    // Launched with galleryRequestCode so that an OK from the preview also
                    // finishes this screen through the branch below.
                    startActivityForResult(intent, galleryRequestCode)
                }
            }
        } else if (requestCode == galleryRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Other result codes, such as a cancel, leave this screen open.
                finish()
            }
        }
    }

    /**
     * super is not called, so back never closes the screen through the default path. An empty
     * source or "registrationAddPhoto" does nothing, and "editAddPhoto" records the skip on
     * HomeScreenActivity and notifies AddPhotoFlow.
     */
    override fun onBackPressed() {
        if (backPressSource != "") {
            if (backPressSource == "registrationAddPhoto") {
                //do disable back press on register
            } else if (backPressSource == "editAddPhoto") {
                HomeScreenActivity.addPhotoSkipStatus = true
                AddPhotoFlow.onAddPhotoSkipped()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int,permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only grantResults[0] is checked for storage, since a single permission is requested with
        // this code.
        if (requestCode == storagePermissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(applicationContext, ChooseGalleryAlbumActivity::class.java)
                intent.putExtra("PhotoPageSource", photoPageSource)
                intent.putExtra("FronPhotoPermission", true)
                startActivityForResult(intent, galleryRequestCode)
                // Posts DeferredFinishRunnable on the current thread's looper after 2000 ms, once
                // the album chooser has been started with the permission flag set to true.
                Handler().postDelayed(DeferredFinishRunnable(this), 2000)
            } else {
                // The stored flag tells apart a first refusal from a lasting one, since the
                // rationale check alone returns false in both cases.
                val storagePermissionAlreadyDenied = PrefsManager.getInstance(applicationContext).getValue("galler_permission_denied", false) as Boolean
                // When a rationale can be shown, the flag is stored and the user is offered the
                // in-app request again. With no rationale and a stored flag, the settings dialog
                // is shown. With no rationale and no flag, nothing is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                    PrefsManager.getInstance(applicationContext).putValue("galler_permission_denied", true, 1)
                    val permissionAllowString = getString(R.string.permission_camera_access_required)
                    val permissionAllowContentNoteString = getString(R.string.storage_alert)
                    val settingsAlertString = getString(R.string.permission_continue)
                    val permissionLaterNotString = getString(R.string.not_now)

                    showPermissionDialogWithAction(
                        permissionAllowString,
                        "noContent",
                        permissionAllowContentNoteString,
                        settingsAlertString,
                        permissionLaterNotString,
                        storagePermission,
                        storagePermissionRequestCode)
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission) && storagePermissionAlreadyDenied) {
                    val permissionAllowString = getString(R.string.permission_camera_access_required)
                    val permissionAllowContentNoteString = getString(R.string.storage_alert)
                    val settingsAlertString = getString(R.string.settings_alert)
                    val permissionLaterNotString = getString(R.string.settings)
                    val permissionLaterString = getString(R.string.not_now)
                    // The note string is passed in the content slot and "noContent" in the note
                    // slot, so the popup shows storage_alert as content and hides the note.
                    showPermissionDialog(
                        permissionAllowString,
                        permissionAllowContentNoteString,
                        "noContent",
                        settingsAlertString,
                        permissionLaterNotString,
                        permissionLaterString
                    )
                }
            }
        } else if (requestCode == cameraPermissionRequestCode) {
            // Entering this branch needs the first result granted; the loop then checks that no
            // result is denied. For example, results [GRANTED, DENIED] go to
            // showCameraPermissionDialog instead of launching capture.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                var isDenied=false
                for (grantResult in grantResults) {
                    if (!isDenied && grantResult == PackageManager.PERMISSION_DENIED) {
                        isDenied=true
                    }
                }
                if (!isDenied) {
                    // The capture result comes back through onActivityResult with
                    // cameraRequestCode.
                    AppUtils.launchImageCapture(this, photoPageSource, cameraRequestCode)
                } else {
                    AppUtils.showCameraPermissionDialog(this, cameraPermissionRequestCode)
                }

                // Runs whether capture was launched or not, and builds the gallery row here if
                // storage access is granted and the row does not exist yet.
                if (!galleryInitialized && ContextCompat.checkSelfPermission(
                        this,
                        storagePermission
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    showGalleryView()
                }
            } else {
                // Same three-way handling as the storage branch, keyed on the
                // "camera_permission_denied" flag and the CAMERA rationale.
                val cameraPermissionAlreadyDenied =
                    PrefsManager.getInstance(applicationContext)
                        .getValue("camera_permission_denied", false) as Boolean
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    PrefsManager.getInstance(applicationContext).putValue(
                        "camera_permission_denied",
                        true,
                        1
                    )
                    val permissionAllowString =
                        getString(R.string.permission_camera_access_required)
                    val permissionAllowContentString =
                        getString(R.string.camera_alert)
                    val permissionAllowContentNoteString =
                        getString(R.string.storage_alert)
                    val settingsAlertString = getString(R.string.permission_continue)
                    val permissionLaterNotString = getString(R.string.not_now)

                    // A retry from this dialog comes back to this branch with
                    // cameraPermissionRequestCode.
                    showPermissionDialogWithAction(
                        permissionAllowString,
                        permissionAllowContentString,
                        permissionAllowContentNoteString,
                        settingsAlertString,
                        permissionLaterNotString,
                        Manifest.permission.CAMERA,
                        cameraPermissionRequestCode
                    )
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    ) && cameraPermissionAlreadyDenied
                ) {
                    val permissionAllowString =
                        getString(R.string.permission_camera_access_required)
                    val permissionAllowContentString =
                        getString(R.string.camera_alert)
                    val permissionAllowContentNoteString =
                        getString(R.string.storage_alert)
                    val settingsAlertString = getString(R.string.settings_alert)
                    val permissionLaterNotString = getString(R.string.settings)
                    val permissionLaterString = getString(R.string.not_now)
                    // Reached only after an earlier refusal with a rationale stored the flag and
                    // the system no longer offers a rationale, so the user is sent to app
                    // settings.
                    showPermissionDialog(
                        permissionAllowString,
                        permissionAllowContentString,
                        permissionAllowContentNoteString,
                        settingsAlertString,
                        permissionLaterNotString,
                        permissionLaterString
                    )
                }
            }
        }
    }

}
