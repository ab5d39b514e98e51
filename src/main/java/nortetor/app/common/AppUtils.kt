/*
 * Provides app-wide Android helpers from a companion object: language persistence and locale
 * switching, camera-permission dialogs, camera capture under a photo quota, FCM token lookup,
 * cache-value change tracking, device-info strings, hashing, HTML-to-Spanned conversion and
 * analytics events. The mutable companion fields act as process-wide caches that sit alongside
 * PrefsManager, which holds the persistent copies. setLanguage or a stored "AppLanguage" value
 * must exist before getLanguage, applyLocale and buildHeaders return anything useful.
 * launchImageCapture stores the target file and URI on the application object so that the
 * activity's result handling can find the captured image. updateClearCache sets cacheChanged for
 * other code to read.
 */
package nortetor.app.common

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.collection.ArrayMap
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject
import nortetor.app.NBAppApplication
import nortetor.app.R
import nortetor.app.model.PrefsManager

/**
 * Has no instance members; every helper and shared field lives in the companion object, so calls
 * go through AppUtils.name.
 */
class AppUtils {

    /**
     * These fields live for the whole process and are shared by every caller; the only way to
     * reset them is to reassign them.
     */
    companion object {
        var countryCodeKey = "KeyCountryCode"
        var countryNameKey = "KeyCountryName"

        var webUrlKey = "WebUrl"
        var pnLandingTypeKey = "PNLandingType"
        /**
         * In-memory copy of the app language; blank means it has not been loaded from preferences
         * yet, and getLanguage fills it lazily.
         */
        var language = ""

        /**
         * Both device strings are built on first request and then reused while they are non-blank,
         * so values read from the device are frozen for the process lifetime.
         */
        var deviceInfo = ""
        var deviceInfoMap = ""
        /**
         * Consumed by logEvent, which sets "Login Source" from it and then clears it, so only the
         * next login event sees a push origin.
         */
        var fromPush = false
        /**
         * Both "" and the literal text "null" count as no token in getFcmToken.
         */
        var fcmToken = ""
        var pendingFlag = false
        var sessionCount = 0
        var deviceJson: JSONObject? = null
        var buildNumber = 0
        var enabled = false
        var photoCounts: HashMap<String, Int> = HashMap()

        /**
         * Written only by updateClearCache when a new clear-cache value differs from the stored
         * one; it stays false until that happens.
         */
        var cacheChanged = false
        var frontAndBackKey = "FrontAndBack"

        /**
         * A null lang is ignored, and neither the field nor the preferences change. Otherwise the
         * value is trimmed and lowercased, for example " EN " becomes "en", then cached and
         * written to preferences under "AppLanguage".
         */
        fun setLanguage(context: Context, lang: String?) {
            lang?.let {
                // Lowercasing uses the current default locale, and applyLocale changes that
                // default for the whole process.
                language = it.trim().lowercase(Locale.getDefault())
                PrefsManager.getInstance(context).putValue("AppLanguage", language, 2)
            }
        }

        /**
         * Goes to preferences only while the cached value is blank; it returns "" when nothing was
         * ever stored, and each later call checks preferences again until a value appears.
         */
        fun getLanguage(context: Context): String {
            if (language.trim() == "") {
                language = PrefsManager.getInstance(context).getValue("AppLanguage", "") as String
            }
            return language
        }

        /**
         * Normalises the stored code against a fixed list, case-insensitively, so "EN" maps to
         * "en". Any code not on the list, including "" when no language is stored, falls back to
         * "ta". The method then makes that locale the JVM default and pushes it into the
         * activity's resources, so later getString calls on this context resolve strings for that
         * language.
         */
        fun applyLocale(context: Activity) {
            var languageCode = getLanguage(context)
            languageCode = when {
                languageCode.equals("en", true) -> "en"
                languageCode.equals("hi", true) -> "hi"
                languageCode.equals("tl", true) -> "tl"
                languageCode.equals("bn", true) -> "bn"
                languageCode.equals("mt", true) -> "mt"
                languageCode.equals("or", true) -> "or"
                languageCode.equals("gj", true) -> "gj"
                languageCode.equals("ml", true) -> "ml"
                languageCode.equals("kn", true) -> "kn"
                else -> "ta"
            }
            val locale = Locale(languageCode)
            // Locale.setDefault affects the whole process, not just this activity, including the
            // lowercasing done in setLanguage.
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }

        /**
         * Reads the versionName of this app's own package; the !! means a package without a
         * version name throws here instead of returning null.
         */
        fun getAppVersion(ctx: Context): String {
            val pInfo: PackageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            return pInfo.versionName!!
        }

        /**
         * Returns true only when an active network exists and reports itself connected; with no
         * active network it returns false.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }

        /*
        * It's use to ask the camera permission.
        * */
        fun showCameraPermissionDialog(context: Activity, requestCode: Int) {
            // Runs first so that every string fetched below comes out in the user's chosen
            // language. Two cases lead to a dialog. If the system offers a rationale, the method
            // records "camera_permission_denied" and offers to ask again. If no rationale is
            // offered but that flag was set on an earlier call, it offers the app settings screen.
            // When neither holds, for example on the very first request, the method shows nothing
            // and does not request the permission.
            applyLocale(context)
            // Read before the first branch writes the flag, so the second branch always acts on
            // the value left by earlier calls.
            val cameraPermissionAlreadyRequest = PrefsManager.getInstance(context).getValue("camera_permission_denied", false) as Boolean
            val showCameraPermission = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)

            // The platform returns true here only after the user has denied the permission at
            // least once without choosing not to be asked again.
            if (showCameraPermission) {
                PrefsManager.getInstance(context).putValue("camera_permission_denied", true, 1)
                val permissionName = context.getString(R.string.permission_camera_access_required)
                val permissionAlert = context.getString(R.string.camera_alert)
                val storageAlert = context.getString(R.string.storage_alert)
                val permissionContinue = context.getString(R.string.permission_continue)
                val notNow = context.getString(R.string.not_now)

                // Both branches inflate the same layout and give its views different roles. The
                // view with id permission_later_not carries the positive action, Continue here and
                // Settings below, and the view with id permission_later always says Not now.
                val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
                val customLayout = context.layoutInflater.inflate(R.layout.permission_popup, null)
                builder.setView(customLayout)
                val alert = builder.create()
                val permissionAllowTV = customLayout.findViewById<TextView>(R.id.permission_allow) as TextView
                val permissionAllowContentTV = customLayout.findViewById<TextView>(R.id.permission_allow_content) as TextView
                val permissionAllowContentNoteTV = customLayout.findViewById<TextView>(R.id.permission_allow_content_note) as TextView
                val permissionSetting = customLayout.findViewById<TextView>(R.id.settings_alert) as TextView
                val permissionLater = customLayout.findViewById<TextView>(R.id.permission_later_not) as TextView
                val permissionLaterNot = customLayout.findViewById<TextView>(R.id.permission_later) as TextView
                permissionAllowTV.text = permissionName
                // A string resource equal to "noContent" hides the matching view. This branch
                // checks the camera text, while the settings branch checks the storage text
                // instead.
                if (permissionAlert == "noContent") {
                    permissionAllowContentTV.visibility = View.GONE
                } else {
                    permissionAllowContentTV.text = permissionAlert
                }
                permissionAllowContentNoteTV.text = storageAlert
                // Only made visible here, with no text assigned, so it shows whatever text the
                // layout itself defines.
                permissionSetting.visibility = View.VISIBLE
                permissionLater.text = permissionContinue
                permissionLaterNot.text = notNow

                // Dismisses first and then asks the system again. The outcome reaches the calling
                // activity's permission-result callback tagged with requestCode.
                permissionLater.setOnClickListener {
                    alert.dismiss()
                    ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.CAMERA), requestCode)
                }

