package com.soltefen.mobile.events.callback;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events.touch.PointerArray;
import com.soltefen.mobile.events.touch.detection.TouchListener;
import com.soltefen.mobile.viewhook.ContentViewProvider;

/**
 * Makes the touch trackers that the window and popup wrappers feed with their motion events. A
 * tracker recognizes taps, long presses and swipes and reports them, with the pointers' screen
 * positions, to the touch listener.
 */
public class CallbackFactory {

    public final TouchListener listener;

    public CallbackFactory(TouchListener listener) {
        this.listener = listener;
    }

    /**
     * @param target the hooked window or popup; it is the source of the reported gestures and
     *               gives their root view.
     */
    public View.OnTouchListener create(Context context, final ContentViewProvider target) {
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.onTouch(target, pointersOf(e), EventAction.Tap, target.getRootView());
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onTouch(target, pointersOf(e), EventAction.LongPress, target.getRootView());
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start != null) {
                    listener.onTouchTransition(target, pointersOf(end), pointersOf(start), EventAction.Swipe, target.getRootView());
                }
                return false;
            }
        });
        listener.onDetectorConnected(detector);
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        };
    }

    /**
     * The screen positions of the event's pointers, the first one being where the gesture is.
     */
    public static PointerArray pointersOf(MotionEvent e) {
        int count = e.getPointerCount();
        Point[] points = new Point[count];
        for (int i = 0; i < count; i++) {
            points[i] = new Point((int) e.getRawX(i), (int) e.getRawY(i));
        }
        return new PointerArray(points, count, null);
    }
}
