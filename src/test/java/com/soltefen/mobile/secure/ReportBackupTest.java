package com.soltefen.mobile.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events2.EventImpl;
import com.soltefen.mobile.events2.EventRecord;
import com.soltefen.mobile.events2.PayloadKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** Events that could not be sent are kept in SQLite, read back by session, and pruned. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportBackupTest {

    static EventRecord stored(String session, int counter) {
        return new EventImpl(session, EventType.userEvent, ("meta" + counter).getBytes(),
                new PayloadKey(new byte[]{1, 2, 3, 0}, 3), counter, "key", null, "group", 0);
    }

    EventStore store(int max) {
        return new EventStore(new ReportDbHelper(ApplicationProvider.getApplicationContext()), null, max);
    }

    @Test
    public void savedEventsReadBackBySessionAndDelete() {
        EventStore store = store(500);
        List<Integer> saved = new ArrayList<>();
        assertEquals(3, store.saveEvents(Arrays.asList(stored("a", 2), stored("a", 1), stored("b", 1)), saved));
        assertEquals(Arrays.asList(2, 1, 1), saved);

        List<EventRecord> a = new ArrayList<>(store.getBySession("a", Integer.MAX_VALUE));
        assertEquals(2, a.size());
        assertEquals(1, a.get(0).getOrdinal());
        assertArrayEquals("meta1".getBytes(), a.get(0).getMetadataPayload());
        assertArrayEquals(new byte[]{1, 2, 3}, a.get(0).getVisualPayload().bytes);
        assertEquals("group", a.get(0).getEncryption());

        assertTrue(store.deleteEvents(a));
        assertNull(store.getBySession("a", Integer.MAX_VALUE));
        assertEquals(1, store.getBySession("b", 10).size());
    }

    @Test
    public void savingBeyondTheLimitPrunesTheOldestRows() {
        EventStore store = store(5);
        store.saveEvents(Arrays.asList(stored("old", 1), stored("old", 2), stored("old", 3), stored("old", 4)), new HashSet<>());
        store.saveEvents(Arrays.asList(stored("new", 1), stored("new", 2)), new HashSet<>());
        Collection<EventRecord> left = store.getBySession("new", Integer.MAX_VALUE);
        assertEquals(2, left.size());
        assertTrue(store.countEntries() <= 5);
    }

    @Test
    public void aSessionTheQueueRefusesStaysStored() {
        EventStore store = store(500);
        store.saveEvents(Arrays.asList(stored("a", 1), stored("a", 2)), new HashSet<>());
        SessionCrawlTask crawl = new SessionCrawlTask(new EventSink<EventRecord>() {
            @Override public boolean offerAll(Iterable<EventRecord> events) { return false; }
            @Override public boolean continueCrawling() { return true; }
        }, ApplicationProvider.getApplicationContext());
        crawl.database = store;
        crawl.run();
        assertEquals(2, store.countEntries());
    }
}
