package com.soltefen.mobile.events3;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * Invoked by the system when ComponentCallbacks events occur.
 * These callback methods may be invoked on the main thread of the process.
 * <p>
 * component life cycle callback.
 */
public abstract class ComponentCallbacksAdapter implements ComponentCallbacks2 {
    /**
     * Called by the system when the device configuration changes while the component is running. Note that, unlike activities, other components are never restarted when a configuration changes: they must always deal with the results of the change, by
     * overriding this method.
     *
     * @param configuration - The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Default implementations only log through ConfigurationMonitor's logger; subclasses
        // override the callbacks they need and may call super to keep the log.
        ConfigurationMonitor.logger.log('d', "onConfigurationChanged new configuration %s", configuration);
    }

    @Override
    public void onLowMemory() {
        ConfigurationMonitor.logger.log('d', "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        // The level is the ComponentCallbacks2 trim level, logged unchanged.
        ConfigurationMonitor.logger.log('d', "On onTrimMemory level %d", level);
    }
}
