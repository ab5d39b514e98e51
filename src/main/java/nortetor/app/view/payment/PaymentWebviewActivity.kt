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
import nortetor.app.common.SecureWebViewClient
import nortetor.app.common.fromHtml2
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

        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(getString(R.string.loading))
        progressDialog.show()
        UPIWebviewActivity.paymentStarted = true

        binding.progressBar.visibility = View.GONE

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.setBuiltInZoomControls(true)
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.displayZoomControls = false
        binding.webView.settings.allowFileAccess = true
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        binding.webView.settings.allowContentAccess = true
        binding.webView.settings.mediaPlaybackRequiresUserGesture = false
        binding.webView.webViewClient = object : SecureWebViewClient(this, binding.webView, this) {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                try {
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

        if (PrefsManager.getInstance(this)!!
                .getValue("0", "0") == "1"
        ) {
            try {
                com.soltefen.mobile.b.c(binding.webView)
            } catch (e: com.soltefen.mobile.exceptions.a) {
                e.printStackTrace()
            }
        }

        binding.webView.addJavascriptInterface(JsBridge(), "onWebAppsClick")

        val url = intent.getStringExtra("WebviewUrl")
        val mPostData = intent.getStringExtra("PostData")

        if (url != null && !url.equals("") && mPostData != null && mPostData != "") {
            binding.webView.postUrl(url, mPostData.toByteArray())
            Log.d("paymentwebappsurlll", url)
        } else {
            binding.webView.loadUrl(url!!)

            Log.d("Load Url", url)
        }
    }

    inner class JsBridge {
        @JavascriptInterface
        fun onResponse(arg: String) {
            try {
                val jsonObject = JSONObject(arg)
                val eventName = jsonObject.get("event_name").toString()
                when (eventName) { // Handle event_name
                    "PageClose" -> finish()
                    "payment_status" -> {
                        UPIWebviewActivity.resultStatus =
                            jsonObject.get("status").toString()
                        finish()
                    }

                    "payment_status_time" -> {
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
                        dialIntent.data = Uri.parse("tel:" + jsonObject.get("MobileNumber").toString())
                        startActivity(dialIntent)
                    }

                    "MAILTO" -> {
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
                                getString(R.string.no_email_clients).fromHtml2(),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    "MoveToSplash" -> {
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
