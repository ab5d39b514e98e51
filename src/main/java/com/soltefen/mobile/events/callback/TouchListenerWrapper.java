package com.soltefen.mobile.events.callback;

import android.view.MotionEvent;
import android.view.View;

/**
 * A popup's touch listener: the tracker sees every touch first, then the listener it replaced
 * handles it as before.
 */
public class TouchListenerWrapper implements View.OnTouchListener {

    public final View.OnTouchListener tracker;
    public final View.OnTouchListener delegate;

    public TouchListenerWrapper(View.OnTouchListener tracker, View.OnTouchListener delegate) {
        this.tracker = tracker;
        this.delegate = delegate;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        tracker.onTouch(v, event);
        return delegate != null && delegate.onTouch(v, event);
    }
}
