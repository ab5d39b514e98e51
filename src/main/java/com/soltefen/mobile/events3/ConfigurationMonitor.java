/*
 * Watches component callbacks for orientation changes and memory trims. A configuration change to
 * a new, defined orientation stores it and notifies each registered OrientationChangedListener. A
 * trim at one of four levels marks the shared ViewStackTracker as in background and notifies its
 * background listeners. Errors raised inside the try blocks are caught and logged rather than
 * passed to the caller.
 */
package com.soltefen.mobile.events3;

import android.content.res.Configuration;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.viewstack.ViewStackTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationMonitor extends ComponentCallbacksAdapter {

    public static final Logger logger = LoggerFactory.getLogger(ConfigurationMonitor.class);
    /**
     * Copy-on-write, so listeners can be added while a change is being dispatched; adding the same
     * listener twice makes it notified twice.
     */
    public List<OrientationChangedListener> orientationListeners = new CopyOnWriteArrayList<>();

    /**
     * Starts undefined, so the first defined orientation always counts as a change and is
     * reported.
     */
    public int orientation = Configuration.ORIENTATION_UNDEFINED;

    public ViewStackTracker backgroundMonitor;

    public ConfigurationMonitor(ViewStackTracker backgroundMonitor) {
        this.backgroundMonitor = backgroundMonitor;
    }

    public void addOrientationListener(OrientationChangedListener listener) {
        if (null != listener) {
            logger.log('i', "New Orientation changed listener %s added", listener);
            orientationListeners.add(listener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            boolean orientationChanged = false;
            // Example: stored ORIENTATION_UNDEFINED and new ORIENTATION_LANDSCAPE notify
            // listeners, while a later landscape notifies no one; an undefined new value keeps the
            // stored one.
            if (newConfig.orientation != orientation && newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
                logger.log('d', "Orientation changed from %d to %d", orientation, newConfig.orientation);
                orientationChanged = true;
                orientation = newConfig.orientation;
            }
            if (orientationChanged) {
                for (OrientationChangedListener listener : orientationListeners) {
                    // Each listener has its own try, so one failing listener does not stop the
                    // rest.
                    try {
                        listener.onOrientationChanged(this, orientation);
                    } catch (Exception e) {
                        logger.logException('e', "Exception when calling OrientationChangedListener %s", e, listener);
                    }
                }
            }
        } catch (Exception e) {
            logger.logException('e', "Exception when processing onConfigurationChanged event", e);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (TRIM_MEMORY_BACKGROUND == level
                || TRIM_MEMORY_UI_HIDDEN == level
                || TRIM_MEMORY_MODERATE == level
                || TRIM_MEMORY_COMPLETE == level) {
            try {
                // These trim levels are treated as the application moving to the background
                logger.log('i', "Application enter background");
                // The flag means repeated trims notify only while it is false; a null
                // backgroundMonitor throws here and is logged by the catch below.
                if (!backgroundMonitor.inBackground) {
                    backgroundMonitor.inBackground = true;
                    for (ObjectStateListener l : backgroundMonitor.backgroundListeners) {
                        l.onObjectAttached(backgroundMonitor);
                    }
                }
            } catch (Exception e) {
                logger.logException('e', "Exception when processing onTrimMemory event", e);
            }
        }
    }
}
