package com.soltefen.mobile.logging;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The SDK's level letters reach android.util.Log at their priority, above the tag's level only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // keeps NBAppApplication's start-up (crash handler, server calls) out
public class LoggerLevelsTest {

    @Test
    public void levelsMapToPrioritiesAndRespectTagLevel() {
        ShadowLog.setLoggable("LoggerLevelsTest", Log.INFO);
        Logger log = LoggerFactory.getLogger(LoggerLevelsTest.class);
        log.log('d', "hidden %d", 1);
        log.log('w', "warned %d", 2);
        log.logException('s', "sent", new IllegalStateException("x"));

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("LoggerLevelsTest");
        assertEquals(2, items.size());
        assertEquals(Log.WARN, items.get(0).type);
        assertEquals("warned 2", items.get(0).msg);
        assertEquals(Log.ERROR, items.get(1).type);
        assertEquals(false, log.isDebugEnabled());
    }
}
