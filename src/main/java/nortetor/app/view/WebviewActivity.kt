package nortetor.app.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.databinding.DataBindingUtil
import nortetor.app.R
import nortetor.app.common.SecureWebViewClient
import nortetor.app.databinding.WebLoaderBaseBinding
import nortetor.app.model.PrefsManager

open class WebviewActivity : BaseLanguageActivity() {
    lateinit var binding: WebLoaderBaseBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_home_screen)
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.builtInZoomControls = true
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.displayZoomControls = false
        binding.webView.settings.allowFileAccess = true
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webView.settings.allowContentAccess = true
        binding.webView.settings.mediaPlaybackRequiresUserGesture = false
        binding.webView.setWebViewClient(object : SecureWebViewClient(this, binding.webView,this) {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return false
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (!isFinishing)
                    binding.progressBar.visibility = View.GONE

            }

            override fun onLoadResource(view: WebView?, url: String?) {

            }


            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                Log.d("mydateag", failingUrl+errorCode+description)

            }
        })

        if (PrefsManager.mInstance == null) {
            PrefsManager.mInstance = PrefsManager()
            PrefsManager.mSharedPref = getSharedPreferences("AppLocalData", Context.MODE_PRIVATE)
            PrefsManager.editor = PrefsManager.mSharedPref!!.edit()
            Log.d("PrefCalled","instance")
        }

        if (PrefsManager.mInstance!!.getValue("0", "0") == "1") {
            try {
                com.soltefen.mobile.b.c(binding.webView)
            } catch (ex: com.soltefen.mobile.exceptions.a) {
                ex.printStackTrace()
            }

        }
        val url=intent.getStringExtra("WebViewUrl")
        binding.webView.loadUrl(url)
    }
}
