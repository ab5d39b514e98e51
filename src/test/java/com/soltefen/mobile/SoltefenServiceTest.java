package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import androidx.test.core.app.ApplicationProvider;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events2.EventImpl;
import com.soltefen.mobile.events2.ParcelableEvent;
import com.soltefen.mobile.transport.SessionData;

import nortetor.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The SDK service sends the events of a request to the collector and answers on its receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SoltefenServiceTest {

    @Test
    public void requestEventsReachTheCollectorAndTheResultComesBack() throws Exception {
        String base = Backend.start().replaceAll("/$", "");
        final Bundle[] answer = new Bundle[1];
        ArrayList<Parcelable> events = new ArrayList<>();
        events.add(new ParcelableEvent(new EventImpl("S9", EventType.userEvent, new byte[]{1, 2, 3}, null, 11, "key", null, null, 0)));
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SoltefenService.class)
                .putExtra("Request", 0)
                .putExtra("agentMetadata", new SessionData(base, "APPKEY", base, false, "S9", null, "6.554", false, new JSONObject()))
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        assertEquals(85492, code);
                        answer[0] = data;
                    }
                })
                .putParcelableArrayListExtra("events", events);

        Robolectric.buildIntentService(SoltefenService.class, intent).create().handleIntent();

        assertTrue(answer[0].getBoolean("result"));
        assertEquals(1, answer[0].getInt("completedEvents"));
        assertTrue(Backend.REPORTS.get(Backend.REPORTS.size() - 1).startsWith("/thickclient/report/APPKEY/11 _cls_s=S9;"));
    }
}
