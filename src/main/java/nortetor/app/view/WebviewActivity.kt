/*
 * Opens the URL passed in the "WebViewUrl" intent extra in a JavaScript-enabled WebView and hides
 * the loader once a page finishes. A SecureWebViewClient subclass handles navigation by loading
 * each requested URL in the same WebView. The class is open, so subclasses inherit this setup.
 */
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
        binding.wvWebApps.settings.javaScriptEnabled = true
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        binding.wvWebApps.settings.builtInZoomControls = true
        binding.wvWebApps.settings.useWideViewPort = true
        binding.wvWebApps.settings.loadWithOverviewMode = true
        binding.wvWebApps.settings.domStorageEnabled = true
        binding.wvWebApps.settings.displayZoomControls = false
        binding.wvWebApps.settings.allowFileAccess = true
        binding.wvWebApps.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.wvWebApps.settings.allowContentAccess = true
        binding.wvWebApps.settings.mediaPlaybackRequiresUserGesture = false
        binding.wvWebApps.setWebViewClient(object : SecureWebViewClient(this, binding.wvWebApps,this) {
            // Returning true after loading the URL keeps every link inside this WebView instead of
            // handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }
            // Page start does nothing here, and super is not called.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (!isFinishing)
                    binding.pbLoader.visibility = View.GONE

            }

            override fun onLoadResource(view: WebView?, url: String?) {

            }


            // Errors are only logged; the loader stays visible and no screen change follows.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                Log.d("mydateag", failingUrl+errorCode+description)

            }
        })


        // Uses the same SDK registration rule as the language page: only when preference "0" is
        // "1", and before the first load.
        if (PrefsManager.getInstance(this).getValue("0", "0") == "1") {
            try {
                com.soltefen.mobile.Soltefen.registerWebView(binding.wvWebApps)
            } catch (ex: com.soltefen.mobile.exceptions.SdkException) {
                ex.printStackTrace()
            }

        }
        val url=intent.getStringExtra("WebViewUrl")
        // The caller must supply "WebViewUrl"; the !! throws if it is absent.
        binding.wvWebApps.loadUrl(url!!)
    }
}
