package nortetor.app.view.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nortetor.app.R;
import nortetor.app.common.AppUtils;
import nortetor.app.model.PrefsManager;
import nortetor.app.model.api.ApiClient;
import nortetor.app.model.entity.PhotoUpload;
import nortetor.app.model.entity.PhotoUpload;
import nortetor.backend.Backend;

import com.appsflyer.AppsFlyerLib;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** ImageUploadService sends the photos to the upload host (the stand-in) and broadcasts the results. */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadServiceTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final List<Intent> broadcasts = new ArrayList<>();
    private String base;

    /** Signs a member in at the stand-in (its OTP is printed, as an SMS would carry it). */
    @Before
    public void signIn() throws Exception {
        base = Backend.start();
        System.setProperty("nortetor.backend", base);
        ApiClient.Companion.getInstance().apiRetrofit = null; // the application made it before the setting was in place
        ApiClient.Companion.getInstance().getApiRetrofit();
        String mobile = String.valueOf(9000000000L + System.nanoTime() % 999999999L);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        JSONObject login;
        try {
            login = post("login/loginapi/v1", "MOBILENO=" + mobile + "&MCODE=91");
        } finally {
            System.setOut(out);
        }
        Matcher otp = Pattern.compile("is (\\d{4})").matcher(printed.toString());
        assertTrue(otp.find());
        String id = login.getJSONObject("RESPONSE").getString("MATRIID");
        JSONObject verify = post("login/verifyotp/v1", "ID=" + id + "&OTP=" + otp.group(1));
        PrefsManager prefs = PrefsManager.Companion.getInstance(context);
        prefs.putValue("MatriId", id, 0);
        prefs.putValue("RTN", verify.getString("RTN"), 0);
        prefs.putValue("ATN", verify.getString("ATN"), 0);
        prefs.putValue("AddedPhotoCount", 0, 0);
    }

    private JSONObject post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream body = connection.getOutputStream()) {
            body.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private String photo() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            PhotoScreensTest.takePhoto(out);
        }
        return file.getPath();
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private ImageUploadService upload(Intent intent) {
        intent.putExtra("ImageUploadUrl", "https://image.example/");
        IntentServiceController<ImageUploadService> controller =
                Robolectric.buildIntentService(ImageUploadService.class, intent).create();
        controller.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        return controller.get();
    }

    /** Runs the main looper while the service's worker goes on, until done or ten seconds have passed. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void registrationPhotosLogTheirEventAndGoOneAfterAnother() throws Exception {
        listen("ImageUploadedAt", "ImageUploadCompleted");
        ArrayList<PhotoUpload> photos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            PhotoUpload photo = new PhotoUpload();
            photo.setSdcardPath(Uri.fromFile(new File(photo())));
            photos.add(photo);
        }
        Intent intent = new Intent(context, ChooseProfilePhotoActivity.class).putExtra("PhotoPageSource", "registrationAddPhoto")
                .putParcelableArrayListExtra("PhotosList", photos);
        ChooseProfilePhotoActivity activity = Robolectric.buildActivity(ChooseProfilePhotoActivity.class, intent).setup().get();
        activity.onItemClick(1);
        activity.mBinding.frameLayout.performClick();
        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(1, upload.getIntExtra("MainPhotoPosition", -1));
        assertEquals(2, upload.getStringArrayListExtra("ImagesPathList").size());
        // started as the app starts it: onStartCommand logs "Register-Add-photo", the service's worker uploads
        ServiceController<ImageUploadService> service =
                Robolectric.buildService(ImageUploadService.class, upload).create().startCommand(0, 1);
        idleUntil(() -> broadcasts.size() >= 3 && mainPhotoSet());
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(log -> log.msg.contains("\"eventName\":\"Register-Add-photo\"")));
        assertEquals(3, broadcasts.size());
        assertEquals(0, broadcasts.get(0).getIntExtra("ImageUploadedPosition", -1));
        assertEquals(1, broadcasts.get(1).getIntExtra("ImageUploadedPosition", -1));
        assertEquals("ImageUploadCompleted", broadcasts.get(2).getAction());
        assertEquals(2, PrefsManager.Companion.getInstance(context).getValue("AddedPhotoCount", 0));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(mainPhotoSet());
        service.destroy();
    }

    private static boolean mainPhotoSet() {
        return ShadowLog.getLogsForTag("ApiRequest").stream().anyMatch(log -> log.msg.contains("setmainpicture/v1 -> 200"));
    }

    @Test
    public void horoscopeUploadIsBroadcast() throws Exception {
        listen("HoroscopeUploadCompleted");
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo());
        Intent intent = new Intent(context, ImageUploadService.class);
        intent.putExtra("PhotoPageSource", "HoroscopeFromGallery");
        intent.putStringArrayListExtra("ImagesPathList", paths);
        upload(intent);
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).getBooleanExtra("UploadStatus", false));
    }

    @Test
    public void idProofFrontAndBackGoTogether() throws Exception {
        listen("TrustBadgeUploadCompleted");
        AppUtils.Companion.setBuildNumber(0);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo());
        paths.add(photo());
        Intent intent = new Intent(context, ImageUploadService.class);
        intent.putExtra("PhotoPageSource", "TrustBadgeUpload");
        intent.putExtra(AppUtils.Companion.getFrontAndBackKey(), 1);
        intent.putExtra("TrustBadgeObject", "{\"DOCNAME\":\"passport\",\"DOCPAGE\":\"1\",\"INVOID\":\"\"}");
        intent.putStringArrayListExtra("ImagesPathList", paths);
        upload(intent);
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).getBooleanExtra("UploadStatus", false));
        assertEquals(1, AppUtils.Companion.getSessionCount());
    }

    @Test
    public void eachRunOfTheServiceCountsItsOwnPhotos() throws Exception {
        Intent intent = new Intent(context, ImageUploadService.class).putExtra("PhotoPageSource", "add_photo")
                .putExtra("ImageUploadUrl", "https://image.example/");
        IntentServiceController<ImageUploadService> controller =
                Robolectric.buildIntentService(ImageUploadService.class, intent).create();
        // two requests in a row, handled by the same service instance
        for (int run = 0; run < 2; run++) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(photo());
            controller.get().onHandleIntent(new Intent(intent).putStringArrayListExtra("ImagesPathList", paths));
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification done = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("1/1", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        controller.destroy();
    }

    @Test
    public void theProgressNotificationOfARegionalLanguageSaysTheUploadIsGoingOn() throws Exception {
        String language = AppUtils.Companion.getLanguage();
        AppUtils.Companion.setLanguage("hi");
        try {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(photo());
            Intent intent = new Intent(context, ImageUploadService.class).putExtra("PhotoPageSource", "add_photo")
                    .putStringArrayListExtra("ImagesPathList", paths);
            View progress = upload(intent).getNotification().contentView.apply(context, null);
            assertEquals("Uploading photos", ((TextView) progress.findViewById(R.id.text_lower_common)).getText().toString());
        } finally {
            AppUtils.Companion.setLanguage(language);
        }
    }

    @Test
    public void cancellingAFailedPhotoWhileTheNextUploadsSkipsNoneOfTheRest() throws Exception {
        listen("ImageUploadCompleted");
        // an upload host that fails the first photo and holds the second until the cancel is made
        AtomicInteger requests = new AtomicInteger();
        Semaphore arrived = new Semaphore(0);
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            int request = requests.incrementAndGet();
            arrived.release();
            try {
                if (request == 2) cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = (request == 1 ? "{\"RESPONSECODE\":2,\"ERRCODE\":1}" : "{\"RESPONSECODE\":1,\"ERRCODE\":0}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        System.setProperty("nortetor.backend", "http://127.0.0.1:" + host.getAddress().getPort() + "/");
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) paths.add(photo());
        Intent intent = new Intent(context, ImageUploadService.class).putExtra("PhotoPageSource", "add_photo")
                .putExtra("ImageUploadUrl", "https://image.example/").putStringArrayListExtra("ImagesPathList", paths);
        ServiceController<ImageUploadService> service =
                Robolectric.buildService(ImageUploadService.class, intent).create().startCommand(0, 1);
        assertTrue(arrived.tryAcquire(2, 10, TimeUnit.SECONDS));
        // the preview's cancel of the failed first photo, while the second uploads
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("RemoveImageUploadedAt").putExtra("ImageUploadedPosition", 0));
        shadowOf(Looper.getMainLooper()).idle();
        cancelled.countDown();
        idleUntil(() -> !broadcasts.isEmpty());
        assertEquals(1, broadcasts.size());
        assertEquals(3, requests.get());
        service.destroy();
        host.stop(0);
    }
}
