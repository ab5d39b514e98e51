/*
 * Screen where the user enters a four-digit OTP, one digit per box, by typing, by pasting, or from
 * a code that SMS Retriever handling leaves in PrefsManager under SmsOtp. Typed and pasted text
 * flows through OtpTextWatcher, which moves focus forward, records boxes 2 to 4 for
 * OtpKeyListener's backspace handling and switches the submit background. onPaste spreads a
 * four-character code over the boxes. The view model reports back through the java.util Observer
 * update method with ApiErrorInfo values, which drive the progress dialog and toasts. On a
 * successful verification, update stores session values in PrefsManager and opens
 * HomeScreenActivity.
 */
package nortetor.app.view.login

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.auth.api.phone.SmsRetriever
import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.common.LocaleContextWrapper
import nortetor.app.common.SmsOtpReceiver
import nortetor.app.databinding.OtpVerifyBaseBinding
import nortetor.app.model.PrefsManager
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiErrorInfo
import nortetor.app.model.entity.BaseResponse
import nortetor.app.model.entity.OTPVerifyParser
import nortetor.app.view.ChangeLanguageDialog
import nortetor.app.view.HomeScreenActivity
import nortetor.app.view.PasteDetectEditText
import nortetor.app.viewmodel.login.LoginOTPVerifyViewModel
import java.util.Observable
import java.util.Observer

/**
 * Implementing PasteListener lets all four boxes share onPaste, and ChangeLanguageDialog.Listener
 * lets a language change restart the screen.
 */
class LoginOTPVerifyActivity : AppCompatActivity(), Observer, LifecycleObserver, PasteDetectEditText.PasteListener, ChangeLanguageDialog.Listener {

    lateinit var binding: OtpVerifyBaseBinding
    lateinit var viewModel: LoginOTPVerifyViewModel
    /**
     * The dialog cannot be cancelled or dismissed by an outside touch. update shows it while the
     * view model is loading and dismisses it when a response arrives.
     */
    lateinit var progressDialog: ProgressDialog
    var permissionRequested = false
    var verifying = false
    /**
     * Set true only after a registerReceiver call returns. onDestroy unregisters only while it is
     * true and then resets it.
     */
    var receiverRegistered = false

    // Current text of OTP boxes 2 to 4, checked when deleting backwards
    var secondDigit = ""
    var thirdDigit = ""
    var fourthDigit = ""
    /**
     * One receiver instance serves both startSmsRetriever and onResume, so the listener set in
     * startSmsRetriever stays attached to whatever onResume registers.
     */
    val smsReceiver = SmsOtpReceiver()

    /**
     * Wraps the base context in the saved app language before the activity builds any resources. A
     * saved value of tm is applied as the ta locale.
     */
    override fun attachBaseContext(context: Context?) {
        try {
            val language = AppUtils.getLanguage(context!!)
            var lang = language
            if (language == "tm") {
                lang = "ta"
            }
            super.attachBaseContext(LocaleContextWrapper.wrap(context, lang))
        } catch (e: Exception) {
        }
    }

    /**
     * Starts a new instance of whatever activity class the dialog passes in, carrying over that
     * activity's intent extras when it has any, then finishes this screen.
     */
    override fun onLanguageChanged(activity: Activity) {
        val intent = Intent(this, activity::class.java)
        if (activity.intent != null && activity.intent.extras != null) {
            intent.putExtras(activity.intent.extras!!)
        }
        startActivity(intent)
        finish()
        Log.d("LanguageChanged", "true")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_login_otp_verify
        )
        viewModel = LoginOTPVerifyViewModel(this)
        binding.setViewModel(viewModel)
        lifecycle.addObserver(viewModel)

        viewModel.addObserver(this)
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(getString(R.string.loading))
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setCancelable(false)
        binding.resendText.text = AppUtils.toSpanned(getString(R.string.resend_otp))

        // Falls back to 2 when the launching intent has no OTPLimit extra.
        viewModel.maxResendCount = intent?.getIntExtra("OTPLimit", 2)

        val number = intent?.getStringExtra("MobileNo")
        binding.titleText.text = AppUtils.toSpanned(getString(R.string.verification_sent_to, number))

