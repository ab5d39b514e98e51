/*
 * Drives the login OTP screen: four bound digit fields are joined into one code and sent with
 * device details to verify the login, and a capped resend call asks for a new code. Each request
 * first sets isLoading and notifies java.util.Observable observers with an ApiErrorInfo whose
 * fourth value is 3. The ApiErrorListener callbacks clear isLoading and forward the failure marked
 * 1 or 2. A blank digit produces a notice marked 4 and sends no request.
 */
package nortetor.app.viewmodel.login

import android.provider.Settings
import android.widget.Toast
import androidx.databinding.ObservableField
import androidx.lifecycle.LifecycleObserver
import nortetor.app.R
import nortetor.app.analytics.AppAnalytics
import nortetor.app.common.AppUtils
import nortetor.app.model.PrefsManager
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiErrorInfo
import nortetor.app.model.api.ApiErrorListener
import nortetor.app.model.api.ApiInterface
import nortetor.app.view.login.LoginOTPVerifyActivity
import retrofit2.Response
import java.util.Observable

class LoginOTPVerifyViewModel(val activity: LoginOTPVerifyActivity) : Observable(), LifecycleObserver, ApiErrorListener {

    /**
     * Set true just before each request and set false only in the two error callbacks below.
     */
    var isLoading = false
    var apiService: ApiInterface? =
        ApiClient.getInstance().getApiRetrofit().create(ApiInterface::class.java)

    // OTP Fields
    var otpDigit1 = ObservableField("")
    var otpDigit2 = ObservableField("")
    var otpDigit3 = ObservableField("")
    var otpDigit4 = ObservableField("")

    /**
     * A resend is allowed only while maxResendCount is greater than resendCount. With both
     * starting at 1, the first press already shows the limit toast unless maxResendCount is raised
     * first. For example, at 3 two resends go out (count 1, then 2) and the third press shows the
     * toast.
     */
    var resendCount = 1
    var maxResendCount: Int? = 1

    fun resendOtp() {
        // When offline, the method returns with no message and leaves the count unchanged.
        if (!AppUtils.isNetworkAvailable(activity))
            return
        // maxResendCount must be non-null here, or the !! throws.
        if (maxResendCount!! > resendCount) {
            val prefs = PrefsManager.getInstance(activity)
            val userId = prefs.getValue("MatriId", "").toString()
            val headers = AppUtils.buildHeaders(activity)
            headers["ID"] = userId
            headers["MOBILENO"] =
                PrefsManager.getInstance(activity).getValue("MobileNo", "").toString()
            headers["MCODE"] =
                PrefsManager.getInstance(activity).getValue(AppUtils.countryCodeKey, "").toString()
            isLoading = true
            setChanged()
            notifyObservers(
                ApiErrorInfo(0, null, "", 3, "")
            )
            val call = apiService?.resendLoginOTP(headers)
            if (call != null) {
                ApiClient.getInstance().enqueueWithLogging(call, this, 3, activity)
            }
            // The count goes up once the request is built, whether or not a call was enqueued.
            resendCount++
        } else {
            Toast.makeText(activity, AppUtils.toSpanned(activity.getString(R.string.max_otp_reached)), Toast.LENGTH_SHORT).show()
        }
    }

    fun verifyOtp() {
        if (AppUtils.isNetworkAvailable(activity)) {
            val otp = "${otpDigit1.get()}${otpDigit2.get()}${otpDigit3.get()}${otpDigit4.get()}"
            // If any digit is blank, no request is made and observers get the please-enter-OTP
            // text marked 4.
            if (otpDigit1.get() == "" || otpDigit2.get() == "" || otpDigit3.get() == "" || otpDigit4.get() == "") {
                this.setChanged()
                this.notifyObservers(
                    ApiErrorInfo(0, null, "", 4, activity.getString(R.string.please_enter_otp))
                )
            } else {
                val prefs = PrefsManager.getInstance(activity)
                val userId = prefs.getValue("MatriId", "").toString()
                val headers = AppUtils.buildHeaders(activity)
                headers["ID"] = userId
                headers["OTP"] = otp
                headers["DEVICEDETAIL"] = AppUtils.getDeviceInfo(activity)
                headers["APPVERSION"] = AppUtils.getAppVersion(activity)
                headers["REGISTERID"] = AppUtils.getFcmToken(activity)
                headers["DEVICEID"] =
                    Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
                headers["MCODE"] =
                    PrefsManager.getInstance(activity).getValue(AppUtils.countryCodeKey, "").toString()
                isLoading = true
                setChanged()
                notifyObservers(
                    ApiErrorInfo(0, null, "", 3, "")
                )
                // The analytics event below is sent even when apiService is null and nothing is
                // enqueued.
                val call = apiService?.verifyLoginOTP(headers)
                if (call != null) {
                    ApiClient.getInstance().enqueueWithLogging(call, this, 2, activity)
                }

                // Track OTP Login submission
                AppAnalytics.trackEvent(activity, "LoginAPP", "OTPLogin", "Submitted")
            }

        }

    }



    /**
     * Both error callbacks clear isLoading before notifying, so observers already see loading off.
     * A failure marked 1 carries the Response; one marked 2 passes null for it.
     */
    override fun onResponseError(statusCode: Int, response: Response<*>, apiurl: String) {
        isLoading = false
        this.setChanged()
        this.notifyObservers(
            ApiErrorInfo(statusCode, response, apiurl, 1, "")
        )
    }

    override fun onError(statusCode: Int, Error: String, apiurl: String) {
        isLoading = false
        this.setChanged()
        this.notifyObservers(
            ApiErrorInfo(statusCode, null, apiurl, 2, "")
        )
    }
}
