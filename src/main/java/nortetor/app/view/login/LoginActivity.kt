/*
 * Runs the mobile-number login screen: the user picks a country from a list and types a number,
 * which is checked on every change, while a LoginViewModel makes the network calls and reports
 * back through the java.util.Observer callback update. onCreate binds the layout, prefills the
 * saved number, requests the country list and wires listeners for input, country picking and the
 * terms text. update acts on each ApiErrorInfo it receives: it shows or hides the progress dialog,
 * fills the country list and default country, or handles the OTP response by writing PrefsManager
 * values and opening the OTP, home or deactivation screen. countryCode and countryName are shared
 * state written by the country handlers and read by validation and the saved session.
 */
package nortetor.app.view.login

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Observable
import java.util.Observer
import nortetor.app.R
import nortetor.app.analytics.AppAnalytics
import nortetor.app.common.AppUtils
import nortetor.app.databinding.LoginBaseBinding
import nortetor.app.model.PrefsManager
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiErrorInfo
import nortetor.app.model.entity.CountryCodeListResponse
import nortetor.app.model.entity.GetOtpParser
import nortetor.app.view.BaseLanguageActivity
import nortetor.app.view.HomeScreenActivity
import nortetor.app.view.LanguageWebViewActivity
import nortetor.app.view.WebviewActivity
import nortetor.app.viewmodel.login.LoginViewModel

/**
 * Serves as its own TextWatcher for the number field and as the country adapter's listener;
 * results reach update only because onCreate registers it with the view model before calling
 * fetchCountries.
 */
