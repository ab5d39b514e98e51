package nortetor.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;
import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import nortetor.app.databinding.UploadPhotosBindingBase;
import nortetor.app.view.payment.PaymentWebviewActivity;
import nortetor.app.view.payment.UPIWebviewActivity;
import nortetor.app.view.photo.ChooseGalleryAlbumActivity;
import nortetor.app.view.photo.ChoosePhotosFromActivity;

/**
 * Home's page events and results, from Home as sign-in starts it: the gallery sources, the
 * registration and add-photo choosers, payment results, Google Pay and a push's landing.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeBridgeTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        AppFlowTest.startBackend();
    }

    @AfterClass
    public static void restoreConsole() {
        AppFlowTest.restoreConsole();
    }

    @Before
    public void freshState() {
        new AppFlowTest().freshState();
        UPIWebviewActivity.Companion.setPaymentStarted(false);
    }

    static HomeScreenActivity.WebAppInterface bridge(HomeScreenActivity home) {
        return (HomeScreenActivity.WebAppInterface) shadowOf(home.binding.wvWebApps).getJavascriptInterface("onWebAppsClick");
    }

    static String lastUrl(HomeScreenActivity home) {
        return shadowOf(home.binding.wvWebApps).getLastLoadedUrl();
    }

    static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void galleryEventsOpenTheAlbumScreenWithTheirSource() throws Exception {
        HomeScreenActivity home = open(HomeScreenActivity.class, AppFlowTest.signIn());
        bridge(home).onResponse("{\"event_name\":\"HoroscopeFromGallery\"}");
        Intent horoscope = AppFlowTest.next(home);
        assertEquals(ChooseGalleryAlbumActivity.class.getName(), horoscope.getComponent().getClassName());
        assertEquals("HoroscopeFromGallery", horoscope.getStringExtra("PhotoPageSource"));

        bridge(home).onResponse("{\"event_name\":\"IdProofFromGallery\",\"ProofName\":\"pan\",\"FrontAndBack\":1,"
                + "\"TrustBadgeObject\":{\"DOCNAME\":\"pan\",\"WHATSAPP\":\"\"}}");
        Intent proof = AppFlowTest.next(home);
        ChooseGalleryAlbumActivity album = open(ChooseGalleryAlbumActivity.class, proof);
        assertEquals("TrustBadgeUpload", album.getPageSource());
        assertEquals("pan", album.getProofName());
        assertEquals("pan", new JSONObject(album.getTrustBadgeObject()).getString("DOCNAME"));
        assertTrue(album.bottomSheetDialog.isShowing());
    }

    @Test
    public void registrationPhotoEventOpensTheChooserTitledByTheProfilePrefs() throws Exception {
        HomeScreenActivity home = open(HomeScreenActivity.class, AppFlowTest.signIn());
        bridge(home).onResponse("{\"event_name\":\"registrationAddPhoto\",\"Gender\":\"M\",\"ProfileCreatedFor\":\"2\"}");
        Intent toChooser = AppFlowTest.next(home);
        // Registration allows no way back from the chooser.
        assertEquals("registrationAddPhoto", toChooser.getStringExtra("addPhotoBackPress"));
        ChoosePhotosFromActivity chooser = open(ChoosePhotosFromActivity.class, toChooser);
        assertEquals("registrationAddPhoto", chooser.getPhotoPageSource());
        UploadPhotosBindingBase binding = DataBindingUtil.getBinding(((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("Add her photo", binding.textView2.getText().toString());
    }

    @Test
    public void addPhotoChooserSendsTheWhatsAppCardToThePagesNumber() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        AppFlowTest.installHandler(new ComponentName("com.whatsapp", "com.whatsapp.Chat"), "https");

        HomeScreenActivity home = open(HomeScreenActivity.class, AppFlowTest.signIn());
        bridge(home).onResponse("{\"event_name\":\"add_photo\",\"AddPhotoWhatsAppNo\":\"919000012345\"}");
        ChoosePhotosFromActivity chooser = open(ChoosePhotosFromActivity.class, AppFlowTest.next(home));
        UploadPhotosBindingBase binding = DataBindingUtil.getBinding(((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0));
        binding.layoutBottom.performClick();
        Intent toWhatsApp = shadowOf(chooser).getNextStartedActivity();
        assertEquals("com.whatsapp", toWhatsApp.getPackage());
        assertEquals("919000012345", toWhatsApp.getData().getQueryParameter("phone"));
    }

    @Test
    public void paymentResultReachesThePageWhenHomeResumes() throws Exception {
        ActivityController<HomeScreenActivity> shell = Robolectric.buildActivity(HomeScreenActivity.class, AppFlowTest.signIn()).setup();
        HomeScreenActivity home = shell.get();
        bridge(home).onResponse("{\"event_name\":\"payment_webview\",\"url\":\"https://pay.example/checkout\"}");
        PaymentWebviewActivity pay = open(PaymentWebviewActivity.class, AppFlowTest.next(home));
        shell.pause().stop();
        ((PaymentWebviewActivity.JsBridge) shadowOf(pay.binding.wvWebApps).getJavascriptInterface("onWebAppsClick"))
                .onResponse("{\"event_name\":\"payment_status_time\",\"status\":\"failure\",\"message\":\"Not paid\",\"ONEHOUR\":\"1\"}");
        assertTrue(pay.isFinishing());
        shell.restart().resume();
        String js = lastUrl(home);
        assertTrue(js, js.startsWith("javascript:paymentResponse("));
        JSONObject result = new JSONObject(js.substring("javascript:paymentResponse(".length(), js.length() - 1));
        assertEquals("failure", result.getString("status"));
        assertEquals("Not paid", result.getString("message"));
        assertEquals("1", result.getString("ONEHOUR"));
        // Read once: the next resume has no payment to report.
        shell.pause().resume();
        assertEquals(js, lastUrl(home));
    }

    @Test
    public void gpayPaymentIsReportedUnpaidToTheServerAndThePage() throws Exception {
        HomeScreenActivity home = open(HomeScreenActivity.class, AppFlowTest.signIn());
        bridge(home).onResponse("{\"event_name\":\"gpay_payment\",\"post_data\":\"txnid=T42&amount=100\"}");
        assertTrue(home.progressDialog.isShowing());
        AppFlowTest.waitFor(() -> lastUrl(home).startsWith("javascript:gpayPaymentResponse("));
        assertTrue(lastUrl(home).contains("Payment not received"));
        assertTrue(!home.progressDialog.isShowing());
    }

    @Test
    public void pushLandingGoesToThePageOnceItHasLoaded() throws Exception {
        AppFlowTest.signIn();
        Intent push = new Intent(ApplicationProvider.getApplicationContext(), SplashScreenActivity.class)
                .putExtra("FromPushNotify", true).putExtra("MessageType", 3).putExtra("FirebaseAction", "interest")
                .putExtra("CustomerSupportNo", "04400000000").putExtra("WebUrl", "https://web.example/interests")
                .putExtra("PNLandingType", 2);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeScreenActivity home = open(HomeScreenActivity.class, AppFlowTest.next(splash));
        assertEquals(View.VISIBLE, home.binding.cnslAddPhotoLoader.getVisibility());
        WebView page = home.binding.wvWebApps;
        shadowOf(page).getWebViewClient().onPageFinished(page, lastUrl(home));
        String js = lastUrl(home);
        assertTrue(js, js.startsWith("javascript:pushLanding("));
        JSONObject landing = new JSONObject(js.substring("javascript:pushLanding(".length(), js.length() - 1));
        assertEquals("https://web.example/interests", landing.getString("WebUrl"));
        assertEquals(2, landing.getInt("PNLandingType"));
        assertEquals("interest", landing.getString("FirebaseAction"));
        assertEquals("04400000000", landing.getString("CustomerSupportNo"));
        assertEquals(View.GONE, home.binding.cnslAddPhotoLoader.getVisibility());
    }
}
