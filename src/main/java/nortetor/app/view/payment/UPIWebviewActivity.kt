/*
 * Runs a Razorpay UPI payment described by the UPIEventObj JSON extra and leaves the outcome in
 * the companion fields. onCreate parses the event, checks for a network connection and an
 * installed UPI app, and asks the backend for an order with request code 6. That reply arrives in
 * onResponseError, which calls startRazorpayPayment. Razorpay's success callback then asks the
 * backend to verify the payment with request code 7, and that reply sets the final status. The
 * outcome is whatever resultCode, resultStatus, resultMessage and resultOneHour hold when the
 * screen closes.
 */
package nortetor.app.view.payment

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.google.gson.Gson
import com.razorpay.BaseRazorpay
import com.razorpay.PaymentResultListener
import com.razorpay.Razorpay
import com.razorpay.ValidationListener
import java.io.IOException
import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.common.SecureWebViewClient
import nortetor.app.databinding.WebLoaderBaseBinding
import nortetor.app.model.PrefsManager
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiErrorListener
import nortetor.app.model.api.ApiInterface
import nortetor.app.model.entity.ErrorResponse
import nortetor.app.model.entity.LoginResponse
import nortetor.app.model.entity.PaymentOrderResponse
import nortetor.app.view.BaseLanguageActivity
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

/**
 * Acts as its own ApiErrorListener, so replies and failures for both of its requests come back to
 * onResponseError and onError here.
 */
class UPIWebviewActivity : BaseLanguageActivity() , ApiErrorListener {
    lateinit var binding: WebLoaderBaseBinding

    /**
     * Taken from AppPkgName, or empty when absent; sent as the UPIPAKNAME header and, when
     * forUpiApp is set, as upi_app_package_name.
     */
    var upiPackageName: String? = null
    /**
     * Created only in startRazorpayPayment, so it stays null until the order request succeeds.
     */
    private var razorpay: Razorpay? = null
    var apiInterface: ApiInterface =
        ApiClient.getInstance().getNgRetrofit().create(ApiInterface::class.java)
    /**
     * Assigned this in init and passed as the listener for the order request.
     */
    var paymentCallback: ApiErrorListener
    private var forUpiApp = false
    private lateinit var progressDialog: ProgressDialog
     /**
      * Copied from the order reply and reused as razorpay_order_id when verifying; the private
      * setter lets only this class change it.
      */
     var orderId: String? = null
        private set
    var customerId: String? = null
        private set
    /**
     * Assigned only in onCreate's network branch; startRazorpayPayment reads it, so it must run
     * after that branch, which the request-6 path ensures.
     */
    private lateinit var recurringFlag: String
    /**
     * Set only when payment_sdk equals RAZORPAY in any letter case; otherwise it stays null and
     * the built-in key is used.
     */
    private var merchantKey: String? = null


    init {
        paymentCallback = this
    }