                permissionLaterNot.setOnClickListener {
                    alert.dismiss()
                }
                // The dialog cannot be dismissed by tapping outside it or by pressing Back, so the
                // user has to press one of its two buttons.
                alert.setCanceledOnTouchOutside(false)
                alert.setCancelable(false)
                alert.show()
            }
            // Do not ask again
            else if (!ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA) && cameraPermissionAlreadyRequest) {

                val permissionName = context.getString(R.string.permission_camera_access_required)
                val permissionAlert = context.getString(R.string.camera_alert)
                val storageAlert = context.getString(R.string.storage_alert)
                val settingsAlert = context.getString(R.string.settings_alert)
                val settings = context.getString(R.string.settings)
                val notNow = context.getString(R.string.not_now)

                applyLocale(context)
                val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
                val customLayout = context.layoutInflater.inflate(R.layout.permission_popup, null)
                builder.setView(customLayout)
                val alert = builder.create()
                val permissionAllowTV = customLayout.findViewById<TextView>(R.id.permission_allow) as TextView
                val permissionAllowContentTV = customLayout.findViewById<TextView>(R.id.permission_allow_content) as TextView
                val permissionAllowContentNoteTV = customLayout.findViewById<TextView>(R.id.permission_allow_content_note) as TextView
                val permissionSettingAlert = customLayout.findViewById<TextView>(R.id.settings_alert) as TextView
                val permissionSettings = customLayout.findViewById<TextView>(R.id.permission_later_not) as TextView
                val permissionCancel = customLayout.findViewById<TextView>(R.id.permission_later) as TextView
                permissionAllowTV.text = permissionName
                permissionAllowContentTV.text = permissionAlert
                if (storageAlert == "noContent") {
                    permissionAllowContentNoteTV.visibility = View.GONE
                } else {
                    permissionAllowContentNoteTV.text = storageAlert
                }
                permissionSettingAlert.text = settingsAlert
                permissionSettings.text = settings
                permissionCancel.text = notNow

                permissionSettings.setOnClickListener {
                    alert.dismiss()
                    // The "package" scheme URI built from this app's package name opens this app's
                    // own details page in system settings.
                    val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    context.startActivity(settingsIntent)
                }

                permissionCancel.setOnClickListener {
                    alert.dismiss()
                }

                alert.setCanceledOnTouchOutside(false)
                alert.setCancelable(false)
                alert.show()
            }
        }

        /**
         * File.createTempFile inserts random characters between the prefix and ".jpg", so two
         * calls in the same millisecond still get distinct names. When getExternalFilesDir returns
         * null, the file goes to the default temporary directory. Failure to create the file
         * surfaces as an IOException to the caller.
         */
        fun createImageFile(context: Context): File {
            val imageFileName = "NBAPP_IMG_" + System.currentTimeMillis()
            return File.createTempFile(imageFileName, ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        }

        /**
         * Marks the caller's bitmap as having alpha, which changes the bitmap itself, and writes
         * it as a PNG into the app's pictures directory. It returns a content URI for that file,
         * or null when an IOException occurs.
         */
        fun saveBitmapToUri(bmp: Bitmap, activity: Activity): Uri? {
            var out: FileOutputStream
            var path: Uri? = null
            try {
                val imageFileName = "NBAPP_IMG_" + System.currentTimeMillis()
                val file = File.createTempFile(imageFileName, ".png", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                out = FileOutputStream(file)
                bmp.setHasAlpha(true)
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.close()
                // The authority is the package name plus ".fileProvider" and has to match the
                // provider declared for the app. Only IOException is caught above, so any other
                // exception from this call propagates to the caller.
                path = FileProvider.getUriForFile(activity, activity.packageName + ".fileProvider", file)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return path
        }

        /**
         * Checks that one more photo fits the quota, creates a JPEG file and hands its content URI
         * to the camera app through EXTRA_OUTPUT. The camera writes the picture into that file.
         * The method stores the file and URI on the application object so the result handler can
         * locate the image later.
         */
        fun launchImageCapture(activity: Activity, source: String?, requestCode: Int) {
            val canAddPhoto = canAddPhoto(activity, source, 1)
            if (canAddPhoto) {
                val myApp = activity.application as NBAppApplication
                var photoFile: File? = null
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                try {
                    photoFile = createImageFile(activity)
                } catch (e: IOException) {
                    // Error occurred while creating the File
                }
                // When the file could not be created, the user sees a storage error toast and no
                // camera app is launched.
                if (photoFile != null) {
                    myApp.cacheFile = photoFile
                    myApp.pendingUri = FileProvider.getUriForFile(activity, activity.packageName + ".fileProvider", photoFile)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, myApp.pendingUri)
                    // Matching here uses startsWith and is case-sensitive, while canAddPhoto uses
                    // exact case-insensitive equality. For example, "add_photo_2" gets the
                    // front-camera hints below but skips the quota check.
                    if (source != null && (source.startsWith("add_photo") || source.startsWith("registrationAddPhoto"))) {
                        // Ask the camera app to open the front camera
                        intent.putExtra("com.google.assistant.extra.USE_FRONT_CAMERA", true)
                        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                        intent.putExtra("camerafacing", "front")
                        intent.putExtra("previous_mode", "front")
                        intent.putExtra("default_camera", "1")
                        intent.putExtra("default_mode", "com.huawei.camera2.mode.photo.PhotoMode")
                        // Only one of these two facing keys is added, chosen by SDK level; camera
                        // apps that do not recognise an extra simply ignore it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                        } else {
                            intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
                        }
                    }
                    // The captured image arrives through the activity's onActivityResult with this
                    // requestCode; the file is located through the URI stored on the application
                    // object.
                    activity.startActivityForResult(intent, requestCode)
                } else {
                    Toast.makeText(activity, toSpanned(activity.getString(R.string.unable_to_access_storage)), Toast.LENGTH_SHORT).show()
                }
            } else {
                // Quota branch: the toast formats the configured maximum into the warning text,
                // which shows 0 when no maximum has been stored.
                val maximumAdminPhotoCount = PrefsManager.getInstance(activity).getValue("MaximumPhotoCount", 0) as Int
                val maxPhotoText = activity.getString(R.string.max_photo_warn, maximumAdminPhotoCount.toString())
                Toast.makeText(activity, toSpanned(maxPhotoText), Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Applies the quota only when source equals "add_photo" or "registrationAddPhoto",
         * ignoring case; any other source, or null, is always allowed. The check is added +
         * addCount <= maximum. For example, 4 added with a maximum of 5 allows addCount 1 (5 <= 5)
         * but rejects 2 (6 > 5). A missing maximum defaults to 0, so any positive addCount is
         * refused.
         */
        fun canAddPhoto(context: Context, source: String?, addCount: Int): Boolean {
            if (source != null) {
                if (source.equals("add_photo", ignoreCase = true) || source.equals("registrationAddPhoto", ignoreCase = true)) {
                    val totalAddedPhotoCount = PrefsManager.getInstance(context).getValue("AddedPhotoCount", 0) as Int
                    val maximumAdminPhotoCount = PrefsManager.getInstance(context).getValue("MaximumPhotoCount", 0) as Int

                    return totalAddedPhotoCount + addCount <= maximumAdminPhotoCount
                }
            }
            return true
        }

        /**
         * Looks up the token in three tiers: the in-memory field, then the "FCMToken" preference,
         * then an asynchronous Firebase request. On the asynchronous path the method returns the
         * field's current value at once, which is still "" or "null". The real token is delivered
         * later to FcmTokenListener. A null return means an exception occurred.
         */
        fun getFcmToken(context: Context): String? {
            try {
                // Empty branch on purpose: a usable cached token is kept as is and returned at the
                // end.
                if (fcmToken != "null" && fcmToken != "") {

                } else if(PrefsManager.getInstance(context).getValue("FCMToken", "") as String != "null" && PrefsManager.getInstance(context).getValue("FCMToken", "") as String != "") {
                    fcmToken = PrefsManager.getInstance(context).getValue("FCMToken", "") as String
                } else {
                    val instanceId = FirebaseMessaging.getInstance().token

                    instanceId.addOnCompleteListener(FcmTokenListener(context))
                }
            } catch (e : Exception){
                // Reports any failure to Crashlytics through ErrorReporter, catching problems in
                // the reporting itself as well, then returns null. Callers can therefore tell a
                // failure (null) apart from a token that is still pending ("").
                val errorReporter = ErrorReporter.create(context)
                try {
                    errorReporter.configureCrashlytics()
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(Throwable(e))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }
            return fcmToken
        }

        /**
         * Updating the value of clear cache API.
         */
        fun updateClearCache(context: Context, clrCache: String) {
            // The first value ever received is stored without touching cacheChanged. After that,
            // cacheChanged shows whether the latest value differed from the stored one. For
            // example, stored "" and incoming "v1" stores "v1"; a later "v1" sets false; then "v2"
            // sets true and stores "v2".
            val previousClrCache = PrefsManager.getInstance(context).getValue("WebAppsClrCache", "") as String

            if (previousClrCache == "") {
                PrefsManager.getInstance(context).putValue("WebAppsClrCache", clrCache, 1)
            } else {
                if (clrCache == previousClrCache) {
                    cacheChanged = false
                } else {
                    cacheChanged = true
                    PrefsManager.getInstance(context).putValue("WebAppsClrCache", clrCache, 1)
                }
            }
        }

        /**
         * Check whether package is installed or not.
         *
         * @param uri     - Application name.
         * @param context - Instance of the Context
         * @return - return Boolean
         */
        fun isPackageInstalled(uri: String, context: Context): Boolean {
            // Treats the package as installed when the package manager can return its info; a
            // NameNotFoundException yields false.
            val pm = context.packageManager
            return try {
                pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /**
         * Points the intent at a vendor autostart settings activity for three specific
         * manufacturers; other devices get an intent with no target. The activity is started only
         * if the package manager resolves the intent, so devices without that activity see nothing
         * happen.
         */
        fun openAutoStartSettings(mContext: Context) {
            val intent = Intent()
            val manufacturer = Build.MANUFACTURER
            if ("xiaomi".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            } else if ("oppo".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
            } else if ("vivo".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName("com.iqoo.secure", "com.iqoo.secure.MainGuideActivity.")
            }
            val list = mContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (list.size > 0) {
                mContext.startActivity(intent)
            }
        }

        /**
         * Builds a send link from phone and strMsg as given and restricts the intent to the
         * com.whatsapp package. If that package is missing, getPackageInfo throws and the
         * exception is caught, so nothing opens. NEW_TASK lets a non-activity context start the
         * intent. The resolveActivity check avoids an ActivityNotFoundException.
         */
        fun shareOnWhatsApp(context: Context, phone: String?, strMsg: String) {
            var strMsg = strMsg
            val packageManager = context.packageManager
            val appLinkIntent = Intent(Intent.ACTION_VIEW)

            try {
                packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
                strMsg = "https://api.whatsapp.com/send?phone=$phone&text=$strMsg"
                appLinkIntent.setPackage("com.whatsapp")
                appLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appLinkIntent.data = Uri.parse(strMsg)
                if (appLinkIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(appLinkIntent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Counts MediaStore images whose bucket_display_name equals folderName; a null name is
         * turned into the text "null" by toString. It returns the row count, or 0 for no rows, a
         * null cursor or any exception, and the cursor is closed on each of these paths.
         */
        fun countGalleryImages(context: Context, folderName: String?): Int {
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "bucket_display_name=?", arrayOf(folderName.toString()), MediaStore.Images.Media.DATE_TAKEN + " DESC")
                // The sort order passed to the query has no effect on the count, only on row
                // order.
                if (cursor?.count ?: 0 > 0) {
                    val count = cursor?.count ?: 0
                    cursor?.close()
                    return count
                } else {
                    cursor?.close()
                }
            } catch (e: Exception) {
                cursor?.close()
                e.printStackTrace()
            }

            return 0
        }

        /**
         * These getters return fixed preference key names; logEvent below reads several of the
         * same keys as string literals, so renaming a key means changing both places.
         */
        fun getMembershipType(): String {
            return "MembershipType"
        }

        fun getAddedPhotoCount(): String {
            return "AddedPhotoCount"
        }

        fun getMemberGender(): String {
            return "MemberGender"
        }

        fun getMemberAge(): String {
            return "MemberAge"
        }

        fun getMemberProfileCreatedBy(): String {
            return "MemberProfileCreatedBy"
        }

        fun getMemberSinceDay(): String {
            return "MemberSinceDay"
        }

        fun getMemberProfileFrom(): String {
            return "MemberProfileFrom"
        }

        fun getMemberResidential(): String {
            return "MemberResidential"
        }

        fun getMatriId(): String {
            return "MatriId"
        }

        fun getForRegistration(): String {
            return "ForRegistration"
        }

        fun getMobileNo(): String {
            return "MobileNo"
        }

        fun getAtn(): String {
            return "ATN"
        }

        fun getRtn(): String {
            return "RTN"
        }

        fun getTrustBadgeObject(): String {
            return "TrustBadgeObject"
        }

        fun getTrustBadgeUpload(): String {
            return "TrustBadgeUpload"
        }

        fun getLoggedIn(): String {
            return "LoggedIn"
        }

        fun getGender(): String {
            return "Gender"
        }

        fun getWebViewUrl(): String {
            return "WebViewUrl"
        }

        fun getProofName(): String {
            return "ProofName"
        }

        fun getHoroscopeFromGallery(): String {
            return "HoroscopeFromGallery"
        }

        fun getProfileCreatedFor(): String {
            return "ProfileCreatedFor"
        }

        /**
         * When isLogin is true, fills the event with member attributes read from preferences, adds
         * device and app fields for page "3", and records whether the login came from a push. Page
         * "1" sends a "BasicInfo" custom event and page "3" sends "MemberInfo". Page "2" only tags
         * the map and sends nothing, and any other page sends nothing. With isLogin false, the map
         * holds only the "page" entry.
         */
        fun logEvent(context: Context, page: String, isLogin: Boolean) {
            val eventParams = HashMap<String, Any>()
            if (isLogin) {
                eventParams["MatriId"] = PrefsManager.getInstance(context).getValue("MatriId", "").toString()
                eventParams["Membership"] = PrefsManager.getInstance(context).getValue("MembershipType", "").toString()
                eventParams["Gender"] = PrefsManager.getInstance(context).getValue("MemberGender", "").toString()
                eventParams["Age"] = PrefsManager.getInstance(context).getValue("MemberAge", "").toString()
                eventParams["Residential"] = PrefsManager.getInstance(context).getValue("MemberResidential", "").toString()
                eventParams["ProfileCreated"] = PrefsManager.getInstance(context).getValue("MemberProfileCreatedBy", "").toString()
                eventParams["MemberSince"] = PrefsManager.getInstance(context).getValue("MemberSinceDay", "").toString()
                eventParams["ProfileFrom"] = PrefsManager.getInstance(context).getValue("MemberProfileFrom", "").toString()
                // The version code and version name here are fixed literals, not values read from
                // the package.
                if (page == "3") {
                    eventParams["AppVersionCode"] = "58"
                    eventParams["DeviceModel"] = Build.MODEL
                    eventParams["DeviceVersion"] = Build.DEVICE

                    eventParams["AppVersion"] = "3.8"
                }

                if (fromPush) {
                    eventParams["Login Source"] = "PUSH NOTIFICATION"
                    // Cleared right after use, so a second login event in the same process reports
                    // "Direct".
                    fromPush = false
                } else {
                    eventParams["Login Source"] = "Direct"
                }
            }
            // Logged before the "page" entry is added, so this log line never contains the page.
            Log.d("GBEventCapture", eventParams.toString())

            when (page) {
                "1" -> {
                    eventParams["page"] = "WebView"
                    com.soltefen.mobile.Soltefen.sendCustomEvent("BasicInfo", eventParams)
                }
                "2" -> eventParams["page"] = "Application Class"
                "3" -> {
                    eventParams["page"] = "Auto Login API"
                    com.soltefen.mobile.Soltefen.sendCustomEvent("MemberInfo", eventParams)
                }
            }
        }

        /**
         * JvmStatic exposes toSpanned as a static method for Java callers. Null input yields an
         * empty Spanned. On N and later, FROM_HTML_MODE_LEGACY is passed explicitly, which matches
         * the parsing of the older one-argument call used below N.
         */
        @JvmStatic
        fun toSpanned(urString: String?): Spanned {
            val result: Spanned

            if (urString != null) {
                result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(urString, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(urString)
                }
            } else {
                result = Html.fromHtml("")
            }

            return result
        }

        /**
         * Joins username and password with no separator, so ("ab","c") and ("a","bc") give the
         * same hash. A null argument becomes the text "null", for example (null,"x") hashes
         * "nullx". The string is encoded as UTF-8 and hashed with SHA-512. The result is always
         * 128 lowercase hex characters.
         */
        fun sha512Hex(username: String?, password: String?): String {
            val hashString = "$username$password"

            val digest = MessageDigest.getInstance("SHA-512")
            digest.update(hashString.toByteArray())
            val messageDigest = digest.digest()

            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF turns negative bytes into 0..255, for example byte -1 becomes
                // "ff". The loop pads single digits, for example 0x0A gives "a" and becomes "0a".
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2)
                    h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()
        }

        /**
         * Opens a blocking network stream, so it must run off the main thread; on the main thread
         * Android throws NetworkOnMainThreadException, which is caught here and turns into null.
         * use closes the stream. decodeStream returns null for data it cannot decode.
         */
        fun loadBitmapFromUrl(imageUrl: String): Bitmap? {
            try {
                val inputStream = URL(imageUrl).openStream()
                return inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.e("Bitmap", "Error in getting notification image: " + e.localizedMessage)
                return null
            }
        }

        /**
         * Builds a new map on every call. LANG comes from getLanguage without the fallback that
         * applyLocale uses, so it is "" when no language has been stored.
         */
        fun buildHeaders(context: Context): ArrayMap<String, String> {
            val inputHeaders = ArrayMap<String, String>()
            inputHeaders["APPTYPE"] = 115.toString()
            inputHeaders["LANG"] = getLanguage(context)
            return inputHeaders
        }

        /**
         * Builds the device description once and caches it in deviceInfo: a JSON object with a
         * nested DEVICEDET block plus build and WebView fields, URL-encoded as form data. Each
         * lookup that fails leaves its default, "" or 0, in place instead of aborting the whole
         * method.
         */
        fun getDeviceInfo(context: Context): String {
            if (deviceInfo.trim().isEmpty()) {
                val sdkVersion = Build.VERSION.SDK_INT
                val manufacturer = Build.MANUFACTURER
                val deviceModel = Build.MODEL
                val buildVersion = Integer.toString(sdkVersion)
                val deviceRelease = Build.VERSION.RELEASE
                val deviceFingerPrint = Build.FINGERPRINT
                val device = Build.DEVICE
                val product = Build.PRODUCT
                var operatorName = ""
                var appVersionName = ""
                var appVersion = 0
                var simOperatorName = ""
                try {
                    appVersionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
                    // Below P the int versionCode is used; from P on, longVersionCode is narrowed
                    // to Int.
                    appVersion = if (sdkVersion < Build.VERSION_CODES.P) {
                        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                    } else {
                        // avoids deprecation warning
                        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
                    }
                    val telephonyManager = context
                            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    operatorName = telephonyManager.networkOperatorName
                    simOperatorName = telephonyManager.simOperator
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                var webViewPackageName = ""
                var webViewVersionName = ""
                var webviewVersion = 0
                // From O on, the platform reports the active WebView provider. If it reports none,
                // or the lookup fails, the exception is caught and the three WebView fields keep
                // their empty defaults.
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    // Get Android System WebView info
                    try {
                        val webViewPackageInfo = WebView.getCurrentWebViewPackage()!!
                        webViewPackageName = webViewPackageInfo.packageName
                        webViewVersionName = webViewPackageInfo.versionName!!
                        webviewVersion = webViewPackageInfo.versionCode
                    } catch (nfex: NumberFormatException) {
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else {
                    // Below Android O, read the version of the WebView package or else of Chrome
                    try {
                        val packageManager = context.packageManager
                        // Below O, uses the major version of the system WebView package when it is
                        // enabled, otherwise the major version of Chrome. For example,
                        // "74.0.3729.157" becomes "74" either way. Only NameNotFoundException and
                        // NumberFormatException are caught in this block.
                        var packageInfo: PackageInfo? = packageManager.getPackageInfo("com.google.android.webview", 0)
                        if (packageInfo!!.applicationInfo!!.enabled) {
                            val versionStr = packageInfo.versionName
                            // The dots are swapped for "#" before splitting because split takes a
                            // regex, where "." would match every character.
                            packageInfo.versionName = versionStr!!.replace(".", "#")
                            val versionArr = packageInfo.versionName!!.split("#".toRegex()).toTypedArray()
                            webViewVersionName = versionArr[0]
                        } else {
                            packageInfo = packageManager.getPackageInfo("com.android.chrome", 0)
                            webViewVersionName = packageInfo!!.versionName!!
                            val firstDotPos = webViewVersionName.indexOf(".")
                            webViewVersionName = webViewVersionName.substring(0, firstDotPos)
                        }
                    } catch (nfex: PackageManager.NameNotFoundException) {
                    } catch (ex: NumberFormatException) {
                    }

                }

                val androidId = Settings.Secure.getString(context
                        .contentResolver, Settings.Secure.ANDROID_ID)
                val deviceDet = JSONObject()
                val deviceInfoObj = JSONObject()
                try {
                    deviceDet.put("APP_VERSION", appVersion)
                    deviceDet.put("BRAND", manufacturer)
                    deviceDet.put("DEVICE", device)
                    deviceDet.put("DEVICEID", androidId)
                    // Always sent as an empty string; no phone number is read.
                    deviceDet.put("LINE_NUMBER", "")
                    deviceDet.put("MANUFACTURER", manufacturer)
                    deviceDet.put("MODEL", deviceModel)
                    deviceDet.put("OP_NAME", operatorName)
                    deviceDet.put("PRODUCT", product)
                    deviceDet.put("RELEASE", deviceRelease)
                    deviceDet.put("APP_VERSION_NAME", appVersionName)
                    deviceDet.put("SIM_OP_NAME", simOperatorName)
                    deviceDet.put("DEVICEFINGERPRINT", deviceFingerPrint)
                    deviceInfoObj.put("DEVICEDET", deviceDet)
                    deviceInfoObj.put("BUILDVERSION", buildVersion)
                    deviceInfoObj.put("WEBPACKAGE", webViewPackageName)
                    deviceInfoObj.put("WEBVERSION", webViewVersionName)
                    deviceInfoObj.put("WEBVIEWVERSION", webviewVersion)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val Info = deviceInfoObj.toString()
                try {
                    // Form encoding turns spaces into "+". If encoding fails, the field stays
                    // blank, so the next call rebuilds everything.
                    deviceInfo = URLEncoder.encode(Info, "utf-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

            }
            return deviceInfo
        }

        /**
         * Collects a subset of the same data as getDeviceInfo, without fingerprint, product, SIM
         * operator or line number. It returns HashMap.toString output in the form "{KEY=value,
         * ...}", which is neither JSON nor URL-encoded, and key order is not fixed. The result is
         * cached in deviceInfoMap.
         */
        fun getDeviceInfoMap(context: Context): String {
            if (deviceInfoMap.trim().isEmpty()) {
                val sdkVersion = Build.VERSION.SDK_INT
                val manufacturer = Build.MANUFACTURER
                val deviceModel = Build.MODEL
                val buildVersion = Integer.toString(sdkVersion)
                val deviceRelease = Build.VERSION.RELEASE
                val device = Build.DEVICE
                var appVersionName = ""
                var appVersion = 0
                var operatorName = ""
                try {
                    appVersionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
                    appVersion = if (sdkVersion < Build.VERSION_CODES.P) {
                        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                    } else {
                        // avoids deprecation warning
                        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
                    }
                    val telephonyManager = context
                            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    operatorName = telephonyManager.networkOperatorName
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                var webViewPackageName = ""
                var webViewVersionName = ""
                var webviewVersion = 0
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    // Get Android System WebView info
                    try {
                        val webViewPackageInfo = WebView.getCurrentWebViewPackage()!!
                        webViewPackageName = webViewPackageInfo.packageName
                        webViewVersionName = webViewPackageInfo.versionName!!
                        webviewVersion = webViewPackageInfo.versionCode
                    } catch (nfex: NumberFormatException) {
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else {
                    // Below Android O, read the version of the WebView package or else of Chrome
                    try {
                        val packageManager = context.packageManager
                        var packageInfo: PackageInfo? = packageManager.getPackageInfo("com.google.android.webview", 0)
                        if (packageInfo!!.applicationInfo!!.enabled) {
                            val versionStr = packageInfo.versionName
                            packageInfo.versionName = versionStr!!.replace(".", "#")
                            val versionArr = packageInfo.versionName!!.split("#".toRegex()).toTypedArray()
                            webViewVersionName = versionArr[0]
                        } else {
                            packageInfo = packageManager.getPackageInfo("com.android.chrome", 0)
                            webViewVersionName = packageInfo!!.versionName!!
                            val firstDotPos = webViewVersionName.indexOf(".")
                            webViewVersionName = webViewVersionName.substring(0, firstDotPos)
                        }
                    } catch (nfex: PackageManager.NameNotFoundException) {
                    } catch (ex: NumberFormatException) {
                    }

                }

                val androidId = Settings.Secure.getString(context
                        .contentResolver, Settings.Secure.ANDROID_ID)
                // This local map shadows the companion field deviceInfo, so getDeviceInfo's cache
                // is not touched here.
                val deviceInfo = HashMap<String, String>()
                deviceInfo["APP_VERSION"] = Integer.toString(appVersion)
                deviceInfo["BRAND"] = manufacturer
                deviceInfo["DEVICE"] = device
                deviceInfo["DEVICEID"] = androidId
                deviceInfo["MODEL"] = deviceModel
                deviceInfo["RELEASE"] = deviceRelease
                deviceInfo["OP_NAME"] = operatorName
                deviceInfo["APP_VERSION_NAME"] = appVersionName
                deviceInfo["WEBPACKAGE"] = webViewPackageName
                deviceInfo["WEBVERSION"] = webViewVersionName
                // Every value is stored as text, so the numeric version codes are converted with
                // toString.
                deviceInfo["WEBVIEWVERSION"] = webviewVersion.toString()
                deviceInfo["BUILDVERSION"] = buildVersion

                deviceInfoMap = deviceInfo.toString()
            }
            return deviceInfoMap
        }
    }
}
