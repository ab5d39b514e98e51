package com.soltefen.mobile.events.callback;

import android.view.ActionMode;
import android.view.KeyEvent;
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
 * Stands between a window and the callback it had. Touches go to the touch tracker, the back and
 * menu keys and the window's focus and detachment to the listeners; then everything goes on to the
 * wrapped callback, which behaves as before.
 */
public class WindowCallbackWrapper implements Window.Callback {

    public final Window.Callback wrappedCallback;
    public final View.OnTouchListener touchTracker;
    public final String debugName;
    public final int windowHash;
    /** Told when the window loses focus (onObjectInitialized), regains it (onObjectReleased) or is detached (onObjectResumed). */
    public final List<ObjectLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    /** Told of the back key (onObjectDeactivated) and the menu key (onObjectActivated). */
    public final List<ObjectEventListener> eventListeners = new CopyOnWriteArrayList<>();

    public WindowCallbackWrapper(Window.Callback wrappedCallback, View.OnTouchListener touchTracker, String debugName, int windowHash) {
        this.wrappedCallback = wrappedCallback;
        this.touchTracker = touchTracker;
        this.debugName = debugName;
        this.windowHash = windowHash;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchTracker.onTouch(null, event);
        return wrappedCallback != null && wrappedCallback.dispatchTouchEvent(event);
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
        return wrappedCallback != null && wrappedCallback.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        for (ObjectLifecycleListener listener : lifecycleListeners) {
            if (hasFocus) {
                listener.onObjectReleased(this);
            } else {
                listener.onObjectInitialized(this);
            }
        }
        if (wrappedCallback != null) {
            wrappedCallback.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        for (ObjectLifecycleListener listener : lifecycleListeners) {
            listener.onObjectResumed(this);
        }
        if (wrappedCallback != null) {
            wrappedCallback.onDetachedFromWindow();
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return wrappedCallback != null && wrappedCallback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return wrappedCallback != null && wrappedCallback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return wrappedCallback != null && wrappedCallback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return wrappedCallback != null && wrappedCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return wrappedCallback != null ? wrappedCallback.onCreatePanelView(featureId) : null;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return wrappedCallback != null && wrappedCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return wrappedCallback != null && wrappedCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return wrappedCallback != null && wrappedCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return wrappedCallback != null && wrappedCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (wrappedCallback != null) {
            wrappedCallback.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onContentChanged() {
        if (wrappedCallback != null) {
            wrappedCallback.onContentChanged();
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (wrappedCallback != null) {
            wrappedCallback.onAttachedToWindow();
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (wrappedCallback != null) {
            wrappedCallback.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return wrappedCallback != null && wrappedCallback.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return wrappedCallback != null && wrappedCallback.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return wrappedCallback != null ? wrappedCallback.onWindowStartingActionMode(callback) : null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return wrappedCallback != null ? wrappedCallback.onWindowStartingActionMode(callback, type) : null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (wrappedCallback != null) {
            wrappedCallback.onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (wrappedCallback != null) {
            wrappedCallback.onActionModeFinished(mode);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        if (wrappedCallback != null) {
            wrappedCallback.onPointerCaptureChanged(hasCapture);
        }
    }
}
