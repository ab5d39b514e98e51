package com.soltefen.mobile.viewhook;

import android.view.View;

/**
 * Gives the root view of a hooked window, popup or dialog.
 */
public interface ContentViewProvider {

    View getRootView();
}
