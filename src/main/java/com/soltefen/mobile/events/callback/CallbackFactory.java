package com.soltefen.mobile.events.callback;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events.touch.PointerArray;
import com.soltefen.mobile.events.touch.detection.TouchListener;
import com.soltefen.mobile.viewhook.ContentViewProvider;

/**
 * Makes the touch detector that a hooked window or popup feeds its motion events to. Each detector
 * tells the touch listener of the gestures it sees.
 */
public class CallbackFactory {

    public final TouchListener touchListener;

    public CallbackFactory(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public TouchDetector create(Context context, ContentViewProvider target) {
        TouchDetector detector = new TouchDetector(ViewConfiguration.get(context), target, touchListener);
        touchListener.onDetectorConnected(detector);
        return detector;
    }

    /**
     * Turns one window's motion events into gestures: a tap or long press where the finger stayed
     * within the touch slop, a swipe or scroll (by the fling velocity) where it moved, and a zoom
     * where two fingers spread or pinched.
     */
    public static class TouchDetector {
        public final ViewConfiguration configuration;
        public final ContentViewProvider target;
        public final TouchListener listener;
        public Point[] start;
        public long startTime;
        public float startSpan = -1;
        public float endSpan = -1;

        public TouchDetector(ViewConfiguration configuration, ContentViewProvider target, TouchListener listener) {
            this.configuration = configuration;
            this.target = target;
            this.listener = listener;
        }

        public void onMotionEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    start = points(event);
                    startTime = event.getEventTime();
                    startSpan = endSpan = -1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerCount() == 2) {
                        startSpan = span(event);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerCount() == 2 && startSpan >= 0) {
                        endSpan = span(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (start != null) {
                        onGesture(points(event), event.getEventTime() - startTime);
                    }
                    start = null;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    start = null;
                    break;
            }
        }

        public final void onGesture(Point[] end, long duration) {
            View root = target.getRootView();
            double distance = Math.hypot(end[0].x - start[0].x, end[0].y - start[0].y);
            if (endSpan >= 0) {
                EventAction zoom = endSpan > startSpan ? EventAction.ZoomIn : EventAction.ZoomOut;
                listener.onTouchTransition(this, pointers(end, zoom), pointers(start, zoom), zoom, root);
            } else if (distance <= configuration.getScaledTouchSlop()) {
                EventAction press = duration >= ViewConfiguration.getLongPressTimeout() ? EventAction.LongPress : EventAction.Tap;
                listener.onTouch(this, pointers(start, press), press, root);
            } else {
                double velocity = distance * 1000 / Math.max(duration, 1);
                EventAction move = velocity >= configuration.getScaledMinimumFlingVelocity() ? EventAction.Swipe : EventAction.Scroll;
                listener.onTouchTransition(this, pointers(end, move), pointers(start, move), move, root);
            }
        }

        public static PointerArray pointers(Point[] points, EventAction action) {
            return new PointerArray(points, points.length, action.label);
        }

        /**
         * The screen positions of the event's pointers.
         */
        public static Point[] points(MotionEvent event) {
            float offsetX = event.getRawX() - event.getX();
            float offsetY = event.getRawY() - event.getY();
            Point[] points = new Point[event.getPointerCount()];
            for (int i = 0; i < points.length; i++) {
                points[i] = new Point(Math.round(event.getX(i) + offsetX), Math.round(event.getY(i) + offsetY));
            }
            return points;
        }

        public static float span(MotionEvent event) {
            return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }
    }
}
