/*
 * Backs the login screen. fetchCountries loads the country list, and login asks the server to send
 * an OTP to the bound mobile number with the activity's country code. Both show a network toast
 * when offline. Before enqueuing, both set isLoading and notify java.util.Observable observers
 * with an ApiErrorInfo marked 3. The error callbacks clear isLoading and forward failures marked 1
 * or 2.
 */
package nortetor.app.viewmodel.login

import android.widget.Toast
import androidx.databinding.ObservableField
import androidx.lifecycle.LifecycleObserver
import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiErrorInfo
import nortetor.app.model.api.ApiErrorListener
import nortetor.app.model.api.ApiInterface
import nortetor.app.view.login.LoginActivity
import retrofit2.Response
import java.util.Observable

class LoginViewModel(val activity: LoginActivity) : Observable(), LifecycleObserver,
    ApiErrorListener {

    var apiService: ApiInterface? =
        ApiClient.getInstance().getApiRetrofit().create(ApiInterface::class.java)

    var mobileNumber = ObservableField<String>()
    var countryName = ObservableField<String>()

    /**
     * When false, login does not call the server and asks the activity to show its invalid state
     * instead.
     */
    var useOtpLogin: Boolean = false
    var isLoading = false
    /**
     * Set on every login() call, before the network and empty-number checks.
     */
    var loginAttempted = false

    fun fetchCountries() {
        if (AppUtils.isNetworkAvailable(activity)) {
            val headers = AppUtils.buildHeaders(activity)
            isLoading = true
            setChanged()
            notifyObservers(
                ApiErrorInfo(0, null, "", 3, "")
            )
            val call = apiService?.getCountryList(headers)
            headers["type"] = "country"
            if (call != null) {
                ApiClient.getInstance().enqueueWithLogging(call, this, 13, activity)
            }
        } else {
            Toast.makeText(
                activity,
                AppUtils.toSpanned(activity.getString(R.string.check_network_connection)),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    fun login() {
        loginAttempted = true
        if (AppUtils.isNetworkAvailable(activity)) {
            val num = mobileNumber.get()
            // A null or empty number ends login silently, with no request and no loading notice.
            if (num == null || num == "") return
            val mcode = activity.countryCode

            if (useOtpLogin) {
                val headers = AppUtils.buildHeaders(activity)
                headers["MOBILENO"] = num
                headers["MCODE"] = activity.countryCode.toString()
                isLoading = true
                setChanged()
                notifyObservers(
                    ApiErrorInfo(0, null, "", 3, "")
                )
                val call = apiService?.getLoginOTP(headers)
                if (call != null) {
                    // The value 1 passed here and 13 in fetchCountries are distinct values given
                    // to enqueueWithLogging along with this listener.
                    ApiClient.getInstance().enqueueWithLogging(call, this, 1, activity)
                }
            } else {
                activity.showInvalidState()
            }
        } else {
            Toast.makeText(
                activity,
                AppUtils.toSpanned(activity.getString(R.string.check_network_connection)),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * Both callbacks reset isLoading and pass the failure on: one marked 1 carries the Response,
     * and one marked 2 passes null for it.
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
