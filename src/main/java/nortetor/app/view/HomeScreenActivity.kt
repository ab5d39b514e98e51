package nortetor.app.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.appsflyer.share.ShareInviteHelper
import com.google.gson.Gson
import com.payu.gpay.GPay
import nortetor.app.NBAppApplication
import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.common.ImageCompressor
import nortetor.app.common.SecureWebViewClient
import nortetor.app.databinding.WebLoaderBaseBinding
import nortetor.app.model.PrefsManager
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiErrorListener
import nortetor.app.model.api.ApiInterface
import nortetor.app.view.login.LoginActivity
import nortetor.app.view.payment.PaymentWebviewActivity
import nortetor.app.view.payment.UPIWebviewActivity
import nortetor.app.view.photo.AddPhotoFullImageActivity
import nortetor.app.view.photo.ChooseGalleryAlbumActivity
import nortetor.app.view.photo.ChoosePhotosFromActivity
import org.json.JSONObject
import retrofit2.Response

/**
 * The signed-in shell: the web app (WebViewUrl) in a WebView whose page talks to the app through
 * onWebAppsClick.onResponse(json), and the receivers for the photo, horoscope and ID-proof uploads.
 */
class HomeScreenActivity : BaseLanguageActivity(), ApiErrorListener {

    lateinit var binding: WebLoaderBaseBinding
    lateinit var progressDialog: ProgressDialog
    lateinit var apiService: ApiInterface
    @JvmField var merchantKey = ""
    @JvmField var merchantSalt = ""
    @JvmField var userCredentials = ""
    @JvmField var pendingData = ""
    @JvmField var pendingValue = ""
    var photoSource = ""
    var trustBadgeObject: String? = null
    var whatsAppNo: String? = null
    var pushLanding: JSONObject? = null
    val webAppInterface = WebAppInterface(this)
    private val uploadReceiver = UploadReceiver(this)
    private val horoUploadReceiver = HoroUploadReceiver(this)
    private val ekycReceiver = EkycReceiver(this)

