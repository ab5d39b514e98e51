package com.soltefen.mobile.events3;

/**
 * Combines the listener interfaces of the monitoring lifecycle.
 */
public interface MonitorListener extends ActivityEventListener,
        ActivityActionListener,
        FragmentEventListener,
        ObjectLifecycleListener,
        LifecycleListener {
}
