package com.soltefen.mobile.capture.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltefen.mobile.concurrent.MainThreadCheck;
import com.soltefen.mobile.concurrent.UiThreadExecutorImpl;
import com.soltefen.mobile.config.CompressionSettings;
import com.soltefen.mobile.config.MapConfiguration;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events2.TextInfo;
import com.soltefen.mobile.events3.MaskingManager;
import com.soltefen.mobile.monitor.DeviceStateMonitor;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.view.ViewTreeWalkers;
import com.soltefen.mobile.viewstack.ViewElementFactory;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.viewstack.ViewStackTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

/**
 * A screen snapshot: the text of an input is masked on the captured bitmap and never sent, while
 * the text of a label is captured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SnapshotMaskingTest {

    @Test
    public void inputTextIsMaskedInTheSnapshotAndLabelTextIsCaptured() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout form = new LinearLayout(activity);
        TextView label = new TextView(activity);
        label.setText("Hello");
        // draws its text as plain canvas text, which the test canvas records
        EditText input = new EditText(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.drawText(getText().toString(), 0, 20, getPaint());
            }
        };
        input.setText("secret");
        form.addView(label);
        form.addView(input);
        activity.setContentView(form);
        shadowOf(Looper.getMainLooper()).idle();

        ViewStackTracker tracker = new ViewStackTracker();
        tracker.pushElement(new ViewElementFactory.ActivityViewElement(activity.getWindow()));
        MaskingManager masking = new MaskingManager(tracker, activity, new ViewTreeWalkers.DepthFirstWalker());
        // this screen masks by text: collected text is blanked on the snapshot canvas
        masking.load(new MapConfiguration(JsonUtils.parseJsonMap(
                "{\"sensitiveData\":{\"android\":{\"screens\":[{\"name\":\"Activity\",\"mask_strategy\":\"text\"}]}}}"), 1));
        DeviceInfo device = new DeviceInfo();
        ServiceLocator locator = new ServiceLocator() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T getService(int id) {
                Object o = id == 1 ? tracker : id == 7 ? masking : id == 9 ? new UiThreadExecutorImpl(null)
                        : id == 13 ? device : id == 25 ? new DeviceStateMonitor(null, device, null) : null;
                return (T) o;
            }
        };
        BitmapRenderer renderer = new BitmapRenderer(null);
        SnapshotProcessor snapshots = new SnapshotProcessor(renderer, new CompressionSettings(device), locator,
                new ViewCollector(new ViewTreeWalkers.DepthFirstWalker(), masking), new MainThreadCheck());
        EventInfo event = new EventInfo();
        event.activityName = "Activity";

        snapshots.evaluate(event, Trigger.Activity);

        assertNotNull(event.snapshot);
        ShadowCanvas canvas = Shadow.extract(renderer.surface.canvas);
        assertTrue(canvas.getTextHistoryCount() > 0);
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            assertFalse(canvas.getDrawnTextEvent(i).text.contains("secret"));
        }
        boolean labelCaptured = false;
        for (TextInfo text : event.sensitiveViews) {
            assertFalse(text.text.contains("secret"));
            labelCaptured |= "Hello".equals(text.text);
        }
        assertTrue(labelCaptured);
    }
}
