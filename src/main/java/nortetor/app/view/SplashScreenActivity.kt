/*
 * Serves as the launch screen that decides where the app opens: it styles the window, binds a
 * SplashScreenViewModel and registers itself as that model's java.util.Observer. onCreate records
 * a crash passed in by extras, copies push-notification extras into the view model and into
 * fields, then posts a delayed runnable whose path depends on the stored LoggedIn flag. Results
 * from the view model arrive in update as ApiErrorInfo objects, and their errorType and statusCode
 * pick the next screen: home after a good auto-login, a retry screen, login or the language
 * screen. Fields set in one update call, such as the deactivation message, are read by a later
 * call on the same instance.
 */
package nortetor.app.view

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Observable
import java.util.Observer
import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.common.ErrorReporter
import nortetor.app.databinding.SplashBaseBinding
import nortetor.app.model.PrefsManager
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiErrorInfo
import nortetor.app.model.entity.AutoLoginParser
import nortetor.app.model.entity.DeepLinkResponse
import nortetor.app.view.login.LoginActivity
import nortetor.app.viewmodel.SplashScreenViewModel

class SplashScreenActivity : BaseLanguageActivity(), Observer {

    companion object {
        @JvmField
        val REQUEST_CODE = 0

        /**
         * Intent extra that marks a relaunch after a crash; when it is true, onCreate reads a
         * Throwable from the Exception extra and records it.
         */
        private const val INSTANCE_FLAG_KEY = "FromCrash"
        /**
         * Default for that extra, so a normal launch skips the crash branch.
         */
        private const val INSTANCE_FLAG = false
    }

    lateinit var binding: SplashBaseBinding
    lateinit var viewModel: SplashScreenViewModel
    /**
     * Set from intent.data by handleIntentData; null means there is no link, and the method goes
     * straight to auto-login.
     */
    var intentData: Uri? = null
    var retryCount = 0
    /**
     * Landing type and web URL from a push intent; update forwards them to HomeScreenActivity only
     * when pendingCode is not 0.
     */
    var extraInt = 0
    var extraString = ""
    /**
     * Filled in when auto-login reports a deactivated profile and read back in the statusCode 5
     * branch, which passes the message fields to LoginActivity only when this equals "1".
     */
    var profileActivateStatus = ""
    var title = ""
    var body = ""
    var cta = ""
    var wcta = ""
    var callingNumber = ""
    var whatsappNumber = ""

