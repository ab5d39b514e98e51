package com.soltefen.mobile.events3;

/**
 * Callbacks for initialization, resume and release of a value.
 */
public interface ObjectLifecycleListener {
    void onObjectInitialized(Object value);

    void onObjectResumed(Object value);

    void onObjectReleased(Object value);
}
