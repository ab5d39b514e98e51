package com.soltefen.mobile.concurrent;

import android.os.Looper;

/**
 * Compares loopers, so a background thread with its own Looper still counts as not main.
 */
public class MainThreadCheck implements UiThreadExecutor.ThreadCheck {
    /**
     * @return if current thread is the main thread, which is the ui in android.
     * In case we execute on the ui thread, we don't need to post to the ui thread
     * but simply execute code on the same thread. Any call that goes to {@link android.os.Handler#post(Runnable)}
     * is executed asynchronously.
     */
    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
