/*
 * Sets up the process at launch. When a network is available, it configures and starts AppsFlyer
 * attribution with a customer user id and then requests the Glassbox flag from the API; without a
 * network it shows a toast. The flag reply comes back through the ApiErrorListener callbacks, and
 * onResponseError starts the Soltefen session SDK only when the response codes and the flag all
 * match. An inner CrashHandler is installed as the default uncaught-exception handler. It reopens
 * the splash screen with the exception, then ends the process, and it shares lastCrashTime with
 * the application to limit how often it relaunches.
 */
package nortetor.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.StrictMode
import android.util.Log
import android.widget.Toast
import com.appsflyer.AppsFlyerLib
import com.soltefen.mobile.Soltefen
import com.soltefen.mobile.SessionCallback
import com.soltefen.mobile.StartConfiguration
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations
import nortetor.app.common.AppUtils
import nortetor.app.model.PrefsManager
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiErrorListener
import nortetor.app.model.api.ApiInterface
import nortetor.app.model.entity.GlassBoxFlagResponse
import nortetor.app.view.SplashScreenActivity
import retrofit2.Response
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import kotlin.system.exitProcess

class NBAppApplication : Application(), ApiErrorListener {

    /**
     * Epoch milliseconds of the last crash relaunch; 0 means no relaunch has happened yet in this
     * process.
     */
    private var lastCrashTime: Long = 0
    var cacheFile: File? = null
    private val TAG = NBAppApplication::class.java.simpleName
    /**
     * Built when the Application object is constructed, so it already exists when onCreate sends
     * the flag request.
     */
    var apiInterface: ApiInterface? = ApiClient.getInstance().getApiRetrofit().create(ApiInterface::class.java)
    var pendingUri: Uri? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate: NBAppApplication")
        val builder = StrictMode.VmPolicy.Builder()
        if (AppUtils.isNetworkAvailable(applicationContext)) {
            // The stored member id, or empty when none is saved; an id that is blank after
            // trimming goes through the Firebase branch below.
            var customerUserId = PrefsManager.getInstance(applicationContext).getValue("MatriId", "").toString()
            if (customerUserId.trim() == "") {
                // No member id stored yet: use the Firebase installation id instead. It arrives
                // later, so AppsFlyer gets it when it does. initializeApp returns the app that
                // FirebaseInitProvider made, or makes it where the host runs no content providers.
                var installationId = ""
                FirebaseInstallations.getInstance(FirebaseApp.initializeApp(this)!!).id.addOnSuccessListener { result ->
                    installationId = result
                    AppsFlyerLib.getInstance().setCustomerUserId(result)
                }
                customerUserId = installationId
            }
            // The listener keeps this id and sets it again when conversion data arrives.
            val conversionListener = ConversionListener(customerUserId)
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, applicationContext)
            AppsFlyerLib.getInstance().setCurrencyCode("INR")
            AppsFlyerLib.getInstance().setCollectIMEI(false)
            AppsFlyerLib.getInstance().setCollectAndroidID(false)
            AppsFlyerLib.getInstance().setAppInviteOneLink("YOUR_ONELINK_TEMPLATE_ID")
            // Deep-link results go to DeepLinkHandler, which saves them in the preferences.
            AppsFlyerLib.getInstance().subscribeForDeepLink(DeepLinkHandler(this))
            AppsFlyerLib.getInstance().setCustomerUserId(customerUserId)
            // Tracking starts only after the key, settings, listeners and user id above are set.
            AppsFlyerLib.getInstance().start(applicationContext)
        }
        StrictMode.setVmPolicy(builder.build())
        // From here on, an uncaught exception on any thread goes to CrashHandler, which reopens
        // SplashScreenActivity.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(SplashScreenActivity::class.java))
        if (AppUtils.isNetworkAvailable(applicationContext)) {
            val headerMap = AppUtils.buildHeaders(applicationContext)
            val glassBoxFlagCall = apiInterface?.getGlassbox(headerMap)
            headerMap["type"] = "GLASSBOX"
            // Request code 14 routes the reply to the Glassbox branch of onResponseError; nothing
            // is queued when apiInterface is null.
            glassBoxFlagCall?.let { ApiClient.getInstance().enqueueWithLogging(it, this, 14, applicationContext) }
        } else {
            Toast.makeText(applicationContext, AppUtils.toSpanned(applicationContext.getString(R.string.check_network_connection)), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Errors reported here are ignored, so Soltefen does not start on them.
     */
    override fun onError(reqcode: Int, Error: String, apiurl: String) {
    }

    override fun onResponseError(resultcode: Int, response: Response<*>, apiurl: String) {
        // 14 is the request code of the Glassbox flag call
        if (resultcode == 14) {
            val glassBoxFlagResponse = ApiClient.getInstance().convertBody(response, GlassBoxFlagResponse::class.java)
            Log.d(TAG, "onReceiveResult: $glassBoxFlagResponse")
            // All four checks must pass. For example, RESPONSECODE 1, ERRCODE 0 and GLASSBOXFLAG 0
            // skips the SDK start, and so does a body that converts to null.
            if (glassBoxFlagResponse != null && glassBoxFlagResponse.RESPONSECODE == 1 && glassBoxFlagResponse.ERRCODE == 0 && glassBoxFlagResponse.RESPONSE.GLASSBOXFLAG == 1) {
                // Register the session callback; a Context is only held weakly.
                try {
                    val callbackHolder = Soltefen.SessionCallbackHolder.INSTANCE
                    if (sessionCallback is Context) {
                        callbackHolder.contextCallback = WeakReference(sessionCallback)
                        callbackHolder.callback = null
                    } else {
                        callbackHolder.callback = sessionCallback
                        callbackHolder.contextCallback = null
                    }
                } catch (t: Throwable) {
                    Soltefen.FacadeLog.log('e', "Failed setSessionCallback", t)
                }
                try {
                    // This runs even when the callback registration above failed, because that
                    // failure is only logged.
                    Soltefen.start(StartConfiguration(null, null, false, true, false, true, null, org.json.JSONObject(), null, null, null, this, null, false, true, false, null, null))
                    // The preference is written only when start did not throw.
                    PrefsManager.getInstance(this).putValue("0", "1", 2)
                } catch (e: com.soltefen.mobile.exceptions.SdkException) {
                    Log.e(TAG, e.message!!)
                }
            }
        }
    }
// GlassBoxListener
    val sessionCallback = object :SessionCallback {
        // The property is initialised at construction, so it exists before onResponseError reads
        // it; each of its callbacks only logs.
        override fun onSessionStopped() {
            Log.d(TAG, "onSessionStopped")

        }
        override fun onSessionStarted(reason: String?, configuration: Map<String, Any>?) {
            Log.d(TAG, String.format("onSessionStarted, reason=%s, configuration=%s", reason, configuration))

        }
        override fun onSessionWarning(warning: String?) {
            Log.d(TAG, String.format("onSessionStarted, warning=%s", warning))

        }
        override fun onSessionError(error: Throwable?) {
            Log.d(TAG, String.format("onSessionStarted, throwable=%s", error))

        }
        override fun onConfigurationApplied(configuration: Map<String, Any>?) {
            Log.d(TAG, String.format("onSessionStarted, configuration=%s", configuration))
        }
        override fun onInitialized() {
            Log.d(TAG, "onSessionInitialized")
        }

    }

/**
 * Being inner, it reads and updates the application's lastCrashTime and uses the application's
 * context to start the activity.
 */
inner class CrashHandler internal constructor(private val activityClass: Class<*>) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        // Relaunches at most once every 60 seconds.
        when (lastCrashTime) {
            // On the first crash lastCrashTime is 0, so the crash screen launches at once.
            0L -> launchCrashScreen(ex)
            else -> if (lastCrashTime + 60000 < System.currentTimeMillis()) {
                // For example, with the last relaunch at 100000 ms, a crash at 150000 does nothing
                // because 160000 is not below it, while a crash at 170000 relaunches.
                launchCrashScreen(ex)
            }
        }
    }

    fun launchCrashScreen(e: Throwable) {
        // Recorded before relaunching, so the 60-second window starts from this crash.
        lastCrashTime = System.currentTimeMillis()
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        val intent = Intent(applicationContext, activityClass)
        intent.putExtra("FromCrash", true)
        // A Throwable is Serializable, so it can travel as an intent extra.
        intent.putExtra("Exception", e)
        // NEW_TASK is required when starting an activity from an application context, and
        // CLEAR_TASK with it replaces the existing task with the splash screen.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        startActivity(intent)
        // The process ends right after the activity is requested, so the crashed state is not
        // kept.
        exitProcess(0)
    }
}
}
