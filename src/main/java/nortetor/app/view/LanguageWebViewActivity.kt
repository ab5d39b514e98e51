/*
 * Shows a web page for picking the app language and reacts to JSON events that the page sends
 * through a JavaScript bridge. onCreate stores the activity in a static field that both the bridge
 * and the lazy page URL read, so both depend on onCreate having run first. A "change_language"
 * event saves the chosen language and relaunches LoginActivity as a fresh task. A
 * "language_select" event is logged as an analytics screen view. Load errors also send the user to
 * LoginActivity.
 */
package nortetor.app.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.google.firebase.analytics.FirebaseAnalytics
import nortetor.app.BuildConfig
import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.databinding.WebBaseBinding
import nortetor.app.model.PrefsManager
import nortetor.app.view.login.LoginActivity
import org.json.JSONObject

class LanguageWebViewActivity : BaseLanguageActivity() {
    lateinit var binding: WebBaseBinding
    /**
     * Evaluated on first access, after onCreate sets context; the language query value is the one
     * stored at that moment and does not change afterwards.
     */
    private val languageUrl: String by lazy { "https://www.matchapp.example/intermediatepage-language.html?APPVERSION=" + "3.8&APPTYPE=115&LANG=" + AppUtils.getLanguage(getCurrentActivity()) }
    companion object{
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Activity
        fun getCurrentActivity(): Activity {
            return context
        }
    }

    /**
     * True only when an active network exists and reports connected or connecting; onResume uses
     * it to show a warning toast.
     */
    fun isNetworkConnected(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnectedOrConnecting
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_language_web_view)
        // Must come before the first use of languageUrl, whose lazy initializer calls
        // getCurrentActivity.
        context=this
        binding.wvWebApps.settings.javaScriptEnabled = true
        binding.wvWebApps.settings.useWideViewPort = true
        binding.wvWebApps.settings.loadWithOverviewMode = true
        binding.wvWebApps.settings.domStorageEnabled = true
        binding.wvWebApps.settings.displayZoomControls = false
        binding.wvWebApps.settings.allowFileAccess = true
        binding.wvWebApps.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.wvWebApps.settings.allowContentAccess = true
        binding.wvWebApps.settings.mediaPlaybackRequiresUserGesture = false
        // The page reaches JsBridge.onResponse under the JavaScript name "onWebAppsClick".
        binding.wvWebApps.addJavascriptInterface(JsBridge(), "onWebAppsClick")


        // Registers the WebView with an external SDK only when the preference stored under key "0"
        // equals "1"; SDK errors are printed and loading continues.
        if (PrefsManager.getInstance(this).getValue("0", "0") == "1") {
            try {
                com.soltefen.mobile.Soltefen.registerWebView(binding.wvWebApps)
            } catch (ex: com.soltefen.mobile.exceptions.SdkException) {
                ex.printStackTrace()
            }
        }

        binding.wvWebApps.setWebViewClient(object : WebViewClient() {
            // Each navigation the page requests is replaced by a reload of languageUrl, so the
            // WebView stays on the language page.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                view!!.loadUrl(languageUrl)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (!isFinishing)
                    binding.pbLoader.visibility = View.GONE
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            // On a load error the loader is hidden and LoginActivity starts in a new task that
            // clears this one.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String, failingUrl: String) {
                Log.d("mydateag", failingUrl+errorCode+description)
                if (!isFinishing)
                    binding.pbLoader.visibility = View.GONE
                var intent = Intent(applicationContext, LoginActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)


            }
        })
        binding.wvWebApps.loadUrl(languageUrl)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through WebView history first; the default back handling runs only when no
        // history is left.
        if (keyCode == KeyEvent.KEYCODE_BACK && binding.wvWebApps.canGoBack()) {
            binding.wvWebApps.goBack()
            return true
        } else
            return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        if (!isNetworkConnected())
            Toast.makeText(this, AppUtils.toSpanned(getString(R.string.check_network_connection)), Toast.LENGTH_SHORT).show()
    }


    class JsBridge {

        @JavascriptInterface
        fun onResponse(response: String) {
            // handle the json message

            if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = true)) {
                Log.d("WebEventsResponse", response+"");
            }

            // Events are ignored while offline; any JSON parse error or missing key ends in a
            // printed stack trace.
            if (AppUtils.isNetworkAvailable(getCurrentActivity()))
            {
                try {
                    val responseObject = JSONObject(response)
                    val eventName=responseObject.get("event_name")
                    // For example, {"event_name":"language_select","screen":"lang"} logs a
                    // screen_view with both screen name and screen class set to "lang".
                    if(eventName.toString() == "language_select")
                    {
                        val screenName = responseObject.get("screen")
                        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(getCurrentActivity())
                        val bundle = android.os.Bundle()
                        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName.toString())
                        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName.toString())
                        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
                        Log.d("AppAnalyticsManager-Screen", screenName.toString())
                    }
                    else if(eventName.toString() == "change_language")
                    {
                        val lang = responseObject.get("lang").toString()
                        AppUtils.setLanguage(getCurrentActivity(), responseObject.get("lang").toString())
                        // The language is stored through AppUtils and also under "AppLanguage",
                        // which StartupRouteRunnable checks to skip this page on later starts;
                        // "Language" is set to false.
                        PrefsManager.getInstance(getCurrentActivity()).putValue("AppLanguage", lang, 2)
                        PrefsManager.getInstance(getCurrentActivity()).putValue("Language", false, 2)
                        // Clearing the task and finishing the stored activity removes the language
                        // page from the back stack.
                        val intent = Intent(getCurrentActivity(), LoginActivity::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        getCurrentActivity().startActivity(intent)
                        getCurrentActivity().finish()

                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    }
}
