package com.soltefen.mobile.events3;

/**
 * ConfigurationMonitor calls onObjectAttached with its ViewStackTracker when the app enters the
 * background.
 */
public interface ObjectStateListener {
    void onObjectAttached(Object o);

    void onObjectDetached(Object o);
}
