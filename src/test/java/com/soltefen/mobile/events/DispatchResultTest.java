package com.soltefen.mobile.events;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.soltefen.mobile.events2.EventImpl;
import com.soltefen.mobile.events2.EventQueue;
import com.soltefen.mobile.events2.EventRecord;
import com.soltefen.mobile.secure.ReportDbHelper;
import com.soltefen.mobile.transport.EventDispatchTask;
import com.soltefen.mobile.transport.ServiceConnector;
import com.soltefen.mobile.viewstack.ViewStackTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** When the service reports that only part of a batch went out, the rest goes back to the queue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DispatchResultTest {

    static EventImpl event(int number) {
        return new EventImpl("s1", EventType.userEvent, "e" + number, null, number, null, null, 0);
    }

    @Test
    public void unsentEventsAreRequeuedInOrder() {
        EventQueue<EventRecord> store = new EventQueue<>();
        store.getOrCreateQueue("s1").add(event(4));
        EventStore queue = new EventStore(ApplicationProvider.getApplicationContext(), ViewStackTracker.getInstance(), store,
                null, null, null, null, null, null, null, null, null, null, null);
        queue.currentBatch.addAll(Arrays.asList(event(1), event(2), event(3)));
        queue.dispatchState = 1;

        Bundle result = new Bundle();
        result.putBoolean("result", false);
        result.putInt("completedEvents", 1);
        new EventDispatchTask(null, queue, null, null, null).onResult(new ServiceConnector.BundleResult(result));

        assertEquals(0, queue.currentBatch.size());
        assertEquals(Arrays.asList(2, 3, 4), Arrays.asList(store.getOrCreateQueue("s1").stream().map(EventRecord::getOrdinal).toArray()));
    }

    @Test
    public void storedEventsStayPendingAfterAnEmptyStore() {
        Context app = ApplicationProvider.getApplicationContext();
        EventStore queue = new EventStore(app, ViewStackTracker.getInstance(), new EventQueue<EventRecord>(),
                null, null, null, null, null, null, null, null, null, null, null);
        queue.storage = new com.soltefen.mobile.secure.EventStore(new ReportDbHelper(app), null, 500);
        queue.storeEvents(Arrays.<EventRecord>asList(
                new EventImpl("s1", EventType.userEvent, "m1".getBytes(), null, 1, "key", null, null, 0),
                new EventImpl("s1", EventType.userEvent, "m2".getBytes(), null, 2, "key", null, null, 0)));
        // nothing left in memory: the next store saves no row
        queue.storeEvents(Collections.<EventRecord>emptyList());
        assertEquals(2, queue.loadEvents("s1", 15).size());
    }
}
