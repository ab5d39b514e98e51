package com.soltefen.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.soltefen.mobile.events2.ParcelableEvent;

import nortetor.backend.Backend;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * The capture SDK as the app starts it (NBAppApplication asks the backend stand-in, whose SDK flag is on here, and
 * starts it with the manifest's key), and the events it hands to its upload service, which reach the collector.
 */
class AppCapture {

    /** Points the app's servers and the SDK's collector at the backend stand-in; call before the application is made. */
    static void backend() throws IOException {
        System.setProperty("nortetor.backend", Backend.start());
        System.setProperty("soltefen.collector", Backend.start().replaceAll("/$", ""));
        System.setProperty("backend.glassbox", "1");
    }

    final Application app = ApplicationProvider.getApplicationContext();
    /** The events sent so far, in order: each event's JSON, with its payload's fields beside its own. */
    final List<JSONObject> sent = new ArrayList<>();

    /** Waits for the session the application started, until its first upload. */
    AppCapture() throws Exception {
        await(() -> !sent.isEmpty());
    }

    /** Runs the main looper and hands each upload to the SDK's service, as the system would, until done is true. */
    void await(Callable<Boolean> done) throws Exception {
        for (int step = 0; step < 300 && !done.call(); step++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                List<ParcelableEvent> events = started.getParcelableArrayListExtra("events");
                for (int k = 0; events != null && k < events.size(); k++) {
                    JSONObject event = new JSONObject(events.get(k).event.getDescription());
                    JSONObject payload = event.optJSONObject("payload");
                    for (Iterator<String> fields = payload != null ? payload.keys() : null; fields != null && fields.hasNext(); ) {
                        String field = fields.next();
                        event.put(field, payload.get(field));
                    }
                    sent.add(event);
                }
                startService(started);
            }
        }
        assertTrue(done.call());
    }

    /**
     * Runs the SDK's service with an intent the SDK started, as the system would: it parcels the intent on its way,
     * so the service gets its own copy of each extra. The result receiver is a binder, which in this process stays
     * the sender's own object.
     */
    static void startService(Intent started) {
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel)
                .putExtra("receiver", started.<ResultReceiver>getParcelableExtra("receiver"));
        parcel.recycle();
        Robolectric.buildIntentService(SoltefenService.class, delivered).create().handleIntent();
    }

    /** The first sent event that matches, once it is there. */
    JSONObject awaitSent(Predicate<JSONObject> match) throws Exception {
        await(() -> sent.stream().anyMatch(match));
        return sent.stream().filter(match).findFirst().get();
    }

    static boolean isTap(JSONObject event) {
        return "Tap".equals(event.optString("action"));
    }

    /** A tap at the view's centre through the window of root, and the control of the tap event that reports it. */
    JSONObject tap(View root, View view, String visualName) throws Exception {
        sent.clear();
        FacadeStruggleTest.tap(root, FacadeStruggleTest.centre(view));
        return awaitSent(event -> isTap(event) && visualName.equals(event.optJSONObject("control").optString("visualName")))
                .getJSONObject("control");
    }
}