class LoginActivity : BaseLanguageActivity(), Observer, androidx.lifecycle.LifecycleObserver, TextWatcher,
    CountryCodeAdapter.OnCountrySelectedListener {


    lateinit var binding: LoginBaseBinding
    lateinit var viewModel: LoginViewModel
    /**
     * Created in onCreate and only shown or dismissed from update, so update must not run before
     * onCreate.
     */
    lateinit var progressDialog: ProgressDialog

    /**
     * When the stored logout flag is "1" this just finishes. Otherwise it wipes every stored pref,
     * including the saved number and country, and restarts at the language screen.
     */
    override fun onBackPressed() {
        if (PrefsManager.getInstance(applicationContext).getValue("logout", "").toString()
                .equals("1", ignoreCase = true)
        ) {
            finish()
        } else {
            PrefsManager.getInstance(applicationContext).clear()
            val intent = Intent(applicationContext, LanguageWebViewActivity::class.java)
            // These flags clear the task so the language screen becomes the new root and back
            // cannot return to this screen.
            intent.flags =
                (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    // dialog to show profile deactivate message
    fun showDeactivatedDialog(
        title: String,
        body: String,
        cta: String,
        ctaW: String,
        callNum: String,
        whatsappNum: String
    ) {

        // Called from onCreate when the launching intent carries all six texts, and from update
        // when the OTP response reports a deactivated profile.
        val dialog = Dialog(this, R.style.Theme_D1NoTitleDim)
        // Not cancelable, so back presses and outside taps do nothing; only close_btn, through
        // DialogDismissListener, closes it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.profiledeactivaete_popup)

        // Each !! throws if the popup layout lacks that id.
        dialog.findViewById<TextView>(R.id.title)!!.text = title
        dialog.findViewById<TextView>(R.id.body)!!.text = body
        dialog.findViewById<TextView>(R.id.cta)!!.text = cta
        dialog.findViewById<TextView>(R.id.ctaw)!!.text = ctaW

        dialog.show()

        // The call action uses callNum and the WhatsApp action uses whatsappNum, so the two
        // numbers can differ.
        dialog.findViewById<LinearLayout>(R.id.call)!!.setOnClickListener(
            CallClickListener(
                callNum,
                this
            )
        )

        dialog.findViewById<LinearLayout>(R.id.whatsapp)!!
            .setOnClickListener(WhatsappClickListener(this, whatsappNum))

        dialog.findViewById<ImageView>(R.id.close_btn)!!.setOnClickListener(
            DialogDismissListener(
                dialog
            )
        )
    }

    /**
     * Sets up the screen in an order that matters: the view model must be observed before
     * fetchCountries, and the saved pref values must be read before validation first runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_login)
        viewModel = LoginViewModel(this)
        binding.setViewModel(viewModel)
        // As a lifecycle observer, the view model is told about this activity's lifecycle events.
        lifecycle.addObserver(viewModel)
        // This must come before fetchCountries below, or the country list result could arrive
        // before this activity listens.
        viewModel.addObserver(this)
        var mobileNo = viewModel.mobileNumber
        // Prefills the number that update saves after a successful OTP request; on a first run the
        // value is empty.
        mobileNo.set(PrefsManager.getInstance(applicationContext).getValue("MobileNo", "").toString())
        // to maintain cursor pointer to end of edit text
        binding.emailInput.post(CursorToEndRunnable(this))

        // The dialog cannot be cancelled by the user; only update dismisses it.
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(getString(R.string.loading))
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setCancelable(false)
        binding.loaderContainer.setBackgroundResource(R.drawable.grey_btn_border)

        // Every edit calls this activity's onTextChanged, which revalidates the whole field.
        binding.emailInput.addTextChangedListener(this)
        binding.emailInput.setOnEditorActionListener(EditorActionListener(this))

        var intent = getIntent()
        var profileDeactivateStatus = intent?.getStringExtra("ProfileActivateStatus")

        // The dialog appears only when the status extra is present and all six strings are
        // non-empty; if any one is missing, nothing is shown.
        if (!profileDeactivateStatus.isNullOrEmpty()) {
            var title = intent?.getStringExtra("Title")
            var body = intent?.getStringExtra("Body")
            var cta = intent?.getStringExtra("Cta")
            var wCta = intent?.getStringExtra("Wcta")
            var callNum = intent?.getStringExtra("CallNum")
            var whastappNum = intent?.getStringExtra("WhastappNum")

            if (!title.isNullOrEmpty() && !body.isNullOrEmpty() && !cta.isNullOrEmpty() && !wCta.isNullOrEmpty() && !callNum.isNullOrEmpty() && !whastappNum.isNullOrEmpty()) {
                showDeactivatedDialog(
                    title, body, cta, wCta,
                    callNum, whastappNum
                )
            }
        }

        // Shows ic_english when the current language is "tm" and ic_tamil for any other value.
        if (AppUtils.getLanguage(this) == "tm") {
            binding.closeButton.setImageResource(R.drawable.ic_english)
        } else {
            binding.closeButton.setImageResource(R.drawable.ic_tamil)
        }

        // The result comes back through update under statusCode 13 and sets the default country.
        viewModel.fetchCountries()

        //Clickable span for Terms Condition and Privacy Policy
        //region clickable_span
        try {
            // Span positions are found with indexOf in notificationMsg. If a searched word is
            // missing from the localized string, indexOf gives -1, setSpan throws, and the empty
            // catch leaves subtitleText unchanged.
            val ss = SpannableString(getString(R.string.registration_frm_txt_click_accept_condition))
            val notificationMsg = resources.getString(R.string.registration_frm_txt_click_accept_condition)
            // Opens WebviewActivity with the terms page passed in the WebViewUrl extra;
            // updateDrawState draws the span black and underlined instead of in the default link
            // colour.
            val termsAndCondition: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val ii = Intent(applicationContext, WebviewActivity::class.java)
                    ii.putExtra("WebViewUrl", "https://www.app-portal.example/terms.html")
                    startActivity(ii)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.BLACK
                    ds.isUnderlineText = true
                }
            }
            // Same as the terms span, but passes the privacy policy page.
            val privacyPolicy: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val ii = Intent(applicationContext, WebviewActivity::class.java)
                    ii.putExtra("WebViewUrl", "https://www.app-portal.example/privacy-policy.html")
                    startActivity(ii)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.BLACK
                    ds.isUnderlineText = true
                }
            }
            ss.setSpan(
                termsAndCondition,
                notificationMsg.indexOf("T"),
                notificationMsg.indexOf("T") + 3,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ss.setSpan(
                privacyPolicy,
                notificationMsg.indexOf("Privacy"),
                notificationMsg.indexOf("Privacy") + 14,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            binding.subtitleText.setClickable(true)
            // ClickableSpan onClick fires only when the TextView has a LinkMovementMethod.
            binding.subtitleText.setMovementMethod(LinkMovementMethod.getInstance())
            binding.subtitleText.text = ss
            // A transparent highlight keeps a tapped span from flashing a background colour.
            binding.subtitleText.highlightColor = Color.TRANSPARENT
        } catch (e: Exception) {
        }
        //endregion clickable_span

        if (PrefsManager.getInstance(applicationContext).getValue("logout", "").toString()
                .equals("1", ignoreCase = true)
        ) {
            // Hides back when the logout flag is "1"; in that case onBackPressed simply finishes.
            binding.backButton.visibility = View.GONE
        }

        binding.backButton.setOnClickListener(LanguageClickListener(this))

        binding.emailInput.setOnTouchListener(PhoneHintTouchListener(this))

        binding.emailInput.setOnFocusChangeListener(FocusChangeListener(this))

        //Listen to when a  user is selecting a new country from the recycler view
        binding.titleText.addTextChangedListener(object : TextWatcher {
            // titleText changes only when a country name is written to it (onCountrySelected and
            // the statusCode 13 branch of update), so this watcher reacts to country changes.
            override fun afterTextChanged(s: Editable?) {
                Log.d("Textchange", "after")
                // After the country name changes, reset this text view to its default string
                binding.signUpLink.text = getString(R.string.enter_mobile_no)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                Log.d("Textchange", "before")

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Enables the number field and revalidates it against the new countryCode, because
                // the length rules differ by country.
                binding.emailInput.isEnabled = true
                validateMobileNo(binding.emailInput.text.toString())
            }
        })

        binding.headerLayout.setOnClickListener(CountryDropdownClickListener(this))

    }


    /**
     * Red text, a visible submit button and a grey loader border. validateMobileNo calls this only
     * after loginAttempted is true.
     */
    fun showInvalidState() {
        binding.submitButton.visibility = View.VISIBLE
        binding.emailInput.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.invalid_red
            )
        )
        binding.loaderContainer.setBackgroundResource(R.drawable.grey_btn_border)
    }

    /**
     * Called after a country is chosen to bring back the number-entry layout: input and loader
     * shown, formCard hidden, header icon and background reset.
     */
    fun resetLayout() {
        binding.emailInput.visibility = View.VISIBLE
        binding.loaderContainer.visibility = View.VISIBLE
        binding.formCard.visibility = View.GONE
        binding.logoImage.setImageResource(R.drawable.ic_drop_down)
        binding.headerLayout.setBackground(getDrawable(R.drawable.grey_rectangle))
    }

    /**
     * The view model sends an ApiErrorInfo. errorType 1 carries a response body, chosen by
     * statusCode; errorType 3 and 2 show and hide the progress dialog. Any other argument is
     * ignored.
     */
    override fun update(o: Observable?, arg: Any?) {

        if (arg is ApiErrorInfo) {
            val errorInfo = arg
            if (errorInfo.errorType == 1) {
                // The dialog is dismissed before the response is parsed, so it closes even when no
                // branch below matches.
                progressDialog.dismiss()
                if (errorInfo.statusCode == 1) {
                    val response = errorInfo.response
                    // response!! throws on a missing body; convertBody's result is null-checked in
                    // each branch below.
                    val otpParser =
                        ApiClient.getInstance().convertBody(response!!, GetOtpParser::class.java)
                    // RESPONSECODE 1 with ERRCODE 0 is the login path: it saves the session values
                    // and opens OTP verification.
                    if (otpParser != null && otpParser.RESPONSECODE == 1 && otpParser.ERRCODE == 0) {

                        // MatriId is written only when the response has one, so any older stored
                        // value stays otherwise.
                        val matriId = otpParser.RESPONSE.MATRIID
                        if (matriId != null) {
                            PrefsManager.getInstance(applicationContext)
                                .putValue("MatriId", matriId, 2)
                        }
                        // Saving number and country lets onCreate prefill the number and the
                        // statusCode 13 branch select this country on the next visit.
                        PrefsManager.getInstance(applicationContext)
                            .putValue("MobileNo", viewModel.mobileNumber.get()!!, 2)
                        PrefsManager.getInstance(applicationContext)
                            .putValue(
                                AppUtils.countryCodeKey,
                                countryCode,
                                2
                            )
                        PrefsManager.getInstance(applicationContext)
                            .putValue(
                                AppUtils.countryNameKey,
                                countryName,
                                2
                            )
                        // false marks the login path; the LOGINFLAG branch below stores true.
                        PrefsManager.getInstance(applicationContext)
                            .putValue("ForRegistration", false, 2)
                        PrefsManager.getInstance(applicationContext)
                            .putValue(
                                "0",
                                otpParser.RESPONSE.GLASSBOXENABLE!!,
                                2
                            )
                        // OTPLIMIT "3" gives 3; null, blank or unparsable text such as "abc" gives
                        // 2.
                        var limitbtw: Int
                        val limit = otpParser.RESPONSE.OTPLIMIT
                        limitbtw =
                            if (limit != null && limit.trim() != "") try {
                                limit.toInt()
                            } catch (nfe: NumberFormatException) {
                                2
                            } else {
                                2
                            }

                        val intent =
                            Intent(applicationContext, LoginOTPVerifyActivity::class.java)
                        intent.putExtra("MobileNo", viewModel.mobileNumber.get()!!)
                        intent.putExtra("OTPLimit", limitbtw)
                        startActivity(intent)
                    } else if (otpParser != null && otpParser.RESPONSECODE == 2 && otpParser.ERRCODE == 1 && otpParser.RESPONSE.PROFILEDEACTIVATESTATUS.equals(
                            "1"
                        )
                    ) {
                        // Reached when RESPONSECODE is 2, ERRCODE is 1 and PROFILEDEACTIVATESTATUS
                        // is "1"; shows the server's texts and contact numbers.
                        showDeactivatedDialog(
                            otpParser.RESPONSE.MSGERR.TITLE,
                            otpParser.RESPONSE.MSGERR.BODY,
                            otpParser.RESPONSE.MSGERR.CTA,
                            otpParser.RESPONSE.MSGERR.WCTA,
                            otpParser.RESPONSE.CALLINGNUMBER,
                            otpParser.RESPONSE.CONTACTWTNUMBER
                        )
                    } else if (otpParser?.RESPONSE?.LOGINFLAG != null && otpParser.RESPONSE.LOGINFLAG.equals("0")) {

                        // Reached when LOGINFLAG is "0": the number is saved with ForRegistration
                        // true and the home screen opens instead of OTP verification.
                        PrefsManager.getInstance(this)
                            .putValue(
                                "WebViewUrl",
                                otpParser.RESPONSE.WEBVIEWURL,
                                2
                            )

                        PrefsManager.getInstance(applicationContext)
                            .putValue("MobileNo", viewModel.mobileNumber.get()!!, 2)
                        PrefsManager.getInstance(applicationContext)
                            .putValue(
                                AppUtils.countryCodeKey,
                                countryCode,
                                2
                            )
                        PrefsManager.getInstance(applicationContext)
                            .putValue(
                                AppUtils.countryNameKey,
                                countryName,
                                2
                            )
                        PrefsManager.getInstance(applicationContext)
                            .putValue("ForRegistration", true, 2)
                        try {
                            // MAXPHOTOADD "5" stores 5; an unparsable value stores 10 instead.
                            val maxPhotoCount = otpParser.RESPONSE.MAXPHOTOADD.toInt()
                            PrefsManager.getInstance(this)
                                .putValue("MaximumPhotoCount", maxPhotoCount, 1)
                        } catch (e: java.lang.Exception) {
                            PrefsManager.getInstance(this)
                                .putValue("MaximumPhotoCount", 10, 1)
                        }

                        startActivity(
                            Intent(
                                applicationContext,
                                HomeScreenActivity::class.java
                            )
                        )
                        // Both trackers record the mobile-number registration after the home
                        // screen has been started.
                        AppsFlyerLib.getInstance()
                            .logEvent(applicationContext, "Register-Mobile", HashMap<String, Any>())
                        AppAnalytics.EventTracker.logEvent(
                            applicationContext,
                            "Registration",
                            "mobileno",
                            "Submitted"
                        )

                    } else {
                        // Every other outcome, including a null otpParser, shows the response's
                        // MSG as a short toast.
                        val message = otpParser?.RESPONSE?.MSG
                        Toast.makeText(
                            applicationContext,
                            AppUtils.toSpanned(message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else if (errorInfo.statusCode == 13) {
                    // statusCode 13 carries the country list requested by fetchCountries in
                    // onCreate.
                    val response = errorInfo.response
                    val countryCodeParser = ApiClient.getInstance()
                        .convertBody(response!!, CountryCodeListResponse::class.java)
                    if (countryCodeParser != null && countryCodeParser.RESPONSECODE == 1 && countryCodeParser.ERRCODE == 0) {

                        // The adapter is created only for a non-empty list; with an empty list
                        // countryAdapter stays uninitialized.
                        if (countryCodeParser.RESPONSE.TOPCOUNTRYLIST.size > 0) {
                            val admob = countryCodeParser.RESPONSE.TOPCOUNTRYLIST;
                            var layoutManager =
                                LinearLayoutManager(this.applicationContext, RecyclerView.VERTICAL, false)
                            binding.recyclerView.setLayoutManager(layoutManager)
                            countryAdapter = CountryCodeAdapter(this, admob)
                            countryAdapter.listener = this
                            binding.recyclerView.setAdapter(countryAdapter)
                        }

                        // Set default Selection to logged in Country Code
                        countryName = PrefsManager.getInstance(applicationContext)
                            .getValue(AppUtils.countryNameKey, "").toString()
                        // A country code stored by an earlier successful login takes priority as
                        // the default selection.
                        countryCode = PrefsManager.getInstance(applicationContext)
                            .getValue(AppUtils.countryCodeKey, 0) as Int

                        // If the stored code matches a list entry, that entry's VALUE becomes the
                        // title. Otherwise the stored countryName is kept. With no stored code,
                        // the response's CCODE is used, and if that is 0 too, countryCode stays 0.
                        if (countryCode != 0) {
                            var countryList = countryCodeParser.RESPONSE.TOPCOUNTRYLIST;
                            for (i in countryList.indices) {
                                if (countryList[i].CCODE == countryCode) {
                                    countryName = countryList[i].VALUE
                                    // The two-argument Html.fromHtml exists from API 24 (N); older
                                    // devices use the one-argument form. Setting titleText
                                    // triggers the watcher, which revalidates using the
                                    // countryCode already assigned.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        binding.titleText.text = Html.fromHtml(
                                            countryName,
                                            Html.FROM_HTML_MODE_LEGACY
                                        )
                                    } else {
                                        binding.titleText.text = Html.fromHtml(countryName)
                                    }
                                }
                            }
                        } else {
                            var ccode: Int = countryCodeParser.RESPONSE.CCODE

                            if (countryCodeParser.RESPONSE.CCODE != 0) {
                                countryCode = countryCodeParser.RESPONSE.CCODE
                                var countryList = countryCodeParser.RESPONSE.TOPCOUNTRYLIST;
                                for (i in countryList.indices) {
                                    if (countryList[i].CCODE == countryCodeParser.RESPONSE.CCODE) {
                                        countryName = countryList[i].VALUE
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            binding.titleText.text = Html.fromHtml(
                                                countryName,
                                                Html.FROM_HTML_MODE_LEGACY
                                            )
                                        } else {
                                            binding.titleText.text = Html.fromHtml(countryName)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (errorInfo.errorType == 3) {
                // Shows the dialog only while the view model reports loading and the dialog is not
                // already visible, so it is never shown twice.
                if (viewModel.isLoading && !progressDialog.isShowing) {
                    //Show progress dialog on api call
                    progressDialog.show()
                }
            } else if (errorInfo.errorType == 2) {
                // Dismisses only if shown, so repeated hide signals do nothing.
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }
        }
    }

    /**
     * Logs a screen_view on every resume, so coming back from the OTP or web screens logs another
     * view.
     */
    override fun onResume() {
        super.onResume()
        var firebaseAnalytic = FirebaseAnalytics.getInstance(this)
        var bundle = Bundle()
        bundle.putString("screen_name", "reglogin-mobileno")
        bundle.putString("screen_class", "reglogin-mobileno")
        firebaseAnalytic.logEvent("screen_view", bundle)
        Log.d("AppAnalyticsManager-Screen", "reglogin-mobileno")
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Reads the field itself rather than s; both refer to emailInput, whose listener is this
     * activity.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // calling to check for mobile no entered by user
        validateMobileNo(binding.emailInput.text.toString())
    }


    var flag = false
    lateinit var countryAdapter: CountryCodeAdapter
    var countryPending = false
    var countryCode: Int = 0
    var countryName = ""
    /**
     * registerForActivityResult must be called before the activity reaches STARTED; a field
     * initializer runs during construction, which meets that rule. HintResultCallback receives the
     * result.
     */
    var phoneHintLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
            HintResultCallback(this)
        )

    companion object {
        const val DEFAULT_STATE = 0
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        Log.d("Textchange", "Before")
    }

    override fun afterTextChanged(s: Editable?) {
        Log.d("Textchange", "after")
    }

    /**
     * Applies the country's rules and toggles the valid or invalid look. It is called on every
     * edit and every country change, using countryCode as it stands at that moment.
     */
    fun validateMobileNo(mobileNo: String) {

        if (countryCode == 91) {

            // The 10-character limit is reapplied on each call while countryCode is 91.
            binding.emailInput.filters =
                arrayOf<InputFilter>(InputFilter.LengthFilter(10))
            var isValidNo = false
            // With countryCode 91, "9876543210" is valid: ten characters, first digit 9 within
            // 6..9. "5876543210" fails on its first digit, and any length other than ten fails at
            // once.
            if (mobileNo.trim().length == 10)
                try {
                    var issubstring = mobileNo.trim().substring(0, 1).trim();
                    var firstLetter: Int = 3;
                    var isNumeric: Boolean = !issubstring.isNullOrEmpty() && Regex("[0-9]+").matches(issubstring);
                    if (isNumeric) {
                        firstLetter = mobileNo.trim().substring(0, 1).toInt();
                    }

                    isValidNo = TextUtils.isDigitsOnly(mobileNo.trim().substring(0, 1)) && firstLetter in 6..9;

                } catch (e: Exception) {
                    isValidNo = true
                }


            if (isValidNo) {
                // A valid number sets loginAttempted, so later invalid input turns red through
                // showInvalidState.
                viewModel.loginAttempted = true
                viewModel.useOtpLogin = true
                //Show Valid State
                binding.emailInput.setTextColor(ContextCompat.getColor(this, R.color.black))
                binding.submitButton.visibility = View.GONE
                binding.loaderContainer.setBackgroundResource(R.drawable.sandal_btn_border)
            } else {
                // The red invalid state is shown only after the number has been valid once or a
                // login was tried. Until then it keeps its default look; loginAttempted is never
                // set back to false here.
                if (viewModel.loginAttempted) {
                    viewModel.useOtpLogin = false
                    showInvalidState()
                }
            }
        } else {

            // For any other country, a trimmed length of at least five is valid: "12345" passes
            // and "1234" fails. The 50-character limit replaces the 10-character one only once
            // this length is reached.
            if (mobileNo.trim().length >= 5) {
                binding.emailInput.filters =
                    arrayOf<InputFilter>(InputFilter.LengthFilter(50))
                //Show Valid State
                viewModel.loginAttempted = true
                viewModel.useOtpLogin = true
                binding.emailInput.setTextColor(ContextCompat.getColor(this, R.color.black))
                binding.submitButton.visibility = View.GONE
                binding.loaderContainer.setBackgroundResource(R.drawable.sandal_btn_border)
            } else {
                if (viewModel.loginAttempted) {
                    viewModel.useOtpLogin = false
                    showInvalidState()
                }
            }
        }
    }

    /**
     * countryCode and countryName are assigned before titleText changes, because the title watcher
     * revalidates the number and must see the new code.
     */
    override fun onCountrySelected(position: Int, cName: String, ccode: Int) {
        countryCode = ccode
        countryName = cName

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.titleText.text =
                Html.fromHtml(cName, Html.FROM_HTML_MODE_LEGACY)
        } else {
            binding.titleText.text =
                Html.fromHtml(cName)
        }
        // Restores the number-entry layout and clears countryPending once a country has been
        // chosen.
        resetLayout()
        countryPending = false
    }


}
