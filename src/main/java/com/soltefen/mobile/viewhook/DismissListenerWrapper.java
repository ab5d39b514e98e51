/*
 * Dismiss listener installed in place of a popup's own listener. On dismiss it first reports the
 * popup to the lifecycle target through onObjectResumed, then forwards to the wrapped listener if
 * there was one.
 */
package com.soltefen.mobile.viewhook;

import android.widget.PopupWindow;

import com.soltefen.mobile.events3.ObjectLifecycleListener;

import java.lang.ref.WeakReference;

public class DismissListenerWrapper implements PopupWindow.OnDismissListener {

    public final PopupWindow.OnDismissListener delegate;
    /**
     * Held weakly, so once the popup has been collected get() returns null and the target receives
     * null.
     */
    public final WeakReference<PopupWindow> windowRef;
    public final ObjectLifecycleListener callbackTarget;

    @Override
    public void onDismiss() {
        callbackTarget.onObjectResumed(windowRef.get());
        if (delegate != null) {
            delegate.onDismiss();
        }
    }

    public DismissListenerWrapper(PopupWindow popupWindow,PopupWindow.OnDismissListener delegate, ObjectLifecycleListener target) {
        this.delegate = delegate;
        callbackTarget = target;
        windowRef = new WeakReference<>(popupWindow);
    }
}
