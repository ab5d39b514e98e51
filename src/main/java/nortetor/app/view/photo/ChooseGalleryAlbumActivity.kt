/*
 * Shows the device's photo albums in a grid and sends the user on to an album's photos, to the
 * camera, or to a bottom sheet that collects a front and a back photo before submitting. The
 * intent extras PhotoPageSource, ProofName and the front/back key choose the title and decide
 * whether albums come from PhotosLoader (which answers through onPhotosLoaded) or from the
 * AlbumsList extra. Album taps start ChoosePhotoActivity or a camera capture, and onActivityResult
 * routes the answers by request code. A compressed capture is shown in the sheet, opened in
 * AddPhotoFullImageActivity, or handed to ImageUploadService, whose completion broadcast reaches
 * galleryReceiver. pageSource is dereferenced with !! throughout, so the PhotoPageSource extra
 * must be present.
 */
package nortetor.app.view.photo

import android.Manifest
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import nortetor.app.NBAppApplication
import nortetor.app.R
import nortetor.app.common.AppSettingsClickListener
import nortetor.app.common.AppUtils
import nortetor.app.common.ImageCompressor
import nortetor.app.databinding.GalleryBindingBase
import nortetor.app.model.PrefsManager
import nortetor.app.model.entity.GalleryItem
import nortetor.app.view.BaseLanguageActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Acts as the album adapter's click listener and as the PhotosLoader callback, so album taps and
 * load results both come back into this activity.
 */
class ChooseGalleryAlbumActivity : BaseLanguageActivity(),GalleryAlbumsAdapter.OnAlbumClickListener, PhotosLoader.PhotosLoadCallback {
    lateinit var binding: GalleryBindingBase
    lateinit var adapter: GalleryAlbumsAdapter
    /**
     * Nullable because the AlbumsList extra may be absent, but populateAlbumGrid and onAlbumClick
     * dereference it, so it must hold a list before either runs.
     */
    var albums: ArrayList<GalleryItem>? = ArrayList()
    var trustBadgeObject: String? = null

    var progressDialog: ProgressDialog? = null

    /**
     * Read in onActivityResult to choose the slot a returned image fills: true fills frontImage
     * and frontPhotoPath, false fills backImage and backPhotoPath.
     */
    var isFrontSide: Boolean = false
    lateinit var bottomSheetDialog: BottomSheetDialog

    lateinit var frontImage: ImageView
    lateinit var backImage: ImageView
    /**
     * Views of the bottom sheet, looked up in onCreate after its content view is set; the lateinit
     * ones use !!, so the sheet layout must contain them.
     */
    var backSideLayout: LinearLayout? = null
    var frontSideLayout: LinearLayout? = null
    var frontPhotoPath: String? = null
    var backPhotoPath: String? = null
    lateinit var frontText: TextView
    lateinit var backText: TextView
    lateinit var submitLayout: FrameLayout
    /**
     * Back-key state shared by the sheet's key listener and onKeyDown: at 1 a back press stays in
     * the flow instead of leaving the screen.
     */
    var backPressState: Int = 0
    /**
     * Only the value 1 is tested: it skips the gallery permission check in onCreate, shows the
     * sheet at once, and makes returned images fill sheet slots instead of finishing.
     */
    var uploadMode: Int = 0 // to know front photo mode is going on or otherside


    /**
     * Keeps registerUploadReceiver from registering galleryReceiver twice; onDestroy resets it
     * after unregistering.
     */
    var receiverRegistered = false

    /**
     * Permission request codes, matched in onRequestPermissionsResult; they differ from the
     * activity result codes below.
     */
    val storagePermissionRequest = 101
    val cameraPermissionRequest = 102

    /**
     * galleryRequest is shared by ChoosePhotoActivity and the AddPhotoFullImageActivity preview,
     * so both results take the same branch in onActivityResult.
     */
    val galleryRequest = 1001
    val uploadRequest = 1002
    val cameraCaptureRequest = 1003
    var proofName: String? = null
    var selectedPaths = ArrayList<String>()
    var pageSource: String? = null
    /**
     * Set only in onAlbumClick just before a capture starts; startImageCapture reads it to pick
     * the request code the camera result returns under.
     */
    var pageSourceForUpload: String? = null