    /**
     * Chooses between auto-login and a deep link from the launching URI. A URI whose host contains
     * the onelink host is handled like no link and auto-logs in with the stored MatriId; any other
     * URI has its scheme and host removed before the rest goes to loadDeepLink. Any exception ends
     * the method with neither call made.
     */
    fun handleIntentData() {
        try {
            intentData = intent.data
            if (intentData != null) {
                if (intentData.toString().split("/")[2].contains("app.onelink.example")) {
                    viewModel.autoLogin(
                        PrefsManager.getInstance(
                            this@SplashScreenActivity
                        ).getValue("MatriId", "").toString(),
                        viewModel.pendingCode.toString()
                    )
                } else {
                    val urlAfterPackage =
                        intentData.toString().substring(intentData.toString().indexOf('/') + 2)
                    val deepLinkScreenString =
                        urlAfterPackage.substring(urlAfterPackage.indexOf('/') + 1)
                    viewModel.loadDeepLink(deepLinkScreenString)
                }
            } else {
                viewModel.autoLogin(
                    PrefsManager.getInstance(
                        this@SplashScreenActivity
                    ).getValue("MatriId", "").toString(),
                    viewModel.pendingCode.toString()
                )
            }
        } catch (ignored: Exception) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Below API 22 the status bar is made translucent; from API 22 on the layout is drawn
            // under the bar, setWindowFlag is called with false for the translucent flag, and the
            // bar color is set to transparent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)

                getWindow().setStatusBarColor(Color.TRANSPARENT)
            }
        } catch (ignored: Exception) {

        }
        // setContentView has to run before binding.pbLoader and binding.retryBtn are used later in
        // this method.
        binding = DataBindingUtil.setContentView(
            this@SplashScreenActivity,
            R.layout.activity_splash
        )
        Log.d("BranchName", "ColorCodeChange-Android12Migeration")
        viewModel = SplashScreenViewModel(this)
        binding.setViewModel(viewModel)
        SplashHelper.bindViewModel(viewModel)

        // Registering before any auto-login or deep-link request is posted lets update receive
        // their results.
        viewModel.addObserver(this)

        // A relaunch with FromCrash true must also carry a Throwable under Exception; without one,
        // the cast on the next line throws outside the try below.
        if (intent?.getBooleanExtra(INSTANCE_FLAG_KEY, INSTANCE_FLAG)!!) {
            val exception = intent?.extras?.get("Exception") as Throwable
            val errorReporter = ErrorReporter.create(applicationContext)
            // stepNumber holds 1, so of the three keys below only the BMCRASH one, suffixed with
            // the reporter's matriId, is set before recordException.
            val stepNumber = intArrayOf(1)
            try {
                errorReporter.configureCrashlytics()

                if (stepNumber[0] == 1) {
                    FirebaseCrashlytics.getInstance()
                        .setCustomKey("BMCRASH##" + errorReporter.matriId, "")
                }

                if (stepNumber[0] == 2) {
                    FirebaseCrashlytics.getInstance()
                        .setCustomKey("BMREDIRECTSPLASH1##" + errorReporter.matriId, "")
                }

                if (stepNumber[0] == 3) {
                    FirebaseCrashlytics.getInstance()
                        .setCustomKey("BMREDIRECTSPLASH2##" + errorReporter.matriId, "")
                }

                FirebaseCrashlytics.getInstance().recordException(exception)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (intent?.getBooleanExtra("FromPushNotify", false)!!) {
            AppUtils.fromPush = true
            // -1 marks a missing id, so only a real notification id is cancelled.
            val uniqueId = intent.getIntExtra("KeyUniqueId", -1)
            if (uniqueId != -1) {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // remove the  notification from the  notification bar
                manager.cancel(uniqueId)
            }
            // pendingType, pendingCode and secondaryCode, together with the two extras below, go
            // back into the HomeScreenActivity intent under the same keys when pendingCode is not
            // 0; secondaryId is forwarded every time.
            viewModel.pendingType = intent?.getIntExtra("KeyUniqueId", 0)
            viewModel.pendingCode = intent?.getIntExtra("MessageType", 0)
            viewModel.senderId = intent?.getStringExtra("SenderId")
            viewModel.secondaryId = intent?.getStringExtra("FirebaseAction")
            viewModel.secondaryCode = intent?.getStringExtra("CustomerSupportNo")
            extraInt = intent?.getIntExtra(AppUtils.pnLandingTypeKey, 0)!!
            extraString = intent?.getStringExtra(AppUtils.webUrlKey).toString()
        }

        // FcmTokenListener is attached to the token task and runs when that task completes,
        // whether it succeeded or not.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(FcmTokenListener(this))
        // The logged-in path hides the progress bar and after 2000 ms auto-logs in (or follows the
        // deep link); the other path routes after 2500 ms (StartupRouteRunnable).
        if (PrefsManager.getInstance(this@SplashScreenActivity)
                .getValue("LoggedIn", false) != null && PrefsManager.getInstance(this@SplashScreenActivity)
                .getValue("LoggedIn", false) as Boolean
        ) {
            binding.pbLoader.visibility = View.GONE
            // Auto-login (or the deep link) decides where a signed-in member lands.
            Handler().postDelayed(NavigateRunnable(this), 2000L)
        } else {
            PrefsManager.getInstance(applicationContext).getValue("Language", false) as Boolean
            Handler().postDelayed(StartupRouteRunnable(this), 2500)
        }
        // Retry runs auto-login again in this instance, so retryCount keeps counting.
        binding.retryBtn.setOnClickListener(RetryClickListener(this))
    }

    /**
     * Only ApiErrorInfo values are handled: errorType 1 routes by statusCode 4 (auto-login reply),
     * 12 (deep-link reply) or 5, errorType 2 routes to login or language, and any other value does
     * nothing.
     */
    override fun update(observable: Observable?, any: Any?) {
        if (any is ApiErrorInfo) {
            if (any.errorType == 1) {
                if (any.statusCode == 4) {
                    // A null parse result fails the success check and each failure check below, so
                    // it ends at LoginActivity.
                    val parsedData = ApiClient.getInstance().convertBody(
                        any.response!!,
                        AutoLoginParser::class.java
                    )
                    // Success needs both RESPONSECODE 1 and ERRCODE 0; the tokens and settings
                    // below are saved before HomeScreenActivity starts.
                    if (parsedData != null && parsedData.RESPONSECODE == 1 && parsedData.ERRCODE == 0) {
                        PrefsManager.getInstance(applicationContext)
                            .putValue("RTN", parsedData.RTN, 2)
                        PrefsManager.getInstance(applicationContext)
                            .putValue("ATN", parsedData.ATN, 2)
                        PrefsManager.getInstance(this@SplashScreenActivity).putValue(
                            "WebViewUrl", parsedData.RESPONSE.WEBVIEWURL, 2
                        )
                        // GLASSBOXENABLE is saved under key "0" and read back below as
                        // conditionStatus.
                        PrefsManager.getInstance(this@SplashScreenActivity).putValue(
                            "0", parsedData.RESPONSE.GLASSBOXENABLE, 2)
                        try {
                            // A non-numeric MAXPHOTOADD such as "ten" throws, and 10 is stored
                            // instead; "15" stores 15.
                            val photoUploadCount = parsedData.RESPONSE.MAXPHOTOADD.toInt()
                            PrefsManager.getInstance(this@SplashScreenActivity)
                                .putValue("MaximumPhotoCount", photoUploadCount, 1)
                        } catch (e: Exception) {
                            PrefsManager.getInstance(this@SplashScreenActivity).putValue(
                                "MaximumPhotoCount",
                                10,
                                1
                            )
                        }
                        // Member details are saved only when the block is present; otherwise the
                        // values stored earlier stay as they are.
                        if (parsedData.RESPONSE.GLASSBOXEMEMBERINFO != null) {
                            PrefsManager.getInstance(this@SplashScreenActivity).putValue(
                                "MemberAge", parsedData.RESPONSE.GLASSBOXEMEMBERINFO.AGE, 2
                            )
                            PrefsManager.getInstance(this@SplashScreenActivity).putValue(
                                "MemberResidential", parsedData.RESPONSE.GLASSBOXEMEMBERINFO.RESIDENTIAL, 2
                            )
                            PrefsManager.getInstance(this@SplashScreenActivity).putValue(
                                "MemberProfileCreatedBy", parsedData.RESPONSE.GLASSBOXEMEMBERINFO.PROFILECREATEDBY, 2
                            )
                            PrefsManager.getInstance(this@SplashScreenActivity).putValue(
                                "MemberSinceDay", parsedData.RESPONSE.GLASSBOXEMEMBERINFO.MEMBERSINCEDAY, 2
                            )
                            PrefsManager.getInstance(this@SplashScreenActivity).putValue(
                                "MemberProfileFrom", parsedData.RESPONSE.GLASSBOXEMEMBERINFO.PROFILEFROM, 2
                            )
                            PrefsManager.getInstance(this@SplashScreenActivity).putValue(
                                "MembershipType", parsedData.RESPONSE.GLASSBOXEMEMBERINFO.MEMBERSHIPTYPE, 2
                            )
                            PrefsManager.getInstance(this@SplashScreenActivity).putValue(
                                "MemberGender", parsedData.RESPONSE.GLASSBOXEMEMBERINFO.GENDER, 2
                            )
                        }
                        // conditionStatus is "1" only when the saved GLASSBOXENABLE value was "1",
                        // and only then is the event logged.
                        val conditionStatus = PrefsManager.getInstance(applicationContext).getValue("0", "0")!!
                        if (conditionStatus == "1") {
                            AppUtils.logEvent(
                                this@SplashScreenActivity,
                                "3",
                                true
                            )
                        }
                        AppUtils.updateClearCache(
                            applicationContext, parsedData.RESPONSE.COOKIERESET
                        )
                        // FirebaseAction is always passed; the rest of the push data goes only
                        // when a push or a deep link has set pendingCode.
                        val i = Intent(applicationContext, HomeScreenActivity::class.java)
                        i.putExtra("FirebaseAction", viewModel.secondaryId)
                        if (viewModel.pendingCode != 0) {
                            i.putExtra("WebviewNotification", parsedData.RESPONSE.WEBVIEWNOTIFICATION)
                            i.putExtra("MessageType", viewModel.pendingCode)
                            i.putExtra("KeyUniqueId", viewModel.pendingType)
                            i.putExtra("CustomerSupportNo", viewModel.secondaryCode)
                            i.putExtra(AppUtils.webUrlKey, extraString)
                            i.putExtra(AppUtils.pnLandingTypeKey, extraInt)
                        }
                        startActivity(i)
                        // Finishing removes the splash, so going back from home does not return
                        // here.
                        finish()
                    } else {
                        // retryCount lives on this instance. It allows two retry screens, and a
                        // third ERRCODE 61 falls through to the login screen.
                        if (parsedData != null && parsedData.ERRCODE == 61 && retryCount < 2) {

                            // The retry screen appears 500 ms later through the view model's
                            // showRetryScreen field.
                            retryCount += 1
                            Handler().postDelayed(Runnable {
                                viewModel.showRetryScreen.set(true)
                            }, 500)
                        } else if (parsedData != null && parsedData.RESPONSECODE == 2 && parsedData.ERRCODE == 1
                            && parsedData.RESPONSE.PROFILEDEACTIVATESTATUS == "1") {
                            profileActivateStatus = parsedData.RESPONSE.PROFILEDEACTIVATESTATUS
                            title = parsedData.RESPONSE.MSGERR.TITLE
                            body = parsedData.RESPONSE.MSGERR.BODY
                            cta = parsedData.RESPONSE.MSGERR.CTA
                            wcta = parsedData.RESPONSE.MSGERR.WCTA
                            callingNumber = parsedData.RESPONSE.CALLINGNUMBER
                            whatsappNumber = parsedData.RESPONSE.CONTACTWTNUMBER
                            viewModel.logout()
                        } else {
                            // Every other failure, including a null parse, goes to LoginActivity.
                            startActivity(
                                Intent(applicationContext, LoginActivity::class.java)
                            )
                            finish()
                        }
                    }
                } else if (any.statusCode == 12) {
                    // The !! makes a null parse throw here instead of routing anywhere.
                    val parsedData = ApiClient.getInstance().convertBody(
                        any.response!!,
                        DeepLinkResponse::class.java
                    )!!
                    var matriId = parsedData.RESPONSE.ID
                    val messageType = parsedData.RESPONSE.MSGTYPE
                    val commonData = parsedData.RESPONSE.COMMONDATA
                    // An empty or missing MSGTYPE leaves pendingCode unchanged; otherwise MSGTYPE
                    // must parse as an int.
                    if (messageType != null && messageType != "") {
                        viewModel.pendingCode = messageType.toInt()
                        // For message type "410" the response ID is replaced by the stored
                        // MatriId, so the comparison below always matches and auto-login runs.
                        if (messageType.equals("410")) {
                            matriId = PrefsManager.getInstance(this@SplashScreenActivity)
                                .getValue("MatriId", "").toString()
                        }
                    }
                    if (commonData != null && commonData != "") {
                        viewModel.commonData = commonData
                    }
                    Log.d(
                        "TAG",
                        "update: id=" + matriId + "KEY_MATRI_ID" + PrefsManager.getInstance(this@SplashScreenActivity)
                            .getValue("MatriId", "")
                    )
                    // Auto-login runs only when the link's ID equals the stored member id; for
                    // example, stored "A1" with link ID "B2" logs out instead.
                    if (matriId == PrefsManager.getInstance(this@SplashScreenActivity)
                            .getValue("MatriId", "").toString()
                    ) {
                        Log.d("TAG", "update: autologin")
                        viewModel.autoLogin(
                            matriId,
                            messageType
                        )
                    } else {
                        Log.d("TAG", "update: logout")
                        viewModel.logout()
                    }
                } else if (any.statusCode == 5) {
                    // Login is chosen only when both a mobile number and a language are stored;
                    // otherwise the Language flag is set and the language screen opens.
                    if (PrefsManager.getInstance(this@SplashScreenActivity).getValue(
                            "MobileNo",
                            ""
                        ).toString() != ""
                        && AppUtils.getLanguage(this@SplashScreenActivity) != ""
                    ) {
                        val intent = Intent(applicationContext, LoginActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK starts login as the only activity in a
                        // fresh task.
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        if (profileActivateStatus == "1") {
                            intent.putExtra("Title", title)
                            intent.putExtra("Body", body)
                            intent.putExtra("Cta", cta)
                            intent.putExtra("Wcta", wcta)
                            intent.putExtra("ProfileActivateStatus", profileActivateStatus)
                            intent.putExtra("CallNum", callingNumber)
                            intent.putExtra("WhastappNum", whatsappNumber)
                        }
                        startActivity(
                            intent
                        )
                        finish()
                    } else {
                        PrefsManager.getInstance(applicationContext).putValue(
                            "Language", true, 2
                        )
                        startActivity(
                            Intent(applicationContext, LanguageWebViewActivity::class.java)
                        )
                        finish()
                    }
                }
            } else if (any.errorType == 2) {
                // Same check as the status 5 branch.
                if (PrefsManager.getInstance(this@SplashScreenActivity).getValue(
                        "MobileNo",
                        ""
                    ).toString() != ""
                    && AppUtils.getLanguage(this@SplashScreenActivity) != ""
                ) {
                    // Unlike the status 5 branch, this intent has no task flags and no
                    // deactivation extras.
                    startActivity(
                        Intent(applicationContext, LoginActivity::class.java)
                    )
                } else {
                    PrefsManager.getInstance(applicationContext).putValue(
                        "Language", true, 2
                    )
                    startActivity(
                        Intent(applicationContext, LanguageWebViewActivity::class.java)
                    )
                }
                // finish runs for both targets, so the splash never stays under them.
                finish()
            }
        }
    }
}
