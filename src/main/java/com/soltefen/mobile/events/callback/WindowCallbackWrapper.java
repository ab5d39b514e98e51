package com.soltefen.mobile.events.callback;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.soltefen.mobile.events3.ObjectEventListener;
import com.soltefen.mobile.events3.ObjectLifecycleListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sits in front of a window's callback: touches go to the detector, the back and menu keys to the
 * event listeners (deactivated and activated), and the window's attach or lost focus, its detach and
 * its regained focus to the lifecycle listeners (initialized, resumed, released). Everything then
 * goes on to the wrapped callback.
 */
public class WindowCallbackWrapper implements Window.Callback {

    public final Window.Callback delegate;
    public final CallbackFactory.TouchDetector detector;
    public final String debugName;
    public final int windowHash;
    public final List<ObjectLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    public final List<ObjectEventListener> eventListeners = new CopyOnWriteArrayList<>();

    public WindowCallbackWrapper(Window.Callback delegate, CallbackFactory.TouchDetector detector, String debugName, int windowHash) {
        this.delegate = delegate;
        this.detector = detector;
        this.debugName = debugName;
        this.windowHash = windowHash;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        detector.onMotionEvent(event);
        return delegate != null && delegate.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            for (ObjectEventListener listener : eventListeners) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    listener.onObjectDeactivated(this);
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                    listener.onObjectActivated(this);
                }
            }
        }
        return delegate != null && delegate.dispatchKeyEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
        for (ObjectLifecycleListener listener : lifecycleListeners) {
            listener.onObjectInitialized(this);
        }
        if (delegate != null) delegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        for (ObjectLifecycleListener listener : lifecycleListeners) {
            listener.onObjectResumed(this);
        }
        if (delegate != null) delegate.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // a window loses its focus to a new window opened over it (initialized: the roots are
        // scanned again) and regains it when that one is gone (released)
        for (ObjectLifecycleListener listener : lifecycleListeners) {
            if (hasFocus) {
                listener.onObjectReleased(this);
            } else {
                listener.onObjectInitialized(this);
            }
        }
        if (delegate != null) delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate != null && delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate != null && delegate.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return delegate != null && delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate != null && delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return delegate != null ? delegate.onCreatePanelView(featureId) : null;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate != null && delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate != null && delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate != null && delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return delegate != null && delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (delegate != null) delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        if (delegate != null) delegate.onContentChanged();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (delegate != null) delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return delegate != null && delegate.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate != null && delegate.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return delegate != null ? delegate.onWindowStartingActionMode(callback) : null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate != null ? delegate.onWindowStartingActionMode(callback, type) : null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (delegate != null) delegate.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (delegate != null) delegate.onActionModeFinished(mode);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        if (delegate != null) delegate.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        if (delegate != null) delegate.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public String toString() {
        return "WindowCallbackWrapper{" + debugName + "}";
    }
}