        // The SMS retriever, and its restart on timeout, only starts on API 23 and above.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startSmsRetriever()
        }

        // Each box gets its own watcher bound to that box, so onTextChanged can tell from
        // editText.id which box changed.
        binding.otpDigit1.addTextChangedListener(OtpTextWatcher(binding.otpDigit1))
        binding.otpDigit2.addTextChangedListener(OtpTextWatcher(binding.otpDigit2))
        binding.otpDigit3.addTextChangedListener(OtpTextWatcher(binding.otpDigit3))
        binding.otpDigit4.addTextChangedListener(OtpTextWatcher(binding.otpDigit4))

        binding.otpDigit1.addPasteListener(this)
        binding.otpDigit2.addPasteListener(this)
        binding.otpDigit3.addPasteListener(this)
        binding.otpDigit4.addPasteListener(this)

        // Backspace handling reads secondDigit to fourthDigit, which the watchers above keep
        // current.
        binding.otpDigit1.setOnKeyListener(OtpKeyListener())
        binding.otpDigit2.setOnKeyListener(OtpKeyListener())
        binding.otpDigit3.setOnKeyListener(OtpKeyListener())
        binding.otpDigit4.setOnKeyListener(OtpKeyListener())

        binding.otpDigit4.setOnEditorActionListener(OtpEditorActionListener(this))

        // Handler() binds to the looper of the calling thread, here the main thread, and runs
        // DelayedShowRunnable 30 * 1000 = 30 000 ms later.
        Handler().postDelayed(DelayedShowRunnable(this), 30 * 1000)

        binding.otpDigit1.requestFocus()
        // With the tm language the icon shows ic_english and the timer is hidden. Any other
        // language shows ic_tamil and the timer.
        if (AppUtils.getLanguage(this) == "tm") {
            binding.infoIcon.setImageResource(R.drawable.ic_english)
            binding.timerText.visibility = View.GONE
        } else {
            binding.infoIcon.setImageResource(R.drawable.ic_tamil)
            binding.timerText.visibility = View.VISIBLE
        }
        binding.rootLayout.viewTreeObserver.addOnGlobalLayoutListener(KeyboardLayoutListener(this))


    }

    /**
     * Registers smsReceiver for SMS_RETRIEVED_ACTION, starts a retriever session, then attaches
     * the listener. Any exception silently skips the remaining steps, and receiverRegistered stays
     * false if registration itself threw.
     */
    fun startSmsRetriever() {
        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
            // The flag is set only after registration succeeds. onDestroy checks it because
            // unregistering a receiver that was never registered throws IllegalArgumentException.
            // Play services sends the SMS broadcast, so from API 33 the receiver is registered as exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(smsReceiver, intentFilter, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(smsReceiver, intentFilter)
            }
            receiverRegistered = true
            val client = SmsRetriever.getClient(this)
            client.startSmsRetriever()
            // The listener is attached after the session starts and replaces any earlier listener
            // on the same receiver.
            smsReceiver.listener = object : SmsOtpReceiver.SmsOtpListener {
                override fun onOtpRetrieved() {
                    // Any non-empty stored value gets past this check, including the single space
                    // written below, and onPaste then filters it out.
                    if (PrefsManager.getInstance(this@LoginOTPVerifyActivity).getValue("SmsOtp", "").toString() != "") {
                        PrefsManager.getInstance(this@LoginOTPVerifyActivity).getValue("SmsOtp", "").toString()
                        onPaste(PrefsManager.getInstance(this@LoginOTPVerifyActivity).getValue("SmsOtp", "").toString())
                        // Verification starts only when onPaste has put a digit in all four
                        // boxes. A rejected or partial OTP leaves the user to finish typing.
                        if (binding.otpDigit1.text.toString().trim() != "" && binding.otpDigit2.text.toString().trim() != "" && binding.otpDigit3.text.toString().trim() != "" && binding.otpDigit4.text.toString().trim() != "") {
                            viewModel.verifyOtp()
                            // Overwriting the stored OTP stops a later retrieval from refilling
                            // the boxes with the same code. A single space has length 1, so
                            // onPaste ignores it.
                            PrefsManager.getInstance(this@LoginOTPVerifyActivity).putValue("SmsOtp", " ", 2)
                        }
                    }
                }

                // On timeout a new session starts only when AppUtils.enabled is true. It goes
                // through startSmsRetriever again, so the receiver is registered again and the
                // listener replaced.
                override fun onTimeout() {
                    if (AppUtils.enabled) {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            startSmsRetriever()
                        }
                    }
                }

            }
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resetting the flag after unregistering keeps a repeated call from unregistering twice.
        if (receiverRegistered) {
            unregisterReceiver(smsReceiver)
            receiverRegistered = false
        }
    }


    override fun onResume() {
        super.onResume()
        // AppUtils.enabled is cleared before the work, so this block runs on one resume per time
        // the flag is set, even if registration then fails.
        if (AppUtils.enabled) {
            AppUtils.enabled = false
            try {
                // The screen's own receiver (with its listener), which onDestroy unregisters.
                val intentFilter = IntentFilter()
                intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(smsReceiver, intentFilter, Context.RECEIVER_EXPORTED)
                } else {
                    registerReceiver(smsReceiver, intentFilter)
                }
                receiverRegistered = true
                val client = SmsRetriever.getClient(this)
                client.startSmsRetriever()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Receives notifications from viewModel. Only ApiErrorInfo payloads are handled, and any other
     * value is ignored.
     */
    override fun update(o: Observable?, c: Any?) {
        when (c) {
            is ApiErrorInfo -> {
                // 1: response received, 3: loading, 4: error message
                when (c.errorType) {
                    1 -> {
                        progressDialog.dismiss()
                        // 2: OTP verification, 3: OTP resend
                        when (c.statusCode) {
                            2 -> {
                                val loginResponse = ApiClient.getInstance().convertBody(
                                    c.response!!,
                                    OTPVerifyParser::class.java
                                )
                                // Both RESPONSECODE 1 and ERRCODE 0 are needed. A null parse
                                // result or any other code shows the enter-correct-OTP toast. A
                                // response that passes but has a MSG other than success, in any
                                // letter case, does nothing.
                                if (loginResponse != null && loginResponse.RESPONSECODE == 1 && loginResponse.ERRCODE == 0) {
                                    if (loginResponse.RESPONSE.MSG.equals("success", true)) {
                                        PrefsManager.getInstance(this).putValue("WebViewUrl", loginResponse.RESPONSE.WEBVIEWURL, 2)
                                        PrefsManager.getInstance(this).putValue("LoggedIn", true, 1)
                                        PrefsManager.getInstance(applicationContext).putValue("RTN", loginResponse.RTN, 2)
                                        PrefsManager.getInstance(applicationContext).putValue("ATN", loginResponse.ATN, 2)
                                        try {
                                            // MAXPHOTOADD text is parsed as an Int. For example,
                                            // 15 stores 15, while a non-numeric value such as abc
                                            // throws and 10 is stored instead.
                                            val maxPhoto = loginResponse.RESPONSE.MAXPHOTOADD.toInt()
                                            PrefsManager.getInstance(this).putValue("MaximumPhotoCount", maxPhoto, 1)
                                        } catch (e: Exception) {
                                            PrefsManager.getInstance(this).putValue("MaximumPhotoCount", 10, 1)
                                        }
                                        AppUtils.updateClearCache(applicationContext, loginResponse.RESPONSE.COOKIERESET)
                                        val glassBox = loginResponse.RESPONSE.GLASSBOXEMEMBERINFO
                                        // The member fields are written only when
                                        // GLASSBOXEMEMBERINFO is present. Otherwise any values
                                        // stored earlier stay as they are.
                                        if (glassBox != null) {
                                            PrefsManager.getInstance(this).putValue("MemberAge", glassBox.AGE, 2)
                                            PrefsManager.getInstance(this).putValue("MemberResidential", glassBox.RESIDENTIAL, 2)
                                            PrefsManager.getInstance(this).putValue("MemberProfileCreatedBy", glassBox.PROFILECREATEDBY, 2)
                                            PrefsManager.getInstance(this).putValue("MemberSinceDay", glassBox.MEMBERSINCEDAY, 2)
                                            PrefsManager.getInstance(this).putValue("MemberProfileFrom", glassBox.PROFILEFROM, 2)
                                            PrefsManager.getInstance(this).putValue("MembershipType", glassBox.MEMBERSHIPTYPE, 2)
                                            PrefsManager.getInstance(this).putValue("MemberGender", glassBox.GENDER, 2)
                                        }
                                        AppUtils.logEvent(this, "3", true)
                                        val intent = Intent(this, HomeScreenActivity::class.java)
                                        // CLEAR_TASK with NEW_TASK removes this screen and the
                                        // rest of the task, so Back from the home screen does not
                                        // return to OTP entry.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    }
                                } else {
                                    Toast.makeText(this, AppUtils.toSpanned(this.getString(R.string.enter_correct_otp)), Toast.LENGTH_SHORT).show()
                                }
                            }
                            3 -> {
                                val resendResponse = ApiClient.getInstance().convertBody(
                                    c.response!!,
                                    BaseResponse::class.java
                                )
                                // A successful resend shows the fixed otp_sent_again text. Any
                                // other result shows the server's MESSAGE.
                                if (resendResponse != null && resendResponse.RESPONSECODE == 1 && resendResponse.ERRCODE == 0) {
                                    Toast.makeText(
                                        this,
                                        AppUtils.toSpanned(this.getString(R.string.otp_sent_again)),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    Toast.makeText(this, AppUtils.toSpanned(resendResponse?.MESSAGE), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                    3 -> {
                        // Checking isShowing avoids calling show again on a dialog that is already
                        // visible when several loading notifications arrive.
                        if (viewModel.isLoading && !progressDialog.isShowing()) {
                            progressDialog.show()
                        }
                    }
                    4 -> {
                        Toast.makeText(this, AppUtils.toSpanned(c.errorMessage), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Accepts only text of exactly four characters, checked before spaces are removed. For 4821
     * the boxes get 4, 8, 2 and 1. For "12 3" the space is dropped and only the first three boxes
     * get 1, 2 and 3. toInt throws on non-numeric text, so the catch leaves every box unchanged.
     * Each setText fires that box's watcher, which moves focus and updates the submit background.
     */
    override fun onPaste(otp: String?) {
        if (otp != null && otp.length == 4) {
            try {
                val finalOTPStr = otp.replace(" ", "")
                val finalOTPInt = finalOTPStr.toInt()
                if (finalOTPStr.isNotEmpty() && finalOTPStr.length > 0) {
                    binding.otpDigit1.setText(finalOTPStr.substring(0, 1))
                }
                if (finalOTPStr.isNotEmpty() && finalOTPStr.length > 1) {
                    binding.otpDigit2.setText(finalOTPStr.substring(1, 2))
                }
                if (finalOTPStr.isNotEmpty() && finalOTPStr.length > 2) {
                    binding.otpDigit3.setText(finalOTPStr.substring(2, 3))
                }
                if (finalOTPStr.isNotEmpty() && finalOTPStr.length > 3) {
                    binding.otpDigit4.setText(finalOTPStr.substring(3))
                }
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Returning false lets the EditText still handle the key, so backspace deletes as usual, and
     * this listener only adds a jump back. The stored digit holds the text from before this key is
     * handled. So the first backspace in a filled box clears it, and a second one moves focus to
     * the previous box.
     */
    inner class OtpKeyListener : View.OnKeyListener {
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event?.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    when (v?.id) {
                        R.id.etNo2 -> {
                            if (secondDigit.trim() == "") {
                                binding.otpDigit1.requestFocus(binding.otpDigit1.text!!.length)
                            }
                        }
                        R.id.etNo3 -> {
                            if (thirdDigit.trim() == "") {
                                binding.otpDigit2.requestFocus(binding.otpDigit2.text!!.length)
                            }
                        }
                        R.id.etNo4 -> {
                            if (fourthDigit.trim() == "") {
                                binding.otpDigit3.requestFocus(binding.otpDigit3.text!!.length)
                            }
                        }
                    }
                }
            }

            return false
        }
    }

    inner class OtpTextWatcher(val editText: EditText) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

            Log.d("Textchange", "After")
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            Log.d("Textchange", "Before")
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // Non-blank text in the boxes with ids etNo1 to etNo3 moves focus one box forward. For
            // example, typing 7 in the first box focuses the second.
            if (charSequence.trim().length > 0) {
                when (editText.id) {
                    R.id.etNo1 -> {
                        binding.otpDigit2.requestFocus()
                    }
                    R.id.etNo2 -> {
                        binding.otpDigit3.requestFocus()
                    }
                    R.id.etNo3 -> {
                        binding.otpDigit4.requestFocus()
                    }
                }
            }
            // Recorded whatever the content, so clearing a box stores an empty string, which
            // OtpKeyListener treats as blank.
            when (editText.id) {
                R.id.etNo2 -> {
                    secondDigit = charSequence.toString()
                }
                R.id.etNo3 -> {
                    thirdDigit = charSequence.toString()
                }
                R.id.etNo4 -> {
                    fourthDigit = charSequence.toString()
                }
            }
            // The submit background turns sandal only when all four boxes hold non-blank text,
            // such as 4, 8, 2 and 1. A lone space counts as empty and keeps it grey.
            if (binding.otpDigit1.text.toString().trim() != "" && binding.otpDigit2.text.toString().trim() != "" && binding.otpDigit3.text.toString().trim() != "" && binding.otpDigit4.text.toString().trim() != "") {
                binding.submitContainer.setBackgroundResource(R.drawable.sandal_btn_border)
            } else {
                binding.submitContainer.setBackgroundResource(R.drawable.grey_btn_border)
            }
        }
    }

}
