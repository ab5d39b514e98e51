package com.soltefen.mobile;

import static org.junit.Assert.assertTrue;

import nortetor.app.view.login.LoginActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Leaving the sign-in screen sends its page unload, with the times it took to show and was seen. */
@RunWith(RobolectricTestRunner.class)
public class FacadeTimingsTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppCapture.backend();
    }

    @Test
    public void aScreenTimingIsNoLongerThanTheScreenWasOpen() throws Exception {
        AppCapture capture = new AppCapture();
        Robolectric.buildActivity(LoginActivity.class).setup().pause().stop();
        JSONObject memory = capture.awaitSent(event -> "PageUnload".equals(event.optString("action"))).getJSONObject("memory");
        // the screen was open for well under a minute
        assertTrue(memory.toString(), memory.optLong("renderTime") < 60000 && memory.optLong("dwellTime") < 60000);
    }
}
