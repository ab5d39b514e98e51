package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.soltefen.mobile.events.callback.WindowCallbackWrapper;
import com.soltefen.mobile.events2.ParcelableEvent;

import nortetor.app.view.SplashScreenActivity;
import nortetor.backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starting the session as the app does, against the collector stand-in on this machine: the agent
 * exchanges keys with the collector the setting names and applies its configuration, the app's
 * windows are hooked for touch capture, and a screen's event is sent to the collector.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeStartTest {

    @After
    public void clear() {
        System.clearProperty("soltefen.collector");
        System.clearProperty("soltefen.appKey");
    }

    @Test
    public void startAppliesTheCollectorConfiguration() throws Exception {
        System.setProperty("soltefen.collector", Backend.start().replaceAll("/$", ""));
        System.setProperty("soltefen.appKey", "app-1");
        CountDownLatch initialized = new CountDownLatch(1);
        CountDownLatch applied = new CountDownLatch(1);
        AtomicReference<Map<String, Object>> configuration = new AtomicReference<>();
        Soltefen.SessionCallbackHolder.INSTANCE.callback = new SessionCallback() {
            public void onSessionStopped() { }
            public void onSessionStarted(String reason, Map<String, Object> config) { }
            public void onSessionWarning(String warning) { }
            public void onSessionError(Throwable throwable) { }
            public void onConfigurationApplied(Map<String, Object> config) { configuration.set(config); applied.countDown(); }
            public void onInitialized() { initialized.countDown(); }
        };
        Application app = ApplicationProvider.getApplicationContext();

        // the arguments NBAppApplication passes
        Soltefen.start(new StartConfiguration(null, null, false, true, false, true, null, new JSONObject(), null, null, null, app, null, false, true, false, null, null));

        assertTrue(initialized.await(1, TimeUnit.SECONDS));
        assertTrue(applied.await(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, configuration.get().get("monitorSession"));

        // a screen opened now has its window hooked for touch capture
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getWindow().getCallback() instanceof WindowCallbackWrapper);

        // the launcher screen's event is queued, uploaded through the started service and reaches the collector
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        String report = null;
        for (int step = 0; step < 300 && report == null; step++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getParcelableArrayListExtra("events") != null) {
                String session = ((ParcelableEvent) started.getParcelableArrayListExtra("events").get(0)).event.getSessionId();
                AppCapture.startService(started);
                for (String sent : Backend.REPORTS) {
                    if (sent.startsWith("/thickclient/report/app-1/") && sent.contains("_cls_s=" + session + ";")) report = sent;
                }
            }
        }
        assertNotNull(report);
    }
}
