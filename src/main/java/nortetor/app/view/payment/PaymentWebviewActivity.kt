/*
 * Shows a payment web page in a WebView and turns JSON messages sent by that page into app
 * actions. onCreate configures the WebView and keeps every navigation inside it. It then POSTs the
 * PostData extra to the WebviewUrl extra, or simply loads that URL. The page calls back through
 * JsBridge, exposed as onWebAppsClick; each event_name closes the screen, opens the dialer or a
 * mail chooser, or restarts at the splash screen. Payment outcomes go into UPIWebviewActivity's
 * companion fields rather than an activity result.
 */
package nortetor.app.view.payment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.common.SecureWebViewClient
import nortetor.app.databinding.WebLoaderBaseBinding
import nortetor.app.model.PrefsManager
import nortetor.app.view.BaseLanguageActivity
import nortetor.app.view.SplashScreenActivity
import org.json.JSONObject

class PaymentWebviewActivity : BaseLanguageActivity() {
    lateinit var binding: WebLoaderBaseBinding
    private lateinit var progressDialog: ProgressDialog

    companion object {
        const val NO_RESULT_CODE = 0
    }

    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(
            this, R.layout.activity_home_screen
        )

        // The blocking dialog is the loading indicator here; it is dismissed on the first
        // onPageFinished, and pbLoader is hidden just below.
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(getString(R.string.loading))
        progressDialog.show()
        // Marks in the shared companion that a payment flow has been entered; nothing in this
        // screen resets it.
        UPIWebviewActivity.paymentStarted = true

        binding.pbLoader.visibility = View.GONE

        binding.wvWebApps.settings.javaScriptEnabled = true
        binding.wvWebApps.settings.setBuiltInZoomControls(true)
        binding.wvWebApps.settings.useWideViewPort = true
        binding.wvWebApps.settings.loadWithOverviewMode = true
        binding.wvWebApps.settings.domStorageEnabled = true
        binding.wvWebApps.settings.displayZoomControls = false
        binding.wvWebApps.settings.allowFileAccess = true
        binding.wvWebApps.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.wvWebApps.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        binding.wvWebApps.settings.allowContentAccess = true
        binding.wvWebApps.settings.mediaPlaybackRequiresUserGesture = false
        binding.wvWebApps.webViewClient = object : SecureWebViewClient(this, binding.wvWebApps, this) {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            }

            // Loading the URL into the same view and returning true keeps links inside this
            // WebView instead of handing them to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                try {
                    // Runs after every finished page, so the isShowing check stops later pages
                    // from dismissing again; any exception from dismiss is swallowed.
                    if (progressDialog != null && progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                } catch (ex: Exception) {
                }
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
            }
        }

        // The WebView is registered with the external SDK only when the stored value for key "0"
        // is "1"; an SdkException is only logged and loading continues.
        if (PrefsManager.getInstance(this)
                .getValue("0", "0") == "1"
        ) {
            try {
                com.soltefen.mobile.Soltefen.registerWebView(binding.wvWebApps)
            } catch (e: com.soltefen.mobile.exceptions.SdkException) {
                e.printStackTrace()
            }
        }

        // Page scripts reach onResponse as onWebAppsClick.onResponse(json); the WebView runs
        // @JavascriptInterface methods on its own background thread, not the main thread.
        binding.wvWebApps.addJavascriptInterface(JsBridge(), "onWebAppsClick")

        val url = intent.getStringExtra("WebviewUrl")
        val mPostData = intent.getStringExtra("PostData")

        // A POST needs both extras non-empty; for example PostData "a=1&b=2" becomes the UTF-8
        // request body. Otherwise the page is fetched with a plain GET.
        if (url != null && !url.equals("") && mPostData != null && mPostData != "") {
            binding.wvWebApps.postUrl(url, mPostData.toByteArray())
            Log.d("paymentwebappsurlll", url)
        } else {
            binding.wvWebApps.loadUrl(url!!)

            Log.d("Load Url", url)
        }
    }

    /**
     * Takes a JSON string with an event_name field; names not listed in the when block are
     * ignored.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun onResponse(arg: String) {
            try {
                val jsonObject = JSONObject(arg)
                // Malformed JSON or a missing event_name throws JSONException, which the outer
                // catch only logs, leaving the screen open.
                val eventName = jsonObject.get("event_name").toString()
                when (eventName) { // Handle event_name
                    "PageClose" -> finish()
                    "payment_status" -> {
                        UPIWebviewActivity.resultStatus =
                            jsonObject.get("status").toString()
                        finish()
                    }

                    "payment_status_time" -> {
                        // get throws on a missing key, so if message is absent resultStatus is
                        // already updated, the other fields keep their old values and finish is
                        // never reached.
                        UPIWebviewActivity.resultStatus =
                            jsonObject.get("status").toString()
                        UPIWebviewActivity.resultMessage =
                            jsonObject.get("message").toString()
                        UPIWebviewActivity.resultOneHour =
                            jsonObject.get("ONEHOUR").toString()
                        finish()
                    }

                    "DIALPAD" -> {
                        val dialIntent = Intent(Intent.ACTION_DIAL)
                        // ACTION_DIAL only opens the dialer prefilled, for example with tel:12345;
                        // the user still places the call.
                        dialIntent.data = Uri.parse("tel:" + jsonObject.get("MobileNumber").toString())
                        startActivity(dialIntent)
                    }

                    "MAILTO" -> {
                        // message/rfc822 asks for mail-capable apps; if starting the chooser
                        // throws ActivityNotFoundException, a short toast is shown instead.
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "message/rfc822"
                        intent.putExtra(
                            Intent.EXTRA_EMAIL, arrayOf(jsonObject.get("EmailId").toString())
                        )
                        intent.putExtra(Intent.EXTRA_SUBJECT, "")
                        intent.putExtra(Intent.EXTRA_TEXT, "")
                        try {
                            startActivity(Intent.createChooser(intent, "Send mail..."))
                        } catch (ex: ActivityNotFoundException) {
                            Toast.makeText(
                                applicationContext,
                                AppUtils.toSpanned(getString(R.string.no_email_clients)),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    "MoveToSplash" -> {
                        // This screen finishes first; the three flags then clear the whole task so
                        // the splash screen starts as its only activity.
                        finish()
                        val intent = Intent(this@PaymentWebviewActivity, SplashScreenActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        }

                        startActivity(intent)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
