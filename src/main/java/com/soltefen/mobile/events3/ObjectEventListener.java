package com.soltefen.mobile.events3;

/**
 * Activation and deactivation callbacks for an arbitrary target object.
 */
public interface ObjectEventListener {
    void onObjectActivated(Object target);

    void onObjectDeactivated(Object target);
}
