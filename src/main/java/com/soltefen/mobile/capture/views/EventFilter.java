/*
 * Decides early whether an event is kept, and fills in values that later steps read. evaluate
 * first sets a missing orientation from device info, then discards events of a paused session
 * except crashes. It computes the content level as the highest masking level over the event's
 * screen names and the active view-stack entries, and reinstalls the crash handler when
 * configured. Finally it drops level-5 touches and tilts, excluded actions and a sampled share of
 * scroll touches. load sets the exclusions, the scroll sampling ratio and the crash-recovery flag
 * from config.
 */
package com.soltefen.mobile.capture.views;

import android.content.res.Configuration;
import android.util.Pair;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events3.CrashHandler;
import com.soltefen.mobile.events3.ViewMaskingProvider;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigurationManager;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.viewstack.ViewStackTracker;

import java.util.Collection;
import java.util.Collections;

public class EventFilter extends EventProcessor implements ConfigListener {

    public static final Logger logger = LoggerFactory.getLogger(EventFilter.class);

    /**
     * When true, every evaluated event checks that the crash handler is still the default
     * uncaught-exception handler.
     */
    public boolean recoverOnOverwrite;
    public Collection<EventAction> excludedActions = Collections.emptyList();
    /**
     * Compared with ConfigurationManager.randomPercent() to sample scroll touches.
     */
    public Integer swipeScreenshotRatio = 100;

    public final DeviceInfo deviceInfo;
    public final CrashHandler crashHandler;
    public final ViewMaskingProvider maskingProvider;
    public final ViewStackTracker viewStack;

    public EventFilter(ServiceLocator serviceLocator) {
        super(serviceLocator);
        deviceInfo = config.getService(13);
        crashHandler = config.getService(27);
        maskingProvider = config.getService(7);
        viewStack = config.getService(2);
    }

    @Override
    public ProcessResult evaluate(EventInfo eventInfo, Trigger trigger) {

        // update orientation from the device information
        if (eventInfo.orientation == -1) {
            String orientationStr = JsonUtils.safeGetString(deviceInfo.json, "orientation");
            int orientation;
            // Any value other than Undefined or Landscape, a missing one included, becomes
            // portrait.
            if ("Undefined".equals(orientationStr)) {
                orientation = Configuration.ORIENTATION_UNDEFINED;
            } else if ("Landscape".equals(orientationStr)) {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }
            eventInfo.orientation = orientation;
        }

        // Orientation is already filled in on events discarded here; crashes pass through a paused
        // session.
        if (eventInfo.sessionPaused && trigger != Trigger.Crash) {
            logger.log('d',"Session is paused, event discarded");
            return ProcessResult.Discard;
        }

        // The highest level wins across viewName, defaultViewName and the first element of each
        // active view-stack pair, so levels 0, 2 and 5 give 5; ContentCaptureHandler skips capture
        // at level 5.
        int contentLevel = Math.max(maskingProvider.parseHash(eventInfo.viewName),
                maskingProvider.parseHash(eventInfo.defaultViewName));
        for(Pair activeEvent : viewStack.activeEvents) {
            contentLevel = Math.max(contentLevel, maskingProvider.parseHash((String) activeEvent.first));
        }
        eventInfo.contentLevel = contentLevel;
        if (recoverOnOverwrite) {
            Thread.UncaughtExceptionHandler overwrite = Thread.getDefaultUncaughtExceptionHandler();
            // Reinstalls only when some other handler has replaced it and a crash handler was
            // obtained.
            if (!(overwrite instanceof CrashHandler) && (null != crashHandler)) {
                crashHandler.install();
            }
        }

        // discard touch and tilt events at content level 5
        if (contentLevel == 5 && (trigger == Trigger.Touch || trigger == Trigger.Tilt)) {

            return ProcessResult.Discard;
        }

        // discard excluded actions
        EventAction action = eventInfo.action;
        // Events without an action are kept here, before the exclusion and sampling checks run.
        if (action == null) {
            return ProcessResult.Processed;
        }
        if (excludedActions.contains(action)) {
            return ProcessResult.Discard;
        }

        switch (trigger) {

            // use ratio to filter touch events
            case Touch:
                if (EventAction.isScroll(action)) {
                    // A scroll touch is dropped when the ratio is below the random value: with
                    // ratio 30, a draw of 45 discards it and a draw of 20 keeps it.
                    if (swipeScreenshotRatio < ConfigurationManager.randomPercent()) {
                        return ProcessResult.Discard;
                    }
                }
                break;

            default:
                break;
        }

        return ProcessResult.Processed;
    }

    @Override
    public void load(ConfigNode configNode) {
        // Missing keys reset to their defaults, so a reload without them clears earlier exclusions
        // and ratio.
        excludedActions = configNode.getCollection("excludedActions", Collections.emptySet());
        swipeScreenshotRatio = configNode.getOrDefault("screenshotOnSwipeRatio", 100);

        ConfigNode crashReporting = configNode.subConfig("crashRecording");
        recoverOnOverwrite = crashReporting.getOrDefault("recoverFromOverwrite", Boolean.FALSE);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

}
