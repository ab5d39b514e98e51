package com.soltefen.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import androidx.test.core.app.ApplicationProvider;

import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.events2.ParcelableEvent;
import com.soltefen.mobile.secure.EventStore;
import com.soltefen.mobile.secure.ReportDbHelper;
import com.soltefen.mobile.viewstack.ViewStackTracker;

import nortetor.app.R;
import nortetor.app.view.login.LoginActivity;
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
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the app key's configuration (stubs/nortetor/backend/collector.txt) turns on, from the SDK's start as the app
 * makes it: device stats, a masking rule of the sign-in screen, the fragment hooks, ANR detection, and the disk
 * backup of unsent events taken in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeFeaturesTest {

    private Application app;
    /** The events the SDK handed to its upload service (their JSON; those read back from its database are encrypted), in order. */
    private final List<String> sent = new ArrayList<>();

    @After
    public void clear() {
        System.clearProperty("soltefen.collector");
        System.clearProperty("soltefen.appKey");
        Backend.collectorUp = true;
    }

    /** Runs the main looper and hands each upload to the SDK's service, as the system would, until done is true. */
    private void await(Callable<Boolean> done) throws Exception {
        for (int step = 0; step < 400 && !done.call(); step++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                List<ParcelableEvent> events = started.getParcelableArrayListExtra("events");
                if (events == null) continue;
                for (ParcelableEvent event : events) {
                    sent.add(event.event.getDescription() != null ? event.event.getDescription() : "backed-up " + event.event.getEventType());
                }
                AppCapture.startService(started);
            }
        }
        assertTrue(done.call());
    }

    private String sent(String part) {
        for (String event : sent) if (event.contains(part)) return event;
        return null;
    }

    private long backedUp() {
        return new EventStore(new ReportDbHelper(app), DataProtectionConfig.getInstance(), 500).countEntries();
    }

    @Test
    public void theAppKeyConfigurationTurnsTheFeaturesOn() throws Exception {
        System.setProperty("soltefen.collector", Backend.start().replaceAll("/$", ""));
        System.setProperty("soltefen.appKey", "app-1");
        CountDownLatch applied = new CountDownLatch(1);
        Soltefen.SessionCallbackHolder.INSTANCE.callback = new SessionCallback() {
            public void onSessionStopped() { }
            public void onSessionStarted(String reason, Map<String, Object> config) { }
            public void onSessionWarning(String warning) { }
            public void onSessionError(Throwable throwable) { }
            public void onConfigurationApplied(Map<String, Object> config) { applied.countDown(); }
            public void onInitialized() { }
        };
        app = ApplicationProvider.getApplicationContext();
        Soltefen.start(new StartConfiguration(null, null, false, true, false, true, null, new JSONObject(), null, null, null, app, null, false, true, false, null, null));
        assertTrue(applied.await(20, TimeUnit.SECONDS));

        // the sign-in screen's event leaves out the text of the label its masking rule names
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        await(() -> sent("\"description\":\"LoginActivity\"") != null);
        String content = new JSONObject(sent("\"description\":\"LoginActivity\"")).getJSONObject("payload").getString("viewContent");
        assertTrue(content.contains("Continue"));
        assertFalse(content.contains(app.getString(R.string.enter_mobile_no)));

        // memory readings go out as device stats
        await(() -> Backend.REPORTS.stream().anyMatch(report -> report.contains("CLSEVENT=deviceStats")));

        // the language sheet (a bottom-sheet fragment) opens, and the fragment hooks put it among the active screens
        login.get().binding.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ViewStackTracker.getInstance().activeEvents.contains(new Pair<>("ChangeLanguageDialog", -1)));

        // then the UI is blocked for longer than the configured ANR time (2 s; the detector's tick may come up to 2 s after the block starts)
        Thread.sleep(4500);
        await(() -> sent("\"anr\":{\"sequenceCounter\":1}") != null);
        await(() -> Backend.REPORTS.stream().anyMatch(report -> report.contains("CLSEVENT=crashReport")));

        // in the background with the collector away, the unsent events are backed up to the SDK's database ...
        Backend.collectorUp = false;
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        await(() -> backedUp() > 0);
        // ... and read back and sent once it is back
        Backend.collectorUp = true;
        int reports = Backend.REPORTS.size();
        login.pause().resume();
        await(() -> backedUp() == 0 && sent("backed-up") != null);
        assertTrue(Backend.REPORTS.size() > reports);
    }
}
