package com.soltefen.mobile.viewhook;

import android.view.View;

/**
 * Recognizes one kind of window root view and finds the window object that owns it.
 */
public interface RootViewMatcher {

    boolean matches(View view);

    /**
     * @return the owning window object, or null when it cannot be found.
     */
    Object findWindow(View decorView);
}