    /**
     * On API 33 and above the image-only media permission is checked and requested; below that,
     * the general storage read permission. The same value is used for the check, the rationale
     * test and the request.
     */
    val mediaPermission: String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }


    companion object {
        const val NONE_CODE = 0
    }

    /**
     * Registered for the local TrustBadgeUploadCompleted action; each delivery passes the intent
     * to GalleryUploadResultRunnable on the UI thread.
     */
    val galleryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            runOnUiThread(GalleryUploadResultRunnable(this@ChooseGalleryAlbumActivity, intent))
        }
    }


    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_choose_gallery_album)
        pageSource = intent?.getStringExtra("PhotoPageSource")
        trustBadgeObject = intent?.getStringExtra("TrustBadgeObject")
        proofName = intent?.getStringExtra("ProofName")
        // getIntExtra falls back to 0 when the key is absent, so !! only needs the intent itself,
        // which an activity started normally has.
        uploadMode = intent?.getIntExtra(AppUtils.frontAndBackKey,0)!!

        // contains matches a substring, while the TrustBadgeUpload test below is a
        // case-insensitive equality. A missing PhotoPageSource extra throws here.
        if (pageSource!!.contains("HoroscopeFromGallery")) {
            binding.titleText.text = AppUtils.toSpanned(getString(R.string.add_horoscope_title))
        } else if (pageSource.equals("TrustBadgeUpload", ignoreCase = true)) {

            // Only these four proof names change the title; any other value leaves the title the
            // layout defines.
            if (proofName == "aadhar") {
                binding.titleText.text =  AppUtils.toSpanned(getString(R.string.choose_photo_of_Aadhaar_card_from_your_gallery))
            } else if (proofName == "pan") {
                binding.titleText.text =  AppUtils.toSpanned(getString(R.string.choose_photo_of_PAN_card_from_your_gallery))
            } else if (proofName == "voter") {
                binding.titleText.text =  AppUtils.toSpanned(getString(R.string.choose_photo_of_Voters_ID_card_from_your_gallery))
            } else if (proofName == "dl") {
                binding.titleText.text =  AppUtils.toSpanned(getString(R.string.choose_photo_of_Driving_License_card_from_your_gallery))
            }
        }

        // These sources load albums through the permission check, except in front/back mode, where
        // the sheet is used and no album load starts. Other sources either load directly when
        // FronPhotoPermission is true, skipping the check, or show the list passed in AlbumsList.
        if (pageSource!!.contains("HoroscopeFromGallery")
            || pageSource!!.contains("TrustBadgeUpload")
            || pageSource!!.contains("add_photo")
            || pageSource!!.contains("registrationAddPhoto")) {
            if(uploadMode!=1){
            checkGalleryPermission()
            }
        } else {
            val frontPhotoPermission = intent?.getBooleanExtra("FronPhotoPermission", false)
            if (frontPhotoPermission == true){
                PhotosLoader(applicationContext, this@ChooseGalleryAlbumActivity)
            } else{
                albums = intent?.getParcelableArrayListExtra("AlbumsList")
                populateAlbumGrid()
            }
        }

        binding.imageView.setOnClickListener(CloseActivityClickListener(this))
        // Created after the loading branch above and shown only while a camera capture is being
        // compressed.
        progressDialog = ProgressDialog(this@ChooseGalleryAlbumActivity)
        progressDialog!!.setMessage(getString(R.string.loading))

        // Built for every mode, not only front/back mode, because onActivityResult and onKeyDown
        // call show() on it and a lateinit property that was never set would throw.
        bottomSheetDialog =
            BottomSheetDialog(this@ChooseGalleryAlbumActivity, 0)
        bottomSheetDialog.setContentView(R.layout.passport_uploadsheet)
        backSideLayout = bottomSheetDialog.findViewById(R.id.back_side)
        frontSideLayout = bottomSheetDialog.findViewById(R.id.front_side)
        bottomSheetDialog.window?.setBackgroundDrawableResource(R.color.black)

        // The front-side row and the back-side row get different listeners, each given this
        // activity.
        frontSideLayout?.setOnClickListener(GalleryAlbumSubmitListener(this))
        backSideLayout?.setOnClickListener(BottomSheetClickListener(this))


        frontImage = bottomSheetDialog.findViewById(R.id.front_img)!!
        backImage = bottomSheetDialog.findViewById(R.id.back_img)!!
        frontText = bottomSheetDialog.findViewById(R.id.front_txt)!!
        backText = bottomSheetDialog.findViewById(R.id.back_txt)!!
        submitLayout = bottomSheetDialog.findViewById(R.id.passport_upload_cta)!!

        submitLayout.setOnClickListener(UploadClickListener(this))


        // In front/back mode the sheet is the first thing shown instead of the album grid.
        if(uploadMode==1){
            bottomSheetDialog.show()
        }

        val closeIcon = bottomSheetDialog.findViewById<ImageView>(R.id.close_icon)
        closeIcon?.setOnClickListener(FinishActivityClickListener(this))
        // Neither an outside tap nor a drag closes the sheet, so it leaves only through the close
        // icon or the key listener below.
        bottomSheetDialog.setCanceledOnTouchOutside(false)
        bottomSheetDialog.behavior.isDraggable = false
        // Returns true for every key, so the dialog's own key handling never runs. For back: with
        // backPressState 1 the press only lowers it to 0; otherwise it goes to the activity's back
        // dispatcher.
        bottomSheetDialog.setOnKeyListener { dialogInterface: DialogInterface, i: Int, keyEvent: KeyEvent ->


            if (i == KeyEvent.KEYCODE_BACK) {
                if(backPressState==1){
                    backPressState -= 1
                }else{
                    onBackPressedDispatcher.onBackPressed()
                }

            }
            true
        }

        /**click event for help support text**/
        try {
            val text = getString(R.string.unable_to_upload_send_via_whatsApp)
            val spannableString = SpannableString(text)
            // The same string as text, so offsets measured here are valid in spannableString.
            val fullText = resources.getString(R.string.unable_to_upload_send_via_whatsApp)

            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Reads WHATSAPP from the trust badge JSON passed in the intent; optString
                    // yields an empty string when the key is missing.
                    val mCfgObj = JSONObject(trustBadgeObject)
                    AppUtils.shareOnWhatsApp(this@ChooseGalleryAlbumActivity, mCfgObj.optString("WHATSAPP"), "")
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Set the color and enable underline
                    ds.color = Color.BLACK
                    ds.isUnderlineText = true
                }
            }

            // The link covers everything after the first '?'. For "A? B", '?' is at 1, so the span
            // runs from 2 to 4 over " B". With no '?', indexOf gives -1, the start becomes 0 and
            // the whole text is clickable.
            val startIndex = fullText.indexOf("?", 0, false) + 1
            val endIndex = fullText.length
            spannableString.setSpan(
                clickableSpan,
                startIndex,
                endIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            val textView = bottomSheetDialog.findViewById<TextView>(R.id.whatsapp_cta)
            // Without a LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            textView?.movementMethod = LinkMovementMethod.getInstance()
            textView?.text = spannableString
        } catch (e: Exception) {
        }
    }

    /**
     * Granted: the albums load at once. If a rationale is due, a custom dialog comes first and its
     * continue button makes the request. Otherwise the system request is made directly, and the
     * answer arrives in onRequestPermissionsResult under storagePermissionRequest.
     */
    fun checkGalleryPermission() {
        if (ContextCompat.checkSelfPermission(this, mediaPermission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, mediaPermission)) {
                var  permissionAllow = getString(R.string.permission_camera_access_required)
                var  permissionAllowContent = "noContent"
                var  permissionAllowContentNote = getString(R.string.storage_alert)
                var  permissionLater = getString(R.string.permission_continue)
                var permissionLaterNot =  getString(R.string.not_now)

                showPermissionDialog(permissionAllow,permissionAllowContent,permissionAllowContentNote,permissionLater,permissionLaterNot, mediaPermission, storagePermissionRequest)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(mediaPermission), storagePermissionRequest)
            }
        } else {
            PhotosLoader(applicationContext, this)
        }
    }

    /**
     * Photo-adding sources return under cameraCaptureRequest, which leads to a preview screen.
     * Every other source returns under uploadRequest, which compresses and uploads or fills a
     * sheet slot. equals on the nullable value is false when it is null.
     */
    fun startImageCapture() {

        if(pageSourceForUpload.equals("registrationAddPhoto",ignoreCase = true)
            || pageSourceForUpload.equals("add_photo",ignoreCase = true)){
            AppUtils.launchImageCapture(this@ChooseGalleryAlbumActivity,pageSource,cameraCaptureRequest)
        } else {
            AppUtils.launchImageCapture(this@ChooseGalleryAlbumActivity,pageSource,uploadRequest)

        }

    }

    /**
     * The filter must match the action ImageUploadService's completion is broadcast with. The flag
     * makes repeated calls after several uploads harmless.
     */
    fun registerUploadReceiver() {
        if (!receiverRegistered) {
            val intentFilter = IntentFilter("TrustBadgeUploadCompleted")
            LocalBroadcastManager.getInstance(this).registerReceiver(galleryReceiver, intentFilter)
            receiverRegistered = true
        }
    }

    /**
     * An empty list starts a fresh load, unless it is the result of one (a gallery with no
     * albums), but the adapter is still attached so the grid exists.
     * albums must be non-null here. An AlbumsList extra that is missing yields null and throws.
     */
    fun populateAlbumGrid(loadIfEmpty: Boolean = true) {
        // Example: with 3 albums, or with loadIfEmpty false, the spinner is hidden. With an empty
        // list and the default true, the spinner stays and a new load starts.
        if (albums!!.size != 0 || !loadIfEmpty) {
            binding.progressBar.visibility = View.GONE
        } else {
            PhotosLoader(applicationContext, this)
        }
        // Each call builds a new adapter over the current albums list and replaces the grid's old
        // one.
        adapter = GalleryAlbumsAdapter(this@ChooseGalleryAlbumActivity, albums!!,pageSource!!)
        adapter.listener = this
        val gridView: GridView = binding.gridView
        gridView.adapter = adapter
    }

    /**
     * Shown when the permission can no longer be requested in-app. The view named notNow carries
     * the first button label and opens the app settings; the view named later carries the second
     * and dismisses the dialog before finishing the activity.
     */
    fun showSettingsPermissionDialog(
        permissionAllow: String,
        permissionAllowContent: String,
        permissionAllowContentNote: String,
        permissionLater: String,
        permissionLaterNot: String) {

        val dialog = AlertDialog.Builder(this@ChooseGalleryAlbumActivity,R.style.CustomAlertDialog).create()
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.permission_popup, null)
        val message = dialogLayout.findViewById<TextView>(R.id.permission_allow)!!
        val desc = dialogLayout.findViewById<TextView>(R.id.permission_allow_content)!!
        val descNote = dialogLayout.findViewById<TextView>(R.id.permission_allow_content_note)!!
        val settingsDesc = dialogLayout.findViewById<TextView>(R.id.settings_alert)!!

        val notNow = dialogLayout.findViewById<TextView>(R.id.permission_later_not)!!
        val later = dialogLayout.findViewById<TextView>(R.id.permission_later)!!

        message.text = permissionAllow
        // Unlike showPermissionDialog, the content text is set as given here; only the note checks
        // for the "noContent" marker.
        desc.text = permissionAllowContent
        descNote.text = permissionAllowContentNote

        // "noContent" is a marker string: passing it hides the note view instead of printing the
        // text.
        if (permissionAllowContentNote == "noContent") {
            descNote.visibility = View.GONE
        } else {
            descNote.text = permissionAllowContentNote
        }
        notNow.text = permissionLater
        later.text = permissionLaterNot
        dialog.setView(dialogLayout)

        notNow.setOnClickListener(AppSettingsClickListener(dialog,this@ChooseGalleryAlbumActivity))
        later.setOnClickListener(DismissAndFinishClickListener(dialog,this@ChooseGalleryAlbumActivity))

        // Neither back nor an outside tap closes the dialog, so the user must pick one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);


        dialog.show()
    }

    /**
     * Rationale dialog shown before asking again. The notNow view, labelled with permissionLater,
     * requests checkPermission under requestCode; the later view goes to ExitDialogClickListener.
     * The settings hint is always made visible here.
     */
    fun showPermissionDialog(
        permissionAllow: String,
        permissionAllowContent: String,
        permissionAllowContentNote: String,
        permissionLater: String,
        permissionLaterNot: String,
        checkPermission: String,
        requestCode: Int
    ) {
        val dialog =
            AlertDialog.Builder(this@ChooseGalleryAlbumActivity,R.style.CustomAlertDialog).create()
        val inflater: LayoutInflater = this@ChooseGalleryAlbumActivity.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.permission_popup, null)
        val message: TextView = dialogLayout.findViewById(R.id.permission_allow)!!
        val desc: TextView = dialogLayout.findViewById(R.id.permission_allow_content)!!
        val descNote: TextView = dialogLayout.findViewById(R.id.permission_allow_content_note)!!

        val settingsDesc: TextView = dialogLayout.findViewById(R.id.settings_alert)!!

        val notNow: TextView = dialogLayout.findViewById(R.id.permission_later_not)!!
        val later: TextView = dialogLayout.findViewById(R.id.permission_later)!!

        message.text = permissionAllow
        // The "noContent" marker hides the content line; the note line below is always filled.
        if (permissionAllowContent == "noContent") {
            desc.visibility = View.GONE
        } else {
            desc.text = permissionAllowContent
        }
        descNote.text = permissionAllowContentNote
        settingsDesc.visibility = View.VISIBLE
        notNow.text = permissionLater
        later.text = permissionLaterNot
        dialog.setView(dialogLayout)

        notNow.setOnClickListener(PermissionRequestClickListener(dialog,this@ChooseGalleryAlbumActivity, checkPermission,requestCode))
        later.setOnClickListener(ExitDialogClickListener(dialog,this@ChooseGalleryAlbumActivity))

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show()
    }

    /**
     * Moves to the main dispatcher before touching views, and drops the result if the activity is
     * already finishing. Passing false shows an empty result as an empty grid instead of starting
     * another load.
     */
    override fun onPhotosLoaded(result: ArrayList<GalleryItem>) {
        GlobalScope.launch(Dispatchers.Main) {
            if (!isFinishing) {
                albums = result
                populateAlbumGrid(false)
            }
        }
    }

    /**
     * Three request codes arrive here: galleryRequest from the album picker or the preview,
     * uploadRequest from a direct capture, and cameraCaptureRequest from a capture that needs a
     * preview. Other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == galleryRequest) {
            if (resultCode == RESULT_OK) {
                // In front/back mode the first path of the PhotoPath list goes into the slot
                // chosen by isFrontSide, and the sheet is shown again.
                if (uploadMode==1) {

                    if (data?.hasExtra("PhotoPath") == true) {
                        val bundleData = data.extras
                        var Path: ArrayList<String>? =
                            bundleData?.getStringArrayList("PhotoPath")

                        if (isFrontSide) {
                            frontImage!!.setImageURI(Path?.get(0)?.let { Uri.parse(it) })
                            if (Path != null) {
                                frontPhotoPath = Path.get(0)
                            }
                        } else {
                            backImage!!.setImageURI(Path?.get(0)?.let { Uri.parse(it) })
                            if (Path != null) {
                                backPhotoPath = Path.get(0)
                            }
                        }

                        bottomSheetDialog!!.show()
                        // The submit button turns red once the photos required for the current
                        // buildNumber are present: both paths for 0, only the front for 1, only
                        // the back for 2. No other value changes it, and nothing here turns it
                        // back.
                        if (AppUtils.buildNumber == 0) {
                            if (frontPhotoPath != "" && backPhotoPath != "" && frontPhotoPath != null && backPhotoPath != null) {
                                submitLayout!!.setBackgroundResource(R.drawable.red_btn)

                            }

                        } else if (AppUtils.buildNumber == 1) {

                            if (frontPhotoPath != "" && frontPhotoPath != null) {
                                submitLayout!!.setBackgroundResource(R.drawable.red_btn)
                            }

                        } else if (AppUtils.buildNumber == 2) {

                            if (backPhotoPath != "" && backPhotoPath != null) {
                                submitLayout!!.setBackgroundResource(R.drawable.red_btn)
                            }

                        }
                    }

                } else {
                    // Outside front/back mode a successful pick or preview closes this screen and
                    // reports RESULT_OK with an empty intent.
                    setResult(RESULT_OK, Intent())
                    finish()
                }

                // Closes the spinner that cameraCaptureRequest opened before the preview started.
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }

            }
        }
        else if (requestCode == uploadRequest) {
            // progressDialog is set in onCreate, so the !! holds by the time a result arrives.
            if (progressDialog?.isShowing!!) {
                progressDialog?.dismiss()
            }

            if (resultCode == RESULT_OK) {
                // The capture location is read from the application object, not from the returned
                // intent.
                val app = application as NBAppApplication
                val optimizedImagePath = ArrayList<String>()
                // optimizedImagePath holds at most one entry. Without pendingUri (lost with the
                // process) there is no capture to read: the user is asked to try again.
                if (app.pendingUri != null) {
                    optimizedImagePath.add(ImageCompressor.create(this).compressUri(app.pendingUri).path)
                }
                if (optimizedImagePath.isEmpty()) {
                    Toast.makeText(this, "Temporarily Issue, pls try again", Toast.LENGTH_SHORT).show()
                    if (uploadMode==1) {
                        bottomSheetDialog!!.show()
                    }
                } else if (uploadMode==1) {
                    // Same slot filling and button rule as the gallery branch, but the path comes
                    // from the compressed capture.
                    if (isFrontSide) {
                        frontImage!!.setImageURI(optimizedImagePath.get(0)?.let { Uri.parse(it) })
                        frontPhotoPath = optimizedImagePath.get(0)
                    } else {
                        backImage!!.setImageURI(optimizedImagePath.get(0)?.let { Uri.parse(it) })
                        backPhotoPath = optimizedImagePath.get(0)
                    }

                    if (AppUtils.buildNumber == 0) {
                        if (frontPhotoPath != "" && backPhotoPath != "" && frontPhotoPath != null && backPhotoPath != null) {
                            submitLayout!!.setBackgroundResource(R.drawable.red_btn)

                        }

                    } else if (AppUtils.buildNumber == 1) {

                        if (frontPhotoPath != "" && frontPhotoPath != null) {
                            submitLayout!!.setBackgroundResource(R.drawable.red_btn)
                        }

                    } else if (AppUtils.buildNumber == 2) {

                        if (backPhotoPath != "" && backPhotoPath != null) {
                            submitLayout!!.setBackgroundResource(R.drawable.red_btn)
                        }

                    }
                    bottomSheetDialog!!.show()
                } else {

                    // Outside front/back mode the single compressed path is uploaded by the
                    // service, together with the page source and the trust badge JSON.
                    val intent = Intent(applicationContext, ImageUploadService::class.java)
                    intent.putExtra("PhotoPageSource", pageSource)
                    intent.putExtra("ImageUploadUrl", "https://image.example/")
                    intent.putExtra("ImagesPathList", optimizedImagePath)
                    intent.putExtra("TrustBadgeObject", trustBadgeObject)
                    startService(intent)
                }
                // Registered on every successful capture, including front/back mode and the retry
                // case.
                registerUploadReceiver()
            } else {
                // A cancelled capture in front/back mode brings the sheet back so the user can
                // choose again.
                if (uploadMode==1) {
                    bottomSheetDialog!!.show()

                }
            }
        } else if (requestCode == cameraCaptureRequest) {
            if (resultCode == RESULT_OK) {

                // The spinner stays up while compressing and until the preview result arrives
                // under galleryRequest.
                var loading = progressDialog!!.isShowing
                if (!loading) {
                    progressDialog!!.show()
                }
                val app = application as NBAppApplication
                val optimizedImagePath = ArrayList<String>()
                // Above API 23 the capture is read from pendingUri; on API 23 and below, from
                // cacheFile. API 23 itself takes the file branch because the test is strictly
                // greater.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // capture full image
                    if (app.pendingUri != null) {
                        val compressed =
                            ImageCompressor.create(this).compressUri(app.pendingUri)
                        optimizedImagePath.add(compressed.path)
                    }

                } else {
                    if (app.cacheFile != null) {
                        val compressed =
                            ImageCompressor.create(this).compressFile(app.cacheFile)
                        optimizedImagePath.add(compressed.path)
                    }


                }

                // The preview screen returns under galleryRequest. Outside front/back mode, that
                // result closes this activity with RESULT_OK. Without a capture it is not started.
                if (optimizedImagePath.isNotEmpty()) {
                    val intent = Intent(applicationContext, AddPhotoFullImageActivity::class.java)
                    intent.putExtra("PhotoPageSource", pageSource)
                    intent.putExtra("PhotoPath", optimizedImagePath)
                    startActivityForResult(intent, galleryRequest)
                } else {
                    progressDialog!!.dismiss()
                    Toast.makeText(this, "Temporarily Issue, pls try again", Toast.LENGTH_SHORT).show()
                }

            }
        }
    }

    /**
     * Unregisters unconditionally, whether or not an upload ever registered the receiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(galleryReceiver)
        receiverRegistered = false
    }

    /**
     * Consumes every key by returning true. Back with backPressState 1 reopens the sheet; any
     * other back press finishes with no result set.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backPressState == 1) {
                bottomSheetDialog!!.show()
            } else {
                finish()
            }
        }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Storage denial rule: while a rationale is still due, the flag is saved and the rationale
        // dialog returns. Once a rationale is no longer due and the flag was saved earlier, the
        // settings dialog is shown. Example: first denial saves the flag; a later permanent denial
        // then leads to settings. A first denial with no rationale shows nothing.
        if (requestCode == storagePermissionRequest) {
            // Granted: the albums load straight away.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PhotosLoader(applicationContext, this)
            } else {

                val galleryPermissionDenied = PrefsManager.getInstance(applicationContext).getValue("galler_permission_denied",false) as Boolean
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, mediaPermission)) {
                    PrefsManager.getInstance(applicationContext).putValue("galler_permission_denied", true, 1)
                    var  permissionAllow = getString(R.string.permission_camera_access_required)
                    var  permissionAllowContent = "noContent"
                    var  permissionAllowContentNote = getString(R.string.storage_alert)
                    var  permissionLater = getString(R.string.permission_continue)
                    var permissionLaterNot =  getString(R.string.not_now)

                    showPermissionDialog(permissionAllow, permissionAllowContent, permissionAllowContentNote, permissionLater, permissionLaterNot, mediaPermission, storagePermissionRequest)

                } else if(!ActivityCompat.shouldShowRequestPermissionRationale(this, mediaPermission) && galleryPermissionDenied) {
                    var  permissionAllow = getString(R.string.permission_camera_access_required)
                    var  permissionAllowContent = getString(R.string.storage_alert)
                    var  permissionAllowContentNote = "noContent"
                    var  permissionsettingsAlert = getString(R.string.settings_alert)
                    var  permissionLater = getString(R.string.settings)
                    var permissionLaterNot =  getString(R.string.not_now)

                    showSettingsPermissionDialog(permissionAllow, permissionAllowContent, permissionAllowContentNote, permissionLater, permissionLaterNot)


                }
            }
        } else if (requestCode == cameraPermissionRequest) {
            // Below API 29 both storage write and camera are requested together, so every entry is
            // checked, not only the first. Example: [GRANTED, DENIED] sets hasPermissionDenied and
            // shows the camera permission dialog instead of capturing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                var hasPermissionDenied = false
                for (result in grantResults) {
                    if (!hasPermissionDenied && result == PackageManager.PERMISSION_DENIED) {
                        hasPermissionDenied = true
                    }
                }
                if (!hasPermissionDenied) {
                    startImageCapture()
                } else {

                    AppUtils.showCameraPermissionDialog(this@ChooseGalleryAlbumActivity,cameraPermissionRequest)
                }
            } else {

                // Same two-step rule as storage, kept under its own camera_permission_denied key.
                val cameraPermissionDenied = PrefsManager.getInstance(applicationContext).getValue("camera_permission_denied",false) as Boolean
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    PrefsManager.getInstance(applicationContext).putValue("camera_permission_denied", true, 1)
                    var  permissionAllow = getString(R.string.permission_camera_access_required)
                    var  permissionAllowContent = getString(R.string.camera_alert)
                    var  permissionAllowContentNote = getString(R.string.storage_alert)
                    var  permissionLater = getString(R.string.permission_continue)
                    var permissionLaterNot =  getString(R.string.not_now)

                    showPermissionDialog(permissionAllow, permissionAllowContent, permissionAllowContentNote, permissionLater, permissionLaterNot,  Manifest.permission.CAMERA, cameraPermissionRequest)

                } else if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && cameraPermissionDenied) {
                    var  permissionAllow = getString(R.string.permission_camera_access_required)
                    var  permissionAllowContent = getString(R.string.camera_alert)
                    var  permissionAllowContentNote = getString(R.string.storage_alert)
                    var  permissionsettingsAlert = getString(R.string.settings_alert)
                    var  permissionLater = getString(R.string.settings)
                    var permissionLaterNot =  getString(R.string.not_now)

                    showSettingsPermissionDialog(permissionAllow, permissionAllowContent, permissionAllowContentNote, permissionLater, permissionLaterNot)


                }
            }
        }
    }

    /**
     * AppUtils.pendingFlag is a shared flag; it is cleared before the check so the check runs once
     * for each time the flag is set.
     */
    override fun onResume() {
        super.onResume()

        if (AppUtils.pendingFlag) {
            AppUtils.pendingFlag = false
            checkGalleryPermission()
        }


    }

    /**
     * For the three sources below, grid position 0 is the camera tile and returns before any album
     * is read. Albums start at position 1, so the else branch reads albums[position - 1]; position
     * 3 opens albums[2].
     */
    override fun onAlbumClick(position: Int) {
        if (pageSource!!.equals("TrustBadgeUpload", ignoreCase = true)
            || pageSource.equals("registrationAddPhoto",ignoreCase = true)
            || pageSource.equals("add_photo",ignoreCase = true)) {
            if(position == 0){
                pageSourceForUpload = pageSource!!
                // The results are compared with 0, the value of PERMISSION_GRANTED.
                val writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)

                // Below API 29 capture needs storage write as well as camera; from API 29 only
                // camera is required.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                    if (writeStoragePermission == 0 && cameraPermission == 0) {

                        startImageCapture()

                    } else {

                        ActivityCompat.requestPermissions(this@ChooseGalleryAlbumActivity,
                            arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA), cameraPermissionRequest)

                    }
                } else {
                    if (cameraPermission == 0) {

                        startImageCapture()
                    } else {
                        ActivityCompat.requestPermissions(
                            this@ChooseGalleryAlbumActivity,
                            arrayOf(
                                Manifest.permission.CAMERA), cameraPermissionRequest)

                    }
                }
                return
            }
        }
        // An exact, case-sensitive match, unlike the contains test in onCreate. This source has no
        // camera tile, so position indexes albums directly.
        if(pageSource!!.equals("HoroscopeFromGallery")) {
            val intent = Intent(applicationContext, ChoosePhotoActivity::class.java)
            intent.putExtra("PhotoPageSource", pageSource)
            intent.putExtra(AppUtils.frontAndBackKey, uploadMode)
            val album = albums?.get(position)
            intent.putExtra("SelectedAlbumName", album?.bucketName)
            if (pageSource!!.equals("TrustBadgeUpload", ignoreCase = true)) {
                intent.putExtra("TrustBadgeObject", trustBadgeObject)
            }
            startActivityForResult(intent, galleryRequest)
        }else{
            val intent = Intent(applicationContext, ChoosePhotoActivity::class.java)
            intent.putExtra("PhotoPageSource", pageSource)
            intent.putExtra(AppUtils.frontAndBackKey, uploadMode)
            val album = albums?.get(position -1)
            intent.putExtra("SelectedAlbumName", album?.bucketName)
            if (pageSource!!.equals("TrustBadgeUpload", ignoreCase = true)) {
                intent.putExtra("TrustBadgeObject", trustBadgeObject)
            }
            startActivityForResult(intent, galleryRequest)
        }


    }

}
