package nortetor.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nortetor.app.R;
import nortetor.app.common.AppUtils;
import nortetor.app.model.PrefsManager;
import nortetor.app.model.api.ApiClient;
import nortetor.app.view.login.LoginActivity;
import nortetor.app.view.login.LoginOTPVerifyActivity;
import nortetor.app.view.payment.UPIWebviewActivity;
import nortetor.app.view.photo.ImageUploadService;
import nortetor.backend.Backend;

/**
 * The app's jobs from its start, against the backend stand-in: the splash route, the language
 * screen's bridge, sign-in by OTP, a new user's registration, a deactivated profile, auto-login, push
 * pages, logout, product prices and ID proofs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    static PrintStream stdout;

    @BeforeClass
    public static void startBackend() throws Exception {
        System.setProperty("nortetor.backend", Backend.start());
        stdout = System.out;
        // The stand-in prints each OTP, as the SMS would carry it.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { stdout.write(b); console.write(b); }
        }, true));
    }

    @AfterClass
    public static void restoreConsole() {
        System.setOut(stdout);
    }

    @Before
    public void freshState() {
        Context app = ApplicationProvider.getApplicationContext();
        PrefsManager.Companion.getInstance(app).clear();
        AppUtils.Companion.setLanguage("");
        // A device always has an ANDROID_ID; the JVM's default has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The application may have made the clients before the setting was in place.
        ApiClient.Companion.getInstance().apiRetrofit = null;
        ApiClient.Companion.getInstance().ngRetrofit = null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static Intent next(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static Object pref(String key) {
        return PrefsManager.Companion.getInstance(ApplicationProvider.getApplicationContext()).getValue(key, "");
    }

    /** The login screen with the mobile number entered and sent. */
    static LoginActivity enterNumber(String number) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.getCountryCode() == 91);
        login.binding.emailInput.setText(number);
        console.reset();
        login.binding.loaderContainer.performClick();
        return login;
    }

    /** Mobile number → OTP from the stand-in → the OTP screen verifies it → Home. */
    static Intent signIn() throws InterruptedException {
        Intent toOtp = next(enterNumber("9876543210"));
        assertEquals(LoginOTPVerifyActivity.class.getName(), toOtp.getComponent().getClassName());
        waitFor(() -> console.toString().contains(" is "));
        Matcher otp = Pattern.compile("OTP for \\+91 9876543210 is (\\d{4})").matcher(console.toString());
        assertTrue(otp.find());
        LoginOTPVerifyActivity verify = Robolectric.buildActivity(LoginOTPVerifyActivity.class, toOtp).setup().get();
        verify.onPaste(otp.group(1));
        verify.viewModel.verifyOtp();
        return next(verify);
    }

    @Test
    public void firstStartShowsLanguageScreen() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LanguageWebViewActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageBridgeStoresChoiceAndOpensLogin() throws Exception {
        LanguageWebViewActivity screen = Robolectric.buildActivity(LanguageWebViewActivity.class).setup().get();
        assertTrue(shadowOf(screen.binding.wvWebApps).getLastLoadedUrl().contains("intermediatepage-language.html"));
        LanguageWebViewActivity.JsBridge bridge = (LanguageWebViewActivity.JsBridge)
                shadowOf(screen.binding.wvWebApps).getJavascriptInterface("onWebAppsClick");
        bridge.onResponse("{\"event_name\":\"change_language\",\"lang\":\"hi\"}");
        assertEquals("hi", pref("AppLanguage"));
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInByOtpReachesHome() throws Exception {
        Intent home = signIn();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(true, pref("LoggedIn"));
        HomeScreenActivity shell = Robolectric.buildActivity(HomeScreenActivity.class, home).setup().get();
        assertTrue(shadowOf(shell.binding.wvWebApps).getLastLoadedUrl().contains("webapp/?ID=" + pref("MatriId")));
        assertNotNull(shadowOf(shell.binding.wvWebApps).getJavascriptInterface("onWebAppsClick"));
    }

    @Test
    public void newNumberReachesHomeWithRegistrationPage() throws Exception {
        Intent home = next(enterNumber("9000012345"));
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(true, pref("ForRegistration"));
        HomeScreenActivity shell = Robolectric.buildActivity(HomeScreenActivity.class, home).setup().get();
        assertTrue(shadowOf(shell.binding.wvWebApps).getLastLoadedUrl().matches(".*/registration/\\?ID=M\\d+"));
    }

    @Test
    public void pickedHintNumberLosesTheSelectedDiallingCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.getCountryCode() == 91);
        login.onCountrySelected(1, "United Arab Emirates", 971);
        // touching the number field opens the phone-number hint picker
        login.binding.emailInput.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("+971501234567").build()));
        assertEquals("501234567", login.viewModel.getMobileNumber().get());
    }

    @Test
    public void signedInMemberIsAutoLoggedInToHome() throws Exception {
        signIn();
        String atn = (String) pref("ATN");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(HomeScreenActivity.class.getName(), next(splash).getComponent().getClassName());
        // The stand-in issues a new ATN at each auto-login.
        assertTrue(!atn.equals(pref("ATN")));
    }

    @Test
    public void expiredSessionGoesToLogin() throws Exception {
        PrefsManager prefs = PrefsManager.Companion.getInstance(ApplicationProvider.getApplicationContext());
        prefs.putValue("LoggedIn", true, 2);
        prefs.putValue("MatriId", "M999999", 2);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void logoutFromHomeClearsLoginState() throws Exception {
        HomeScreenActivity shell = Robolectric.buildActivity(HomeScreenActivity.class, signIn()).setup().get();
        ((HomeScreenActivity.WebAppInterface) shadowOf(shell.binding.wvWebApps).getJavascriptInterface("onWebAppsClick"))
                .onResponse("{\"event_name\":\"logout\"}");
        assertEquals(LoginActivity.class.getName(), next(shell).getComponent().getClassName());
        assertEquals("", pref("LoggedIn"));
        assertEquals("", pref("ATN"));
        assertEquals("9876543210", pref("MobileNo"));
    }

    /** An installed app whose activity opens VIEW links of the scheme. */
    static void installHandler(ComponentName activity, String scheme) {
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme(scheme);
        Context app = ApplicationProvider.getApplicationContext();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, links);
    }

    /** The UPI screen as the page's upi_payment event opens it for a product, with a UPI app installed. */
    static UPIWebviewActivity order(String product) {
        Context app = ApplicationProvider.getApplicationContext();
        installHandler(new ComponentName("com.example.upi", "com.example.upi.Pay"), "upi");
        Intent order = new Intent(app, UPIWebviewActivity.class).putExtra("ForUpiApp", true).putExtra("UPIEventObj",
                "{\"Name\":\"Gold\",\"Package\":\"" + product + "\",\"RecurringFlag\":\"0\",\"AppPkgName\":\"com.example.upi\"}");
        return Robolectric.buildActivity(UPIWebviewActivity.class, order).setup().get();
    }

    @Test
    public void upiPaymentStaysUnpaid() throws Exception {
        signIn();
        UPIWebviewActivity pay = order("P3");
        Intent toUpi = next(pay);
        assertEquals("com.example.upi", toUpi.getPackage());
        // Even when the UPI app says it paid, the stand-in's check finds the order unpaid.
        shadowOf(pay).receiveResult(toUpi, Activity.RESULT_OK, new Intent().putExtra("Status", "SUCCESS").putExtra("txnId", "T1"));
        waitFor(pay::isFinishing);
        assertEquals("failure", UPIWebviewActivity.Companion.getResultStatus());
        assertEquals("Payment not received", UPIWebviewActivity.Companion.getResultMessage());
    }

    @Test
    public void deepLinkToAnotherMemberLogsOut() throws Exception {
        signIn();
        AppUtils.Companion.setLanguage(ApplicationProvider.getApplicationContext(), "en");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/profile/M999999"));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
        assertEquals("", pref("LoggedIn"));
        assertEquals("9876543210", pref("MobileNo"));
    }

    @Test
    public void homeTellsThePageWhenPhotosAreUploaded() {
        HomeScreenActivity shell = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        LocalBroadcastManager.getInstance(shell).sendBroadcast(new Intent("ImageUploadCompleted"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:uploadPhotoSuccess()", shadowOf(shell.binding.wvWebApps).getLastLoadedUrl());
    }

    /** The deactivated-profile dialogs shown so far. */
    static List<Dialog> deactivatedDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.findViewById(R.id.title) != null) shown.add(dialog);
        return shown;
    }

    @Test
    public void deactivatedMemberSeesDialogAtLoginAndFromSplash() throws Exception {
        enterNumber("9123456780");
        waitFor(() -> deactivatedDialogs().size() == 1);
        assertEquals("Profile deactivated", ((TextView) deactivatedDialogs().get(0).findViewById(R.id.title)).getText().toString());
        // Still signed in on this device: auto-login finds the profile deactivated and Splash logs out to Login.
        PrefsManager prefs = PrefsManager.Companion.getInstance(ApplicationProvider.getApplicationContext());
        prefs.putValue("LoggedIn", true, 2);
        prefs.putValue("MatriId", "M100002", 2);
        prefs.putValue("MobileNo", "9123456780", 2);
        AppUtils.Companion.setLanguage(ApplicationProvider.getApplicationContext(), "en");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toLogin = next(splash);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals("1", toLogin.getStringExtra("ProfileActivateStatus"));
        assertEquals("18004190000", toLogin.getStringExtra("CallNum"));
        assertEquals("919840000000", toLogin.getStringExtra("WhastappNum"));
        Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
        assertEquals(2, deactivatedDialogs().size());
        Dialog dialog = deactivatedDialogs().get(1);
        assertEquals("Call us", ((TextView) dialog.findViewById(R.id.cta)).getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pushWithMessageTypeOpensItsPageInHome() throws Exception {
        signIn();
        // The photo upload notification's intent (ImageUploadService): message type 8.
        Intent push = new Intent(ApplicationProvider.getApplicationContext(), SplashScreenActivity.class)
                .putExtra("FromPushNotify", true).putExtra("MessageType", 8);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeScreenActivity shell = Robolectric.buildActivity(HomeScreenActivity.class, next(splash)).setup().get();
        assertTrue(shadowOf(shell.binding.wvWebApps).getLastLoadedUrl().endsWith("/webapp/photos/?ID=" + pref("MatriId")));
    }

    @Test
    public void productsHaveTheirOwnAmountsAndAnUnknownOneIsRefused() throws Exception {
        signIn();
        assertEquals("149900", next(order("P1")).getData().getQueryParameter("am"));
        assertEquals("299900", next(order("P2")).getData().getQueryParameter("am"));
        UPIWebviewActivity unknown = order("P9");
        waitFor(unknown::isFinishing);
        assertEquals("failure", UPIWebviewActivity.Companion.getResultStatus());
        assertEquals("Unknown product P9", UPIWebviewActivity.Companion.getResultMessage());
    }

    /** One front-and-back upload of an ID proof through ImageUploadService; the upload status it broadcasts. */
    static boolean uploadIdProof(String document) throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        ArrayList<String> sides = new ArrayList<>();
        for (int i = 0; i < 2; i++) sides.add(File.createTempFile("side", ".jpg").getPath());
        List<Boolean> status = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                status.add(intent.getBooleanExtra("UploadStatus", false));
            }
        }, new IntentFilter("TrustBadgeUploadCompleted"));
        Intent upload = new Intent(app, ImageUploadService.class).putExtra("PhotoPageSource", "TrustBadgeUpload")
                .putExtra(AppUtils.Companion.getFrontAndBackKey(), 1).putStringArrayListExtra("ImagesPathList", sides)
                .putExtra("TrustBadgeObject", "{\"DOCNAME\":\"" + document + "\",\"DOCPAGE\":\"1\",\"INVOID\":\"\"}");
        Robolectric.buildIntentService(ImageUploadService.class, upload).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return status.get(0);
    }

    @Test
    public void idProofsInARowEachNeedBothSides() throws Exception {
        signIn();
        for (String document : new String[] {"passport", "voterid"}) {
            AppUtils.Companion.setBuildNumber(1); // the front alone first
            assertEquals(false, uploadIdProof(document));
            assertEquals(2, AppUtils.Companion.getBuildNumber()); // then the back is asked for
            assertEquals(true, uploadIdProof(document));
        }
    }
}
