package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import nortetor.app.R;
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
 * Dialogs shown over the visible sign-in screen, with the session the app starts, are captured: a deactivated
 * member's dialog and one with an input. Robolectric has no window manager, so the test moves the window focus to
 * a new dialog and back, as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeDialogsTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppCapture.backend();
    }

    @Test
    public void dialogsShownOverTheScreenAreCaptured() throws Exception {
        AppCapture capture = new AppCapture();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();

        // a deactivated member's dialog opens over the screen
        login.binding.emailInput.setText("9123456780");
        login.binding.loaderContainer.performClick();
        capture.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.call) != null);
        Dialog deactivated = ShadowDialog.getLatestDialog();
        controller.windowFocusChanged(false);
        // the SDK reads a window's views on its own thread once the window has the focus; a person taps later
        capture.awaitSent(event -> "Alert".equals(event.optString("action"))
                && "Profile deactivated".equals(event.optJSONObject("control").optString("description")));
        assertEquals("LoginActivity", capture.tap(deactivated.getWindow().getDecorView(), deactivated.findViewById(R.id.cta), "Call us")
                .optString("applicationPage"));
        deactivated.findViewById(R.id.close_btn).performClick();
        controller.windowFocusChanged(true);

        // a dialog with an input, shown later: the tap on it carries the input, masked and encrypted
        EditText input = new EditText(login);
        input.setText("typed secret");
        AlertDialog dialog = new AlertDialog.Builder(login).setView(input).create();
        dialog.show();
        capture.sent.clear();
        controller.windowFocusChanged(false);
        capture.awaitSent(event -> "Alert".equals(event.optString("action")));
        FacadeStruggleTest.tap(dialog.getWindow().getDecorView(), FacadeStruggleTest.centre(input));
        JSONObject typed = capture.awaitSent(event -> AppCapture.isTap(event)
                && "EditText".equals(event.optJSONObject("control").optString("nativeClassName")));
        assertTrue(typed.toString(), typed.getJSONObject("control").getString("input").startsWith("__ENC_"));
        assertFalse(capture.sent.toString().contains("typed secret"));
    }
}
