package com.soltefen.mobile.events2;

import static org.junit.Assert.assertEquals;

import com.soltefen.mobile.events.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The upload queue hands out one session's events per batch, within the batch size limit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventQueueTest {

    static EventImpl event(String session, int number, int size) {
        return new EventImpl(session, EventType.userEvent, new String(new char[size]), null, number, null, null, 0);
    }

    @Test
    public void batchStopsAtTheLimitAndRequeuesTheRestInOrder() {
        EventQueue<EventImpl> queue = new EventQueue<>();
        queue.getOrCreateQueue("s1").add(event("s1", 1, 600));
        queue.getOrCreateQueue("s1").add(event("s1", 2, 300));
        queue.getOrCreateQueue("s1").add(event("s1", 3, 200));
        queue.getOrCreateQueue("s1").add(event("s1", 4, 100));
        assertEquals(1200, queue.totalByteSize());

        List<EventImpl> batch = new ArrayList<>();
        queue.drainBatch(batch, new SizePolicy<EventImpl>(1000));
        assertEquals(2, batch.size());
        assertEquals(3, queue.getOrCreateQueue("s1").peekFirst().getOrdinal());

        batch.clear();
        queue.drainBatch(batch, new SizePolicy<EventImpl>(1000));
        assertEquals(2, batch.size());
        assertEquals(0, queue.size());
    }

    @Test
    public void anEventLargerThanTheLimitGoesAlone() {
        EventQueue<EventImpl> queue = new EventQueue<>();
        queue.getOrCreateQueue("s1").add(event("s1", 1, 2000));
        queue.getOrCreateQueue("s1").add(event("s1", 2, 10));
        List<EventImpl> batch = new ArrayList<>();
        queue.drainBatch(batch, new SizePolicy<EventImpl>(1000));
        assertEquals(1, batch.size());
        assertEquals(1, batch.get(0).getOrdinal());
        assertEquals(1, queue.size());
    }

    @Test
    public void batchLimitIsBoundedByTheSdkLevel() {
        assertEquals(293216, SizePolicy.createForSdk(500000, 24).maxBytes);
        assertEquals(424288, SizePolicy.createForSdk(500000, 26).maxBytes);
        assertEquals(121072, SizePolicy.createForSdk(50000, 35).maxBytes);
    }
}
