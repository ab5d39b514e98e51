package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.test.core.app.ApplicationProvider;

import com.soltefen.mobile.events2.ParcelableEvent;
import com.soltefen.mobile.events2.EventImpl;

import nortetor.backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Real taps through the hooked windows of a session started against the collector stand-in: a quick
 * series on one button, a tap on a button nothing listens to and one on an input in a dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeStruggleTest {

    @After
    public void clear() {
        System.clearProperty("soltefen.collector");
        System.clearProperty("soltefen.appKey");
    }

    /** The view's centre in its window, read before the taps, while the SDK reads no view positions. */
    static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    static void tap(View root, float[] at) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    static void run(int steps) throws InterruptedException {
        for (int step = 0; step < steps; step++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void quickTapsGiveTheRageSignalAndAllReachTheReport() throws Exception {
        System.setProperty("soltefen.collector", Backend.start().replaceAll("/$", ""));
        System.setProperty("soltefen.appKey", "app-1");
        Application app = ApplicationProvider.getApplicationContext();
        Soltefen.start(new StartConfiguration(null, null, false, true, false, true, null, new JSONObject(), null, null, null, app, null, false, true, false, null, null));
        run(60);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start().resume();
        Activity activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button go = new Button(activity), dead = new Button(activity);
        go.setText("Go");
        go.setOnClickListener(v -> { });
        dead.setText("Dead");
        layout.addView(go);
        layout.addView(dead);
        activity.setContentView(layout);
        EditText input = new EditText(activity);
        input.setText("secret text");
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(input).create();
        dialog.show();
        controller.visible();
        run(60);

        View root = activity.getWindow().getDecorView();
        float[] goAt = centre(go), deadAt = centre(dead), inputAt = centre(input);
        for (int k = 0; k < 4; k++) {
            tap(root, goAt);
        }
        // the SDK reads view positions off the main thread, so the other taps wait for the series
        run(10);
        tap(root, deadAt);
        run(10);
        tap(dialog.getWindow().getDecorView(), inputAt);

        List<JSONObject> taps = new ArrayList<>();
        String groupKey = null;
        for (int step = 0; step < 300 && taps.size() < 6; step++) {
            run(1);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                ArrayList<ParcelableEvent> events = started.getParcelableArrayListExtra("events");
                for (int k = 0; events != null && k < events.size(); k++) {
                    String report = events.get(k).event.getDescription();
                    assertFalse(report, report.contains("@@REPLACE_ME@@") || report.contains("secret text"));
                    JSONObject payload = new JSONObject(report).optJSONObject("payload");
                    if (payload != null && "Tap".equals(payload.optString("action"))) taps.add(payload);
                    // the masked texts' key, under the collector's public key, as the service sends it (X-Glassbox-Group-Key)
                    if (report.contains("\"input\":\"__ENC_")) groupKey = ((EventImpl) events.get(k).event).encryption;
                }
                // the service sends the events, as the system would start it; the SDK starts it again only after that
                AppCapture.startService(started);
            }
        }

        assertEquals(6, taps.size());
        int goTaps = 0;
        boolean rage = false;
        for (JSONObject tap : taps) {
            JSONObject control = tap.getJSONObject("control");
            String signal = tap.has("signal") ? tap.getJSONObject("signal").getString("type") : null;
            switch (control.getString("nativeClassName") + " " + control.getString("visualName")) {
                case "Button Go": goTaps++; rage |= "RAGE_CLICK".equals(signal); break;
                case "Button Dead": assertEquals("DEAD_CLICK", signal); break;
                default:
                    // the dialog's masked input: its text, encrypted with the group key the collector's private key opens, arrives whole
                    String sealed = control.getString("input");
                    assertTrue(sealed, sealed.startsWith("__ENC_") && sealed.endsWith("_"));
                    assertTrue(groupKey, groupKey.startsWith("key1_"));
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, Backend.collectorPrivateKey());
                    Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(Base64.decode(groupKey.substring(5), Base64.NO_WRAP)), "AES"));
                    // masking put its placeholder in place of the typed text before the text was encrypted
                    assertEquals("*****", new String(aes.doFinal(Base64.decode(sealed.substring(6, sealed.length() - 1), Base64.NO_WRAP))));
            }
        }
        assertEquals(4, goTaps);
        assertTrue(rage);
    }
}
