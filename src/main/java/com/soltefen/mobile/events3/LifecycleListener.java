package com.soltefen.mobile.events3;

import com.soltefen.mobile.viewstack.ViewLocator;

/**
 * Callbacks for a ViewLocator config update and for start and stop.
 */
public interface LifecycleListener {
    void onConfigUpdate(ViewLocator viewLocator);

    void onStart();

    void onStop();
}
