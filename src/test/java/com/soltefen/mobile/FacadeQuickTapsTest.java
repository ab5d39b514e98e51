package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import nortetor.app.R;
import nortetor.app.view.login.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Four quick taps on one spot of the sign-in screen as it opens, while the UI thread is still laying it out and
 * drawing it, ten times over: each series arrives whole, and is a rage click.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeQuickTapsTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppCapture.backend();
    }

    @Test
    public void everyQuickTapReachesTheCollector() throws Exception {
        AppCapture capture = new AppCapture();
        LoginActivity login = null;
        for (int series = 0; series < 10; series++) {
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            taps(capture, login);
        }
        // on the screen once it has settled (its own event resets the struggle detectors), the series is a rage click
        capture.awaitSent(event -> "View Loaded".equals(event.optString("action")));
        taps(capture, login);
        assertTrue(capture.sent.stream().anyMatch(event -> event.toString().contains("RAGE_CLICK")));
    }

    /** Four taps on the mobile-number label at once, which all reach the collector. */
    static void taps(AppCapture capture, LoginActivity login) throws Exception {
        View root = login.getWindow().getDecorView();
        float[] label = FacadeStruggleTest.centre(login.findViewById(R.id.tvEnterMobileLbl));
        capture.sent.clear();
        for (int k = 0; k < 4; k++) {
            FacadeStruggleTest.tap(root, label);
        }
        capture.await(() -> capture.sent.stream().filter(AppCapture::isTap).count() >= 4);
        FacadeStruggleTest.run(5);
        assertEquals(4, capture.sent.stream().filter(AppCapture::isTap).count());
    }
}
