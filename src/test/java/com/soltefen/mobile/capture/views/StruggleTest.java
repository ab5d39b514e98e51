package com.soltefen.mobile.capture.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events2.SignalDetails.SignalType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rage and dead clicks found from a sequence of taps, with the default struggle settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StruggleTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final StruggleDetectionProcessor detector = new StruggleDetectionProcessor(null);

    EventInfo tap(View view, long time) throws Exception {
        EventInfo event = new EventInfo();
        event.action = EventAction.Tap;
        event.view = view;
        event.timestamp = time;
        event.location = new Point(10, 10);
        detector.evaluate(event, Trigger.Touch);
        return event;
    }

    Button button(boolean withListener) {
        LinearLayout parent = new LinearLayout(activity);
        Button button = new Button(activity);
        if (withListener) {
            button.setOnClickListener(v -> { });
        }
        parent.addView(button);
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        return button;
    }

    @Test
    public void thirdQuickTapOnTheSameButtonIsARageClick() throws Exception {
        Button button = button(true);
        assertNull(tap(button, 1000).signal);
        assertNull(tap(button, 1500).signal);
        EventInfo third = tap(button, 2000);
        assertEquals(SignalType.RAGE_CLICK, third.signal.type);
        assertTrue(third.signal.sequenceStarted);
    }

    @Test
    public void tapsSpreadOverMoreThanTheTimeframeAreNoRageClick() throws Exception {
        Button button = button(true);
        tap(button, 1000);
        tap(button, 2000);
        assertNull(tap(button, 4500).signal);
    }

    @Test
    public void tapOnAButtonNothingListensToIsADeadClick() throws Exception {
        assertEquals(SignalType.DEAD_CLICK, tap(button(false), 1000).signal.type);
    }
}
