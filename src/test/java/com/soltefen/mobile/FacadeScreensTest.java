package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import nortetor.app.R;
import nortetor.app.view.ChangeLanguageDialog;
import nortetor.app.view.login.LoginActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sign-in screen with the session the app starts: each tap reports its screen (the page-less fragment of the
 * phone-number hint picker is none), and dialogs shown over the visible screen are captured. Robolectric has no
 * window manager, so the test moves the window focus to a new dialog and back, as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeScreensTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppCapture.backend();
    }

    @Test
    public void tapsReportTheirScreenAndDialogsShownLaterAreCaptured() throws Exception {
        AppCapture capture = new AppCapture();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        View root = login.getWindow().getDecorView();
        TextView terms = login.findViewById(R.id.textView);
        String termsText = terms.getText().toString();
        assertEquals("LoginActivity", capture.tap(root, terms, termsText).optString("applicationPage"));

        // the number field opens the hint picker, whose client adds a fragment with no page to the screen
        FacadeStruggleTest.tap(root, FacadeStruggleTest.centre(login.binding.emailInput));
        FacadeStruggleTest.run(20);
        assertEquals("LoginActivity", capture.tap(root, terms, termsText).optString("applicationPage"));

        // a deactivated member's dialog opens over the screen
        login.binding.emailInput.setText("9123456780");
        login.binding.loaderContainer.performClick();
        capture.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.call) != null);
        Dialog deactivated = ShadowDialog.getLatestDialog();
        controller.windowFocusChanged(false);
        assertEquals("LoginActivity", capture.tap(deactivated.getWindow().getDecorView(), deactivated.findViewById(R.id.cta), "Call us")
                .optString("applicationPage"));
        deactivated.findViewById(R.id.close_btn).performClick();
        controller.windowFocusChanged(true);

        // a dialog with an input, shown later: the tap on it carries the input, masked and encrypted
        EditText input = new EditText(login);
        input.setText("typed secret");
        AlertDialog dialog = new AlertDialog.Builder(login).setView(input).create();
        dialog.show();
        controller.windowFocusChanged(false);
        capture.sent.clear();
        FacadeStruggleTest.tap(dialog.getWindow().getDecorView(), FacadeStruggleTest.centre(input));
        JSONObject typed = capture.awaitSent(event -> AppCapture.isTap(event)
                && "EditText".equals(event.optJSONObject("control").optString("nativeClassName")));
        assertTrue(typed.toString(), typed.getJSONObject("control").getString("input").startsWith("__ENC_"));
        assertFalse(capture.sent.toString().contains("typed secret"));
        dialog.dismiss();
        controller.windowFocusChanged(true);

        // the language sheet is still the page of its own taps
        login.binding.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FacadeStruggleTest.run(20);
        ChangeLanguageDialog sheet = (ChangeLanguageDialog) login.getSupportFragmentManager().findFragmentByTag("ChangeLang");
        assertEquals("ChangeLanguageDialog", capture.tap(sheet.requireDialog().getWindow().getDecorView(), sheet.mBinding.firstContentText,
                sheet.mBinding.firstContentText.getText().toString()).optString("applicationPage"));
    }
}
