/*
 * Runs the splash screen's network calls: deep-link lookup, logout and auto-login. Each call goes
 * through ApiClient.enqueueWithLogging with this object as its ApiErrorListener. Failures are
 * turned into ApiErrorInfo and pushed to java.util.Observable observers, so observers must be
 * added before a call is made. Auto-login also reads the senderId and commonData fields, which
 * callers set beforehand.
 */
package nortetor.app.viewmodel

import android.os.Handler
import android.provider.Settings
import android.widget.Toast

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.LifecycleObserver

import java.util.Observable

import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.model.PrefsManager
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiErrorInfo
import nortetor.app.model.api.ApiErrorListener
import nortetor.app.model.api.ApiInterface
import nortetor.app.view.SplashScreenActivity

import retrofit2.Response

/**
 * Observers receive ApiErrorInfo with errorType 1 for a response error, 2 for a failed call, and
 * 3 just before auto-login starts.
 */
class SplashScreenViewModel(
    val activity: SplashScreenActivity,
) : Observable(),
    LifecycleObserver,
    ApiErrorListener {
    /**
     * Created once in init from the shared Retrofit instance; each request method uses it.
     */
    var apiInterface: ApiInterface? = null
    var pendingType: Int? = 0
    var pendingCode: Int? = 0
    var senderId: String? = ""
    var secondaryCode: String? = ""
    var secondaryId: String? = ""
    /**
     * Sent as COMMONDATA when non-empty; unlike senderId it is not trimmed, so a whitespace-only
     * value is still sent.
     */
    var commonData: String? = ""
    // Set when the server asks for another auto-login try (ERRCODE 61); SplashHelper shows retry.
    val showRetryScreen = ObservableBoolean(false)

    init {
        apiInterface = ApiClient.getInstance().getApiRetrofit().create(ApiInterface::class.java)
    }

    fun loadDeepLink(urlData: String) {
        // Picks & or ? by whether a query already exists, e.g. a/b?c=1 becomes a/b?c=1&APPTYPE=115
        // and a/b becomes a/b?APPTYPE=115.
        val url = if(urlData.contains("?")) "$urlData&APPTYPE=115" else "$urlData?APPTYPE=115"
        // With no network the method returns right after a short toast, so no request is queued
        // and observers hear nothing.
        val call = if (AppUtils.isNetworkAvailable(activity)) apiInterface?.deepLinkAPI(url) else return Toast.makeText(activity, AppUtils.toSpanned(activity.getString(R.string.no_network_error)), Toast.LENGTH_SHORT).show()
        // A null call, from a missing apiInterface or a null result, is skipped silently.
        call?.let { ApiClient.getInstance().enqueueWithLogging(it, this, 12, activity) }
    }

    /**
     * Queues the logout request, then clears preferences right away, keeping only the mobile
     * number, app language and FCM token.
     */
    fun logout() {
        val headerData = AppUtils.buildHeaders(activity)
        headerData["ID"] =
            PrefsManager.getInstance(activity).getValue("MatriId", "").toString()
        headerData["RTN"] = PrefsManager.getInstance(activity).getValue("RTN", "").toString()
        headerData["ATN"] = PrefsManager.getInstance(activity).getValue("ATN", "").toString()

        apiInterface!!.performLogout(headerData)?.let {
            ApiClient.getInstance().enqueueWithLogging(it, this@SplashScreenViewModel, 5, activity)
        }

        // These are read before clear() so they can be written back; AppLanguage defaults to tm.
        val mobileNo = PrefsManager.getInstance(activity).getValue("MobileNo", "") as String?
        val languageCode =
            PrefsManager.getInstance(activity).getValue("AppLanguage", "tm") as String?
        val fcmToken = AppUtils.getFcmToken(activity)

        PrefsManager.getInstance(activity).clear()
        // Each !! throws if its value is null, and by then clear() has already run.
        PrefsManager.getInstance(activity).putValue("MobileNo", mobileNo!!, 2)
        PrefsManager.getInstance(activity)
            .putValue("AppLanguage", languageCode!!, 2)
        PrefsManager.getInstance(activity)
            .putValue("FCMToken", fcmToken!!, 2)

        AppUtils.cacheChanged = false
    }

    override fun onResponseError(
        statusCode: Int,
        response: Response<*>,
        apiurl: String,
    ) {
        // Observable.notifyObservers does nothing unless setChanged is called first.
        setChanged()
        notifyObservers(ApiErrorInfo(statusCode, response = response, apiurl = apiurl, 1, ""))
    }

    /**
     * Builds the auto-login headers from preferences and device details and queues the request, or
     * with no network shows the retry UI after 500 ms.
     */
    fun autoLogin(
        id: String,
        msgType: String?,
    ) {
        if (AppUtils.isNetworkAvailable(activity)) {
            val headerData = AppUtils.buildHeaders(activity)
            headerData["ID"] = id
            headerData["RTN"] = PrefsManager.getInstance(activity).getValue("RTN", "").toString()
            headerData["ATN"] = PrefsManager.getInstance(activity).getValue("ATN", "").toString()
            headerData["MSGTYPE"] = msgType
            headerData["DEVICEDETAIL"] = AppUtils.getDeviceInfo(activity)
            headerData["APPVERSION"] = AppUtils.getAppVersion(activity)
            headerData["REGISTERID"] = AppUtils.getFcmToken(activity)
            headerData["DEVICEID"] =
                Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
            // SENDERID and COMMONDATA are left out entirely, not sent empty, when their fields
            // hold no value.
            if (senderId != null && senderId?.trim() != "") headerData["SENDERID"] = senderId
            if (commonData != null && commonData != "") headerData["COMMONDATA"] = commonData
            headerData["MCODE"] =
                PrefsManager.getInstance(activity).getValue(AppUtils.countryCodeKey, "").toString()
            setChanged()
            // Sent before the call is queued, so observers see it ahead of any error reported for
            // this request.
            notifyObservers(ApiErrorInfo(statusCode = 0, response = null, apiurl = "", errorType = 3, ""))
            val call = apiInterface?.performAutoLogin(headerData)
            call?.let { ApiClient.getInstance().enqueueWithLogging(it, this, 4, activity) }
        } else {
            // The no-argument Handler binds to the calling thread's Looper, so this path needs a
            // Looper thread such as the main thread; nothing is retried here.
            Handler().postDelayed(SplashDelayRunnable(this), 500)
        }
    }

    /**
     * Reports a failed call with no Response attached, so observers must not read response when
     * errorType is 2.
     */
    override fun onError(
        statusCode: Int,
        Error: String,
        apiurl: String,
    ) {
        setChanged()
        notifyObservers(ApiErrorInfo(statusCode, response = null, apiurl = apiurl, errorType = 2, ""))
    }
}
