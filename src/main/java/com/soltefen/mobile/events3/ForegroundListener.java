package com.soltefen.mobile.events3;

import com.soltefen.mobile.viewstack.ViewStackTracker;

/**
 * Told when the app comes back from the background.
 */
public interface ForegroundListener {

    void onForeground(ViewStackTracker tracker);
}
