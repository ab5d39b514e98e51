package nortetor.app.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import nortetor.app.model.PrefsManager
import java.util.regex.Pattern

/**
 * Handles SMS Retriever broadcasts. On success it stores the one-time code under "SmsOtp" in
 * PrefsManager and notifies the listener; on timeout it sets AppUtils.enabled, so that the OTP
 * screen starts the retriever again.
 */
class SmsOtpReceiver : BroadcastReceiver() {

    var otpPattern: Pattern? = null
    var listener: SmsOtpListener? = null

    interface SmsOtpListener {
        fun onOtpRetrieved()
        fun onTimeout()
    }

    override fun onReceive(context: Context, intent: Intent) {

        val action = intent.action
        otpPattern = null
        if (SmsRetriever.SMS_RETRIEVED_ACTION == action) {
            val extras = intent.extras!!
            val status: Status = extras.get(SmsRetriever.EXTRA_STATUS) as Status
            when (status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Get SMS message contents
                    try {
                        var otp: String
                        val message: String =
                            extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String? ?: return

                        // Extract the one-time code from the message and store it
                        otpPattern = Pattern.compile("[0-9]{4}+")
                        if (otpPattern != null) {
                            val matcher = otpPattern?.matcher(message)!!
                            // With no four-digit run in the message, group() throws, so nothing is
                            // stored and the listener is not called.
                            matcher.find()
                            otp = matcher.group()
                            if (otp.matches("[0-9]+".toRegex())) {
                                PrefsManager.getInstance(context).putValue("SmsOtp", otp, 2)
                            }
                            listener?.onOtpRetrieved()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                CommonStatusCodes.TIMEOUT -> {
                    // Waiting for the SMS timed out
                    AppUtils.enabled = true
                    listener?.onTimeout()
                }
            }
        }
    }

}