    /**
     * Process-wide result fields shared with PaymentWebviewActivity; nothing here clears them
     * before a new payment starts.
     */
    companion object {
        /**
         * Set to 1 when the screen closes without an outcome: no network or UPI app, a failed
         * request, or a back press.
         */
        var resultCode = 0
        var resultMessage: String? = null
        var resultStatus: String = ""
        var resultOneHour: String = ""
        var paymentStarted = false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(
            this, R.layout.activity_home_screen
        )

        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(getString(R.string.loading))
        // The user cannot cancel the dialog, so it stays up until the order reply or a request
        // failure dismisses it.
        progressDialog.setCanceledOnTouchOutside(false) // Disable touch outside
        progressDialog.setCancelable(false)

        binding.pbLoader.visibility = View.GONE
        paymentStarted = true

        binding.wvWebApps.webViewClient = object : SecureWebViewClient(this, binding.wvWebApps, this) {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            }

            // Keeps every navigation inside this WebView, which Razorpay also drives through
            // setWebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                binding.pbLoader.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                binding.pbLoader.visibility = View.GONE
            }
        }

        if (PrefsManager.getInstance(this)
                .getValue("0", "0") == "1"
        ) {
            try {
                com.soltefen.mobile.Soltefen.registerWebView(binding.wvWebApps)
            } catch (e: com.soltefen.mobile.exceptions.SdkException) {
                e.printStackTrace()
            }
        }

        // Without the UPIEventObj extra nothing is requested and the screen stays open with an
        // empty WebView.
        val myString = intent.getStringExtra("UPIEventObj")
        forUpiApp = intent.getBooleanExtra("ForUpiApp", false)
        if (myString != null) {
            try {
                val upiEventObj = JSONObject(myString)
                // opt gives null for an absent key, which becomes ""; a key holding JSON null
                // yields the text "null".
                upiPackageName = if (upiEventObj.opt("AppPkgName") != null) {
                    upiEventObj.opt("AppPkgName")!!.toString()
                } else {
                    ""
                }

                // payment_sdk defaults to RAZORPAY when the key is absent.
                val sdkName = if (upiEventObj.opt("payment_sdk") != null) {
                    upiEventObj.opt("payment_sdk")!!.toString()
                } else {
                    "RAZORPAY"
                }

                if (sdkName.equals("RAZORPAY", true)) {
                    merchantKey = if (upiEventObj.opt("merchant_key") != null) {
                        upiEventObj.opt("merchant_key")!!.toString()
                    } else {
                        ""
                    }
                }

                // Needs both a connection and at least one installed UPI app; otherwise resultCode
                // becomes 1, an error toast shows and the screen closes.
                if (AppUtils.isNetworkAvailable(applicationContext)
                    && BaseRazorpay.getAppsWhichSupportUpi(applicationContext).size > 0
                ) {
                    if (progressDialog != null && !progressDialog.isShowing) {
                        progressDialog.show()
                    }
                    // get throws on a missing Name, Package or RecurringFlag; the JSONException
                    // catch then closes the screen with no result fields set.
                    val name = upiEventObj.get("Name").toString()
                    val productId = upiEventObj.get("Package").toString()
                    recurringFlag = upiEventObj.get("RecurringFlag").toString()
                    val apiHeader = AppUtils.buildHeaders(applicationContext)
                    apiHeader["name"] = name
                    // Session values come from stored prefs with "" as default, so a missing
                    // MatriId, ATN or RTN is sent as an empty header.
                    apiHeader["ID"] = PrefsManager.getInstance(
                        applicationContext
                    )!!.getValue("MatriId", "").toString()
                    apiHeader["ATN"] =
                        PrefsManager.getInstance(applicationContext).getValue("ATN", "").toString()
                    apiHeader["RTN"] = PrefsManager.getInstance(applicationContext).getValue(
                        "RTN", ""
                    ).toString()
                    apiHeader["method"] = "upi"
                    apiHeader["RENEWALFLAG"] = recurringFlag
                    apiHeader["productId"] = productId
                    apiHeader["UPIPAKNAME"] = upiPackageName
                    apiHeader["appVersion"] = AppUtils.getAppVersion(this)

                    val call: Call<PaymentOrderResponse> =
                        apiInterface.getRazorPayOrderId(apiHeader)
                    // Request code 6 lets onResponseError and onError tell this order call apart
                    // from the verify call.
                    ApiClient.getInstance()!!.enqueueWithLogging(
                        call, paymentCallback, 6, this
                    )
                } else {
                    resultCode = 1
                    Toast.makeText(
                        applicationContext,
                        AppUtils.toSpanned(resources.getString(R.string.error_upi)), Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            } catch (jsonEx: JSONException) {
                finish()
            }
        }
    }

    fun startRazorpayPayment(paymentOrderEntity: PaymentOrderResponse) {
        // A non-empty merchant_key from the event wins; null or empty falls back to the built-in
        // key.
        if (merchantKey != null && !merchantKey!!.isEmpty()) {
            razorpay = Razorpay(this, merchantKey)
        } else {
            razorpay = Razorpay(this, "RAZORPAY_KEY_ID")
        }

        // Razorpay renders its checkout inside this screen's WebView.
        razorpay!!.setWebView(binding.wvWebApps);
        // Contact is chosen in order: the order's MOBILENO, then the stored MobileNo, then the
        // built-in default; an empty MOBILENO with stored "" keeps the default.
        var contect_val = "9000000000"
        if (paymentOrderEntity.MOBILENO != null && !paymentOrderEntity.MOBILENO.equals("")) {
            contect_val = paymentOrderEntity.MOBILENO!!
        } else {
            if (!PrefsManager.getInstance(applicationContext)
                    .getValue("MobileNo", "").toString().equals("")
            ) {
                contect_val =
                    PrefsManager.getInstance(applicationContext)
                        .getValue("MobileNo", "").toString()
            }
        }

        // A null or empty EMAILID is replaced by the fixed placeholder address.
        val emailId: String = if (paymentOrderEntity.EMAILID == null || paymentOrderEntity.EMAILID.equals("")) {
            "payments@mail.example"
        } else {
            paymentOrderEntity.EMAILID!!
        }

        orderId = paymentOrderEntity.orderId
        customerId = paymentOrderEntity.customerId

        try {
            val options = JSONObject()
            options.put("amount", paymentOrderEntity.amount)
            options.put("currency", paymentOrderEntity.currency)
            options.put("order_id", orderId)
            options.put("email", emailId)
            // A RecurringFlag of "0" omits the recurring option; any other value, such as "1", is
            // passed through as text.
            if (!recurringFlag.equals("0")) {
                options.put("recurring", recurringFlag)
            }
            options.put("customer_id", customerId)
            options.put("contact", contect_val)
            options.put("method", "upi")
            // Requests Razorpay's UPI intent flow, which hands the payment to an installed UPI
            // app.
            options.put("_[flow]", "intent")
            // The target app is named only when the ForUpiApp extra was true.
            if (forUpiApp) {
                options.put("upi_app_package_name", upiPackageName)
            }

            // Options are validated before submit; a validation error only shows a toast and
            // leaves the screen open.
            razorpay!!.validateFields(options, object : ValidationListener {
                override fun onValidationSuccess() {
                    try {
                        razorpay!!.submit(options, object : PaymentResultListener {
                            // Both branches mark failure and close; a JSON payload supplies
                            // error.description as the message, anything else gets the generic
                            // string.
                            override fun onPaymentError(code: Int, response: String?) {
                                try {
                                    // throws when the error payload is not JSON
                                    JSONObject(response)
                                    val gson = Gson()
                                    val errorResponse: ErrorResponse = gson.fromJson(response, ErrorResponse::class.java)
                                    resultStatus = "failure"
                                    resultMessage = errorResponse.error.description
                                    finish()
                                } catch (e: JSONException) {
                                    resultStatus = "failure"
                                    resultMessage = resources.getString(R.string.razor_pay_error)
                                    finish()
                                }
                            }

                            // Sends Razorpay's reported id together with the stored orderId to the
                            // backend as request 7, whose reply decides success.
                            override fun onPaymentSuccess(upiOrderId: String) {
                                val apiHeaderUPi = AppUtils.buildHeaders(applicationContext)
                                apiHeaderUPi["ID"] = PrefsManager.getInstance(
                                    applicationContext
                                )!!.getValue("MatriId", "").toString()

                                apiHeaderUPi["ATN"] = PrefsManager.getInstance(
                                    applicationContext
                                )!!.getValue("ATN", "")
                                    .toString()

                                apiHeaderUPi["RTN"] = PrefsManager.getInstance(
                                    applicationContext
                                )!!.getValue("RTN", "")
                                    .toString()
                                apiHeaderUPi["upi_order_id"] = upiOrderId
                                apiHeaderUPi["razorpay_order_id"] = orderId

                                val call: Call<LoginResponse> =
                                    apiInterface.verifyRazorPayOrderId(apiHeaderUPi)

                                ApiClient.getInstance().enqueueWithLogging(
                                    call,
                                    this@UPIWebviewActivity,
                                    7,
                                    this@UPIWebviewActivity
                                )
                            }
                        })
                    } catch (ex: java.lang.Exception) {
                        // An exception thrown by submit closes the screen as a failure with the
                        // generic message.
                        resultStatus = "failure"
                        resultMessage = resources.getString(R.string.razor_pay_error)
                        finish()
                    }
                }

                override fun onValidationError(error: MutableMap<String, String>?) {
                    Toast.makeText(applicationContext,"Validation: "+error?.get("field").toString()+" "+error?.get("description"), Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) {
            // Errors while building options, such as a JSONException from put, only show a toast;
            // the screen stays open.
            Toast.makeText(applicationContext, "Error in payment: " + e.message, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Receives the parsed reply bodies for requests 6 and 7; other request codes are ignored.
     */
    override fun onResponseError(requestCode: Int, objResponse: Response<*>, errorResponse: String) {
        when (requestCode) {
            6 -> {
                try {

                    if (progressDialog != null && progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    val apiResponse: PaymentOrderResponse? = ApiClient.getInstance()?.parseResponseBody(
                            objResponse,
                            PaymentOrderResponse::class.java
                        ) as PaymentOrderResponse?
                    runOnUiThread {
                        binding.wvWebApps.loadUrl("javascript:ClearPayment()")
                    }
                    // Only RESPONSECODE 1 with ERRCODE 0 continues; for example RESPONSECODE 1
                    // with ERRCODE 5 fails, taking ERRMESSAGE as the message and ONEHOUR, or "",
                    // as resultOneHour.
                    if (apiResponse != null && apiResponse.RESPONSECODE == 1 && apiResponse.ERRCODE == 0) {
                        startRazorpayPayment(apiResponse)
                    } else {
                        resultStatus = "failure"
                        resultMessage = apiResponse?.ERRMESSAGE
                        resultOneHour = apiResponse?.ONEHOUR ?: ""
                        finish()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            7 -> {
                try {
                    val apiResponse: LoginResponse? = ApiClient.getInstance()?.parseResponseBody(
                        objResponse, LoginResponse::class.java
                    ) as LoginResponse?
                    if (apiResponse != null && apiResponse.RESPONSECODE == 1 && apiResponse.ERRCODE == 0) {
                        // Uses the same success test as the order reply; the backend's MESSAGE is
                        // kept in either case.
                        resultStatus = "success"
                        resultMessage = apiResponse.MESSAGE
                        finish()
                    } else {
                        resultStatus = "failure"
                        resultMessage = apiResponse?.MESSAGE
                        finish()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onError(requestCode: Int, status: String, message: String) {
        when (requestCode) {
            // A failed order (6) or verify (7) call closes the screen unpaid.
            6, 7 -> {
                if (progressDialog.isShowing) progressDialog.dismiss()
                // resultStatus and resultMessage are not touched here and keep any earlier values.
                resultCode = 1
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // razorpay is null until an order succeeds, so the ?. call below does nothing before then.
        super.onActivityResult(requestCode, resultCode, data)

        // Passing on the received ActivityResult to the Razorpay instance to handle the UPI result
        razorpay?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // super closes the screen first; the failure marks are recorded after it, while
        // resultMessage keeps its previous value.
        super.onBackPressed()
        resultCode = 1
        resultStatus = "failure"
    }
}
