package com.soltefen.mobile.events.callback;

import android.view.MotionEvent;
import android.view.View;

/**
 * A popup's touch listener that shows every touch to the detector before the listener it wraps.
 */
public class TouchListenerWrapper implements View.OnTouchListener {

    public final CallbackFactory.TouchDetector detector;
    public final View.OnTouchListener delegate;

    public TouchListenerWrapper(CallbackFactory.TouchDetector detector, View.OnTouchListener delegate) {
        this.detector = detector;
        this.delegate = delegate;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        detector.onMotionEvent(event);
        return delegate != null && delegate.onTouch(view, event);
    }
}