    companion object {
        @JvmField
        val TAG: String = HomeScreenActivity::class.java.simpleName
        const val CAMERA_PERMISSION_REQUEST = 11
        const val CAMERA_CAPTURE_REQUEST = 12

        // The page's event names (event_name) and the page functions this screen calls.
        const val EVENT_HOROSCOPE_FROM_GALLERY = "HoroscopeFromGallery"
        const val EVENT_ID_PROOF_FROM_GALLERY = "IdProofFromGallery"
        const val EVENT_REGISTRATION_ADD_PHOTO = "registrationAddPhoto"
        const val EVENT_GPAY_PAYMENT = "gpay_payment"
        const val JS_PAYMENT_RESPONSE = "javascript:paymentResponse"
        const val JS_PUSH_LANDING = "javascript:pushLanding"

        // Set by the photo screens (a skipped or finished add-photo step) and read when this
        // screen resumes.
        @JvmField var pendingPhotoSkip = false
        @JvmField var addPhotoSkipStatus = false
        @JvmField var pendingLocaleUpdate = false

        /**
         * "add_photo" and "registrationAddPhoto" open the photo chooser; the camera sources ask for
         * the camera permission and then open the camera (the result comes back in onActivityResult).
         */
        @JvmStatic
        fun requestPhotoPermissions(activity: HomeScreenActivity, source: String) {
            activity.photoSource = source
            if (source == "add_photo" || source == EVENT_REGISTRATION_ADD_PHOTO) {
                val intent = Intent(activity, ChoosePhotosFromActivity::class.java)
                intent.putExtra("PhotoPageSource", source)
                intent.putExtra("addPhotoBackPress", if (source == "add_photo") "editAddPhoto" else source)
                intent.putExtra("AddPhotoWhatsAppNo", activity.whatsAppNo)
                activity.startActivity(intent)
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                AppUtils.launchImageCapture(activity, source, CAMERA_CAPTURE_REQUEST)
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
            }
        }

        /**
         * Reports a Google Pay transaction to the server (request 10); the reply goes to the page.
         */
        @JvmStatic
        fun sendPaymentResponse(activity: HomeScreenActivity, transactionId: String) {
            val params = AppUtils.buildHeaders(activity)
            params["ID"] = PrefsManager.getInstance(activity).getValue("MatriId", "").toString()
            params["RTN"] = PrefsManager.getInstance(activity).getValue("RTN", "").toString()
            params["ATN"] = PrefsManager.getInstance(activity).getValue("ATN", "").toString()
            params["txnid"] = transactionId
            ApiClient.getInstance().enqueueWithLogging(activity.apiService.sendGpayResponse(params), activity, 10, activity)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_home_screen)
        apiService = ApiClient.getInstance().getApiRetrofit().create(ApiInterface::class.java)
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(getString(R.string.loading))
        progressDialog.setCancelable(false)

        binding.wvWebApps.settings.javaScriptEnabled = true
        binding.wvWebApps.settings.useWideViewPort = true
        binding.wvWebApps.settings.loadWithOverviewMode = true
        binding.wvWebApps.settings.domStorageEnabled = true
        binding.wvWebApps.settings.displayZoomControls = false
        binding.wvWebApps.settings.allowFileAccess = true
        binding.wvWebApps.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.wvWebApps.settings.allowContentAccess = true
        binding.wvWebApps.settings.mediaPlaybackRequiresUserGesture = false
        binding.wvWebApps.webViewClient = object : SecureWebViewClient(this, binding.wvWebApps, this) {
            override fun onPageFinished(view: WebView?, url: String?) {
                if (!isFinishing) binding.pbLoader.visibility = View.GONE
                // The page can take a push's landing once it has loaded; the overlay goes with it.
                pushLanding?.let {
                    pushLanding = null
                    runOnUiThread(LoadUrlRunnable(this@HomeScreenActivity, "$JS_PUSH_LANDING($it)"))
                    binding.cnslAddPhotoLoader.visibility = View.GONE
                }
            }
        }
        binding.wvWebApps.addJavascriptInterface(webAppInterface, "onWebAppsClick")

        if (PrefsManager.getInstance(this).getValue("0", "0") == "1") {
            try {
                com.soltefen.mobile.Soltefen.registerWebView(binding.wvWebApps)
            } catch (ex: com.soltefen.mobile.exceptions.SdkException) {
                ex.printStackTrace()
            }
            AppUtils.logEvent(this, "1", true)
        }

        val broadcasts = LocalBroadcastManager.getInstance(this)
        broadcasts.registerReceiver(uploadReceiver, IntentFilter("ImageUploadCompleted"))
        broadcasts.registerReceiver(horoUploadReceiver, IntentFilter("HoroscopeUploadCompleted"))
        broadcasts.registerReceiver(ekycReceiver, IntentFilter("TrustBadgeUploadCompleted"))

        // A new cookie-reset value from the last login drops the web app's cached state first.
        if (AppUtils.cacheChanged) {
            AppUtils.cacheChanged = false
            WebAppInterface.WebViewCleanupTask(webAppInterface).run()
        }
        // A push that carried its own page opens it; otherwise the web app's home page.
        val notificationUrl = intent.getStringExtra("WebviewNotification")
        val url = if (intent.getIntExtra("MessageType", 0) != 0 && !notificationUrl.isNullOrEmpty()) notificationUrl
        else PrefsManager.getInstance(this).getValue("WebViewUrl", "").toString()
        binding.wvWebApps.loadUrl(url)
        // Splash forwards a push's landing only with its MessageType; the overlay covers the
        // page until the page has it.
        if (intent.getIntExtra("MessageType", 0) != 0) {
            pushLanding = JSONObject()
                .put(AppUtils.webUrlKey, intent.getStringExtra(AppUtils.webUrlKey))
                .put(AppUtils.pnLandingTypeKey, intent.getIntExtra(AppUtils.pnLandingTypeKey, 0))
                .put("FirebaseAction", intent.getStringExtra("FirebaseAction"))
                .put("CustomerSupportNo", intent.getStringExtra("CustomerSupportNo"))
            runOnUiThread(ShowViewRunnable(this))
        }
    }

