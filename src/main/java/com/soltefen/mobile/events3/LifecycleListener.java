package com.soltefen.mobile.events3;

import com.soltefen.mobile.viewstack.ServiceLocator;

/**
 * Callbacks for a ServiceLocator config update and for start and stop.
 */
public interface LifecycleListener {
    void onConfigUpdate(ServiceLocator serviceLocator);

    void onStart();

    void onStop();
}
