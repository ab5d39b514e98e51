package com.soltefen.mobile.events.callback;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events.touch.PointerArray;
import com.soltefen.mobile.events.touch.Pointers;
import com.soltefen.mobile.events.touch.detection.TouchListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A hooked window's touches reach the touch listener as taps and swipes at screen positions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WindowCallbackWrapperTest {

    final List<String> seen = new ArrayList<>();

    final TouchListener listener = new TouchListener() {
        public void onDetectorConnected(Object detector) { }
        public void onTouch(Object source, Pointers pointers, EventAction action, View rootView) {
            seen.add(action + "@" + pointers.getPosition().x + "," + pointers.getPosition().y);
        }
        public void onTouchTransition(Object source, Pointers pointers, Pointers old, EventAction action, View rootView) {
            seen.add(action + "@" + ((PointerArray) old).touchX + ">" + ((PointerArray) pointers).touchX);
        }
    };

    void gesture(WindowCallbackWrapper window, float x1, float x2, long upTime) {
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, 50, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, upTime, MotionEvent.ACTION_UP, x2, 50, 0));
    }

    @Test
    public void tapAndSwipeReachTheListener() {
        Context context = ApplicationProvider.getApplicationContext();
        View root = new View(context);
        WindowCallbackWrapper window = new WindowCallbackWrapper(null,
                new CallbackFactory(listener).create(context, () -> root), "test", 1);
        gesture(window, 10, 11, 50);
        gesture(window, 10, 400, 100);
        gesture(window, 10, 12, 2000);
        assertEquals("[Tap@10,50, Swipe@10.0>400.0, Long Press@10,50]", seen.toString());
    }
}