    override fun onResume() {
        super.onResume()
        if (pendingLocaleUpdate) {
            pendingLocaleUpdate = false
            AppUtils.applyLocale(this)
        }
        if (pendingPhotoSkip || addPhotoSkipStatus) {
            pendingPhotoSkip = false
            addPhotoSkipStatus = false
            binding.wvWebApps.loadUrl("javascript:addPhotoSkipped()")
        }
        // A payment screen (UPI or web) left how the payment ended; the page gets it once.
        if (UPIWebviewActivity.paymentStarted) {
            UPIWebviewActivity.paymentStarted = false
            val result = JSONObject()
                .put("status", UPIWebviewActivity.resultStatus)
                .put("message", UPIWebviewActivity.resultMessage ?: "")
                .put("ONEHOUR", UPIWebviewActivity.resultOneHour)
                .put("code", UPIWebviewActivity.resultCode)
            UPIWebviewActivity.resultStatus = ""
            UPIWebviewActivity.resultMessage = null
            UPIWebviewActivity.resultOneHour = ""
            UPIWebviewActivity.resultCode = 0
            binding.wvWebApps.loadUrl("$JS_PAYMENT_RESPONSE($result)")
        }
    }

    override fun onDestroy() {
        val broadcasts = LocalBroadcastManager.getInstance(this)
        broadcasts.unregisterReceiver(uploadReceiver)
        broadcasts.unregisterReceiver(horoUploadReceiver)
        broadcasts.unregisterReceiver(ekycReceiver)
        super.onDestroy()
    }

    /**
     * Called after the language changed: the screen is built again in the new locale.
     */
    fun applyLocale() {
        AppUtils.applyLocale(this)
        recreate()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && binding.wvWebApps.canGoBack()) {
            binding.wvWebApps.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.launchImageCapture(this, photoSource, CAMERA_CAPTURE_REQUEST)
            } else {
                AppUtils.showCameraPermissionDialog(this, CAMERA_PERMISSION_REQUEST)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera wrote the photo to the application's pendingUri; it is compressed and shown
        // for confirmation, which starts the upload.
        val app = application as NBAppApplication
        if (requestCode == CAMERA_CAPTURE_REQUEST && resultCode == RESULT_OK && app.pendingUri != null) {
            val compressed = ImageCompressor.create(this).compressUri(app.pendingUri)
            val intent = Intent(this, AddPhotoFullImageActivity::class.java)
            intent.putExtra("PhotoPageSource", photoSource)
            intent.putExtra("TrustBadgeObject", trustBadgeObject)
            intent.putExtra("PhotoPath", arrayListOf(compressed.path))
            startActivity(intent)
        }
    }

