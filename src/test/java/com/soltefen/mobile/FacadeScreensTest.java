package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import nortetor.app.R;
import nortetor.app.view.ChangeLanguageDialog;
import nortetor.app.view.login.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-in screen with the session the app starts: each tap reports its screen as its page, the language sheet
 * its own, and the page-less fragment that the phone-number hint picker adds is none.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeScreensTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppCapture.backend();
    }

    @Test
    public void tapsReportTheirScreen() throws Exception {
        AppCapture capture = new AppCapture();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        TextView terms = login.findViewById(R.id.textView);
        String termsText = terms.getText().toString();
        assertEquals("LoginActivity", capture.tap(root, terms, termsText).optString("applicationPage"));

        // the number field opens the hint picker, whose client adds a fragment with no page to the screen
        FacadeStruggleTest.tap(root, FacadeStruggleTest.centre(login.binding.emailInput));
        FacadeStruggleTest.run(20);
        assertEquals("LoginActivity", capture.tap(root, terms, termsText).optString("applicationPage"));

        // the language sheet is still the page of its own taps
        login.binding.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FacadeStruggleTest.run(20);
        ChangeLanguageDialog sheet = (ChangeLanguageDialog) login.getSupportFragmentManager().findFragmentByTag("ChangeLang");
        assertEquals("ChangeLanguageDialog", capture.tap(sheet.requireDialog().getWindow().getDecorView(), sheet.mBinding.firstContentText,
                sheet.mBinding.firstContentText.getText().toString()).optString("applicationPage"));
    }
}
