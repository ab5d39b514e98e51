package com.soltefen.mobile.logsink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.soltefen.mobile.config.FeatureSet;
import com.soltefen.mobile.config.MapConfiguration;
import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.events3.FeatureToggle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The log sink keeps the entries at or above its level and sends level 's' with them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // keeps NBAppApplication's start-up (crash handler, server calls) out
public class CachingLoggerTest {

    @Test
    public void keepsEnabledLevelsCutToLimitAndSendsLevelS() {
        CachingLogger log = new CachingLogger(Locale.US, false);
        log.configure(5, 'w');
        log.log('i', "info");
        log.log('w', "warn %d", 12345);
        List<EventPayload> sent = new ArrayList<>();
        log.reporter = collecting(sent);
        log.reportingActive = true;
        log.log('s', "sent");

        assertEquals(1, sent.size());
        assertEquals("logEvent", sent.get(0).viewId);
        Collection<Map<String, Object>> prev = (Collection<Map<String, Object>>) sent.get(0).attributes.get("prev");
        assertEquals(1, prev.size());
        assertEquals("warn ", prev.iterator().next().get("message"));
        // an unknown level leaves no level enabled
        assertFalse(log.configure(5, 'x'));
        assertFalse(log.shouldStore('e', "error"));
    }

    @Test
    public void queuedEventIsSentOnceAcrossConfigLoads() {
        CachingLogger log = new CachingLogger(Locale.US, false);
        List<EventPayload> sent = new ArrayList<>();
        log.reporter = collecting(sent);
        FeatureSet features = new FeatureSet();
        features.features = Collections.singletonMap(FeatureToggle.batchReporting, true);
        log.remoteConfig = features;
        log.log('s', "queued"); // reporting is not active before the first load
        log.load(new MapConfiguration(new HashMap<>(), 0));
        log.load(new MapConfiguration(new HashMap<>(), 0));

        assertEquals(1, sent.size());
    }

    /** A reporter that adds each event it is handed to sent. */
    static EventListener collecting(List<EventPayload> sent) {
        return new EventListener() {
            @Override
            public void onEvent(EventType type, EventPayload payload) {
                sent.add(payload);
            }

            @Override
            public void addCallback(EventType type, EventCallback callback) {
            }
        };
    }
}