    /**
     * Logs out: the server is told (request 5), the login state is cleared except the number,
     * the language and the push token, and the login screen opens.
     */
    fun logout() {
        val prefs = PrefsManager.getInstance(this)
        val params = AppUtils.buildHeaders(this)
        params["ID"] = prefs.getValue("MatriId", "").toString()
        params["RTN"] = prefs.getValue("RTN", "").toString()
        params["ATN"] = prefs.getValue("ATN", "").toString()
        ApiClient.getInstance().enqueueWithLogging(apiService.performLogout(params), this, 5, this)
        val mobileNo = prefs.getValue("MobileNo", "").toString()
        val language = prefs.getValue("AppLanguage", "").toString()
        val fcmToken = prefs.getValue("FCMToken", "").toString()
        prefs.clear()
        prefs.putValue("MobileNo", mobileNo, 2)
        prefs.putValue("AppLanguage", language, 2)
        prefs.putValue("FCMToken", fcmToken, 2)
        prefs.putValue("logout", "1", 2)
        WebAppInterface.WebViewCleanupTask(webAppInterface).run()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    override fun onResponseError(code: Int, response: Response<*>, url: String) {
        if (code == 10) {
            if (progressDialog.isShowing) progressDialog.dismiss()
            binding.wvWebApps.loadUrl("javascript:gpayPaymentResponse(" + Gson().toJson(response.body()) + ")")
        }
    }

    override fun onError(errorCode: Int, errorMessage: String, url: String) {
        if (progressDialog.isShowing) progressDialog.dismiss()
    }

    /**
     * The page's bridge: every message is a JSON object whose "event_name" says what to do.
     * Bridge calls arrive on a background thread, so screen work is posted to the UI thread.
     */
    class WebAppInterface(@JvmField val activity: HomeScreenActivity) {

        @JavascriptInterface
        fun onResponse(response: String) {
            try {
                val json = JSONObject(response)
                when (json.optString("event_name")) {
                    "add_photo" -> {
                        activity.whatsAppNo = json.optString("AddPhotoWhatsAppNo")
                        activity.runOnUiThread(AddPhotoRunnable(this))
                    }
                    EVENT_REGISTRATION_ADD_PHOTO -> {
                        // The chooser's titles follow who the profile is for and the gender.
                        val prefs = PrefsManager.getInstance(activity)
                        prefs.putValue(AppUtils.getGender(), json.optString("Gender"), 2)
                        prefs.putValue(AppUtils.getProfileCreatedFor(), json.optString("ProfileCreatedFor"), 2)
                        activity.whatsAppNo = json.optString("AddPhotoWhatsAppNo")
                        activity.runOnUiThread { requestPhotoPermissions(activity, EVENT_REGISTRATION_ADD_PHOTO) }
                    }
                    EVENT_HOROSCOPE_FROM_GALLERY -> {
                        val intent = Intent(activity, ChooseGalleryAlbumActivity::class.java)
                        intent.putExtra("PhotoPageSource", AppUtils.getHoroscopeFromGallery())
                        activity.startActivity(intent)
                    }
                    EVENT_ID_PROOF_FROM_GALLERY -> {
                        // FrontAndBack 1 asks for both sides of the proof in the album screen's sheet.
                        val intent = Intent(activity, ChooseGalleryAlbumActivity::class.java)
                        intent.putExtra("PhotoPageSource", AppUtils.getTrustBadgeUpload())
                        intent.putExtra(AppUtils.getTrustBadgeObject(), json.optString("TrustBadgeObject"))
                        intent.putExtra(AppUtils.getProofName(), json.optString("ProofName"))
                        intent.putExtra(AppUtils.frontAndBackKey, json.optInt(AppUtils.frontAndBackKey))
                        activity.startActivity(intent)
                    }
                    "HoroscopeFromCamera" -> activity.runOnUiThread(HoroscopeCameraRunnable(this))
                    "IdProofFromCamera" -> {
                        activity.trustBadgeObject = json.optString("TrustBadgeObject")
                        activity.runOnUiThread(IdProofCameraRunnable(this))
                    }
                    "change_language" -> {
                        val lang = json.optString("lang")
                        AppUtils.setLanguage(activity, lang)
                        activity.runOnUiThread(ChangeLanguageRunnable(this, lang))
                    }
                    "payment_availability" -> {
                        activity.merchantKey = json.optString("merchant_key")
                        activity.merchantSalt = json.optString("merchant_salt")
                        activity.userCredentials = json.optString("user_credentials")
                        activity.runOnUiThread(PaymentAvailabilityRunnable(this, json.optString("gpay_check", "0")))
                    }
                    "upi_payment" -> {
                        val intent = Intent(activity, UPIWebviewActivity::class.java)
                        intent.putExtra("UPIEventObj", json.toString())
                        intent.putExtra("ForUpiApp", json.optString("AppPkgName") != "")
                        activity.startActivity(intent)
                    }
                    "payment_webview" -> {
                        val intent = Intent(activity, PaymentWebviewActivity::class.java)
                        intent.putExtra("WebviewUrl", json.optString("url"))
                        intent.putExtra("PostData", json.optString("post_data"))
                        activity.startActivity(intent)
                    }
                    EVENT_GPAY_PAYMENT -> activity.runOnUiThread {
                        GPay.getInstance().makePayment(activity, json.optString("post_data"), GPayPaymentCallback(activity), activity.merchantKey)
                    }
                    "referral_link" -> ShareInviteHelper.generateInviteUrl(activity)
                        .setChannel(json.optString("channel"))
                        .setReferrerCustomerId(PrefsManager.getInstance(activity).getValue("MatriId", "").toString())
                        .generateLink(activity, ReferralBridge(activity))
                    "logout" -> activity.runOnUiThread { activity.logout() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Drops the WebView's history, form data and cache (on logout, or when the server asks
         * for a cookie reset).
         */
        class WebViewCleanupTask(@JvmField val webAppInterface: WebAppInterface) : Runnable {
            override fun run() {
                webAppInterface.activity.runOnUiThread(ClearWebHistoryRunnable(this))
            }
        }
    }

    class UploadReceiver(@JvmField val activity: HomeScreenActivity) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            activity.runOnUiThread(UploadSuccessRunnable(this))
        }
    }

    class HoroUploadReceiver(@JvmField val activity: HomeScreenActivity) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            activity.runOnUiThread(HoroUploadResultRunnable(this, intent))
        }
    }

    class EkycReceiver(@JvmField val activity: HomeScreenActivity) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            activity.runOnUiThread(EkycResultRunnable(this, intent))
        }
    }
}
