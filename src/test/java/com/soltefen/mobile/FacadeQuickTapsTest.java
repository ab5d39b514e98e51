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

/** Four quick taps on one spot of the sign-in screen, ten times over: each series arrives whole, as a rage click. */
@RunWith(RobolectricTestRunner.class)
public class FacadeQuickTapsTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppCapture.backend();
    }

    @Test
    public void everyQuickTapReachesTheCollector() throws Exception {
        AppCapture capture = new AppCapture();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        float[] label = FacadeStruggleTest.centre(login.findViewById(R.id.tvEnterMobileLbl));
        for (int series = 0; series < 10; series++) {
            capture.sent.clear();
            for (int k = 0; k < 4; k++) {
                FacadeStruggleTest.tap(root, label);
            }
            capture.await(() -> capture.sent.stream().filter(AppCapture::isTap).count() >= 4);
            FacadeStruggleTest.run(5);
            assertEquals(4, capture.sent.stream().filter(AppCapture::isTap).count());
            assertTrue(capture.sent.stream().anyMatch(event -> event.toString().contains("RAGE_CLICK")));
        }
    }
}
