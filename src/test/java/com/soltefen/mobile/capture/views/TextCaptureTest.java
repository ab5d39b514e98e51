package com.soltefen.mobile.capture.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltefen.mobile.config.FeatureSet;
import com.soltefen.mobile.config.MapConfiguration;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events2.TextInfo;
import com.soltefen.mobile.events3.MaskingManager;
import com.soltefen.mobile.payload.ScreenDepths;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.view.ViewTreeWalkers;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.viewstack.ViewStackTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

/** The texts of a screen go with its event; those of a sensitive input do not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextCaptureTest {

    @Test
    public void screenTextsAreCapturedExceptTheInput() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText("Welcome");
        EditText input = new EditText(activity);
        input.setText("secret");
        TextView hint = new TextView(activity);
        hint.setText("Enter your name");
        form.addView(title);
        form.addView(input);
        form.addView(hint);
        activity.setContentView(form);
        shadowOf(Looper.getMainLooper()).idle();

        MaskingManager masking = new MaskingManager(new ViewStackTracker(), activity, new ViewTreeWalkers.DepthFirstWalker());
        FeatureSet features = new FeatureSet();
        features.load(new MapConfiguration(JsonUtils.parseJsonMap(
                "{\"capabilities\":[{\"feature\":\"contentCapture\",\"ratio\":100},{\"feature\":\"screenDepth\",\"ratio\":0}]}"), 1));
        ServiceLocator locator = new ServiceLocator() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T getService(int id) {
                return (T) (id == 7 ? masking : id == 12 ? features : null);
            }
        };
        EventInfo event = new EventInfo();
        event.view = activity.getWindow().getDecorView();

        new ContentCaptureHandler(new ViewTreeWalkers.DepthFirstWalker(), locator, new ScreenDepths()).evaluate(event, Trigger.Activity);

        Set<String> texts = new HashSet<>();
        for (TextInfo text : event.sensitiveViews) {
            texts.add(text.text);
        }
        assertEquals(Set.of("Welcome", "Enter your name"), texts);
    }
}
