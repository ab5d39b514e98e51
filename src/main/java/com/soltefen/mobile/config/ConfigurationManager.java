/*
 * Parses a JSON configuration string into a static map, derives sampled flags and masking rules in
 * that map, then notifies registered listeners. loadConfiguration first calls parseConfiguration,
 * which replaces the static configMap and configVersion and wraps the map in currentConfig. The
 * later steps edit configMap in place. currentConfig is then passed to each listener whose config
 * types include its version. Because configMap and configVersion are static, every instance shares
 * them. The constructor seeds them from the empty configuration at version 1.
 */
package com.soltefen.mobile.config;

import android.text.TextUtils;

import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events3.MaskingManager;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.JsonUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ConfigurationManager {
    public static final Logger logger = LoggerFactory.getLogger(ConfigurationManager.class);

    /**
     * LinkedHashSet keeps the order in which listeners were registered and ignores duplicates, so
     * notification follows addListener order.
     */
    public final Set<ConfigListener> listeners = new LinkedHashSet<>();

    public static final Random random = new Random();

    public static Map<String, Object> configMap;

    public static int configVersion;

    public ConfigNode currentConfig;

    public void loadConfiguration(String configuration, int version) throws JSONException {
        parseConfiguration(configuration, version);
        JsonUtils.parseNestedJson(configMap);
        boolean monitorSession;
        // The ratio is a percentage from 0 to 100, and the session is monitored when the ratio is
        // at least a draw from 1 to 100. A ratio of 30 monitors on draws 1–30, 0 never monitors,
        // and 100 always does. An out-of-range ratio is logged and gives false. Without the key,
        // monitoring defaults to true and no monitorSession entry is written.
        if (configMap.containsKey("monitorSessionRatio")) {
            Integer ratio = (Integer) configMap.get("monitorSessionRatio");
            boolean validRatio;
            if (ratio >= 0 && ratio <= 100) {
                validRatio = true;
            } else {
                logger.log('w', "Invalid ratio value for session %d", ratio);
                validRatio = false;
            }
            monitorSession = validRatio && ratio >= randomPercent();
            configMap.put("monitorSession", monitorSession);
        } else {
            monitorSession = true;
        }
        // Only false is written here. The ratio branch has already stored its own result, and the
        // default true is left unstored.
        if (!monitorSession) {
            configMap.put("monitorSession", Boolean.FALSE);
        }
        if (configMap.containsKey("takeSnapshotRatio")) {
            // Uses the same rule as monitorSessionRatio with a separate random draw, but there is
            // no range check.
            configMap.put("takeSnapshot", ((Integer) configMap.get("takeSnapshotRatio")) >= randomPercent());
        }

        Set<EventAction> parsedActions = new HashSet<>();
        // Action names are replaced by a Set<EventAction>. Unknown names are dropped and repeated
        // names collapse into one entry.
        if (configMap.containsKey("excludedActions")) {
            List<String> actions = (List<String>) configMap.get("excludedActions");
            for (String action : actions) {
                EventAction value = androidx.appcompat.app.m.SdkHelpers.enumOrNull(EventAction.class, action);
                if (value != null) {
                    parsedActions.add(value);
                }
            }
            configMap.put("excludedActions", parsedActions);
        }

        // Each whitelisted screen is added under its simple class name with mode "input", followed
        // by one "defaultScreen" entry with mode 5.
        if (configMap.containsKey("whiteListScreens")) {
            Collection<String> whiteListScreens = (Collection<String>) configMap.get("whiteListScreens");
            if (whiteListScreens != null && !whiteListScreens.isEmpty()) {
                Collection<Map<String, Object>> screens = getSensitiveViews(configMap);
                if (!whiteListScreens.isEmpty()) {
                    for (String whiteListScreen : whiteListScreens) {
                        Map<String, Object> newScreen = new HashMap<>();
                        newScreen.put("name", MaskingManager.getSimpleClassName(whiteListScreen));
                        newScreen.put("mode", "input");
                        screens.add(newScreen);
                    }
                    Map<String, Object> newScreen = new HashMap<>();
                    newScreen.put("name", "defaultScreen");
                    newScreen.put("mode", 5);
                    screens.add(newScreen);

                }

            }
        }

        // Each entry in sensitiveData.android.views that has both an id and a parent is merged
        // into the screens collection. The entry is matched to a screen name case-insensitively,
        // or a new screen entry is created. The id is then appended to that screen's mask_views as
        // an {"id": id} map.
        Map<String, Object> sensitiveData = (Map<String, Object>) configMap.get("sensitiveData");
        Collection<Map<String, Object>> sensitiveViews = null;
        if (sensitiveData != null) {
            final Map<String, Object> androidData = (Map<String, Object>) sensitiveData.get("android");
            if (androidData != null) {
                sensitiveViews = (Collection<Map<String, Object>>) androidData.get("views");
            }
        }
        if (sensitiveViews != null && !sensitiveViews.isEmpty()) {
            Collection<Map<String, Object>> sensitiveScreens = getSensitiveViews(configMap);
            for (Map<String, Object> s : sensitiveViews) {
                String id = (String) s.get("id");
                String screen = (String) s.get("parent");
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(screen)) {
                    continue;
                }
                String screenName = MaskingManager.getSimpleClassName(screen);
                Map<String, Object> toUpdate = null;
                for (Map<String, Object> entry : sensitiveScreens) {
                    if (screenName.equalsIgnoreCase(String.valueOf(entry.get("name")))) {
                        toUpdate = entry;
                        break;
                    }
                }
                if (toUpdate == null) {
                    toUpdate = new HashMap<>();
                    sensitiveScreens.add(toUpdate);
                    toUpdate.put("name", screenName);
                }
                if (!toUpdate.containsKey("mask_views")) {
                    toUpdate.put("mask_views", new ArrayList<>());
                }
                ArrayList<Object> views = (ArrayList<Object>) toUpdate.get("mask_views");
                views.add(Collections.singletonMap("id", id));
            }
        }
        logger.log('d', "rawConfiguration=%s", configMap.keySet());
        // Listeners get the currentConfig node built by parseConfiguration.
        notifyListeners(currentConfig);
    }

    /**
     * Creates the sensitiveData, android and screens levels when they are missing, so callers can
     * always add to the returned collection. A new screens collection is a HashSet.
     */
    public final Collection<Map<String, Object>> getSensitiveViews(Map<String, Object> currentConfig) {
        if (!currentConfig.containsKey("sensitiveData")) {
            currentConfig.put("sensitiveData", new HashMap<>());
        }
        Map<String, Object> sensitiveData = (Map<String, Object>) currentConfig.get("sensitiveData");
        if (!sensitiveData.containsKey("android")) {
            sensitiveData.put("android", new HashMap<>());
        }

        Map<String, Object> androidData = (Map<String, Object>) sensitiveData.get("android");
        if (!androidData.containsKey("screens")) {
            androidData.put("screens", new HashSet<>());
        }

        return (Collection<Map<String, Object>>) androidData.get("screens");
    }

    /**
     * Returns a value from 1 to 100 inclusive.
     */
    public static int randomPercent() {
        return random.nextInt(100) + 1;
    }

    /**
     * Only listeners whose config types include the config version are called. A ClassCastException
     * aborts the rest of the notification. Any other exception is logged, and the next listener
     * still runs.
     */
    public synchronized void notifyListeners(ConfigNode config) {
        int version = config.version();
        for (ConfigListener listener : listeners) {
            if (listener.getConfigTypes().contains(version)) {
                try {
                    listener.load(config);
                } catch (ClassCastException ex) {
                    throw new WrappedCauseRuntimeException(String.format("Configuration loading error on %s with exception %s", listener, ex));
                } catch (Exception e) {
                    logger.logException('e', "exception when calling onConfig for listener %s", e, listener);
                }
            }
        }
    }

    /**
     * A null listener is ignored.
     */
    public void addListener(ConfigListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * If the empty configuration fails to parse, currentConfig falls back to
     * EmptyConfiguration.INSTANCE itself and configMap is left unchanged.
     */
    public ConfigurationManager() {
        try {
            parseConfiguration(EmptyConfiguration.INSTANCE.toString(), 1);
        } catch (JSONException e) {
            logger.log('e', "Failed to init with empty configuration");
            currentConfig = EmptyConfiguration.INSTANCE;
        }
    }

    /**
     * The argument is parsed as JSON text. A null argument is logged and then raises a
     * NullPointerException, leaving the static state unchanged.
     */
    public void parseConfiguration(String relativeFilePath, final int version) throws JSONException {
        if (relativeFilePath == null) {
            logger.log('e', "Configuration string can't be null!");
            throw new NullPointerException("Configuration can't be null!");
        } else {
            configMap = JsonUtils.parseJsonMap(relativeFilePath);
            configVersion = version;
            currentConfig = new MapConfiguration(configMap, version);
        }
    }

    /**
     * Collections.unmodifiableMap gives a read-only view. It shows later edits to the same map but
     * not a map that a later parseConfiguration puts in its place.
     */
    public Map<String, Object> getConfiguration() {
        return Collections.unmodifiableMap(configMap);
    }
}
