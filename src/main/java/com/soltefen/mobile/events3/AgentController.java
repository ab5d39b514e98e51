/*
 * Configuration arrives in two stages: start() applies the stored or bundled configuration text
 * and then asks ConfigFetcher for a fresh one, passing this object as the ConfigCallback.
 * handleFetchResult settles which text wins after a fetch, loads it into the ConfigurationManager
 * and rewrites the stored copy. startMonitoring reads the manager's current node, hands it to
 * listeners that accept its type, and only for a monitored session whose device filter matches
 * records launch markers, installs the CrashHandler and starts the location and ANR features. One
 * listener collection serves both configuration delivery and error reporting.
 */
package com.soltefen.mobile.events3;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.errors.TaskScheduleException;
import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events2.EventImpl;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.monitor.anr.AnrDetector;
import com.soltefen.mobile.transport.ConfigFetcher;
import com.soltefen.mobile.transport.TransmitterFactory;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigurationManager;
import com.soltefen.mobile.config.FeatureSet;
import com.soltefen.mobile.config.FilterParser;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.config.Query;
import com.soltefen.mobile.transport.ServiceContract;
import com.soltefen.mobile.viewstack.PermissionChecker;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.concurrent.TaskScheduler;
import com.soltefen.mobile.util.AssetReader;
import com.soltefen.mobile.util.ConfigStore;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.Loggable;
import com.soltefen.mobile.util.SafeJsonObject;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * The agent controller is the entry point of the agent.
 * It loads the configuration and starts the monitoring features it enables.
 * Any startup failure will be reported to the error listeners that are waiting for this agent.
 */
public class AgentController implements TerminationAware, ConfigFetcher.ConfigCallback {

    /**
     * Key set handed to the device filter query in startMonitoring together with deviceIdentity.
     */
    public static final Set<String> MONITORED_KEYS = new HashSet<>(Collections.singletonList("performanceGrade"));
    public static final Logger LOG = LoggerFactory.getLogger(AgentController.class);

    public final ConfigurationManager configManager;
    public final EventListener sessionStore;

    /**
     * Each listener is also a ConfigListener (startMonitoring assigns one to the other), so this
     * collection gets both configurations and errors; the CopyOnWriteArrayList lets loops iterate
     * a snapshot while listeners are added.
     */
    public final Collection<ExceptionListener> listeners;

    public final AssetReader assetLoader;
    /**
     * Holds the persisted configuration under soltefen_configuration and the launch markers that
     * startMonitoring writes.
     */
    public final ConfigStore preferences;
    public final ConfigFetcher configFetcher;
    public final Context context;
    public final String assetFolder;
    public final DeviceInfo deviceIdentity;
    /**
     * Lets handleFetchResult fall back to the stored configuration when a fetch fails with a
     * network-unreachable message.
     */
    public final boolean offlineAllowed;
    public final TaskScheduler taskScheduler;
    public final FeatureSet featureFlags;
    public final CrashHandler startupTasks;
    public PermissionChecker permissionChecker;
    public final ServiceLocator serviceProvider;

    public AgentController(ConfigurationManager configManager, ConfigFetcher configFetcher, TaskScheduler taskScheduler,
                           EventListener sessionStore, Context context,
                           DeviceInfo deviceInfo,
                           FeatureSet featureSet,
                           CrashHandler startupTasks,
                           PermissionChecker permissionChecker,
                           ServiceLocator serviceProvider,
                           String assetFolder,
                           boolean offlineAllowed) {
        ConfigStore configStore = new ConfigStore(context);
        AssetReader assetReader = new AssetReader(context);
        listeners = new CopyOnWriteArrayList<>();
        this.configManager = configManager;
        this.configFetcher = configFetcher;
        this.taskScheduler = taskScheduler;
        this.context = context;
        this.sessionStore = sessionStore;
        this.preferences = configStore;
        this.assetLoader = assetReader;
        this.deviceIdentity = deviceInfo;
        this.featureFlags = featureSet;
        this.startupTasks = startupTasks;
        this.permissionChecker = permissionChecker;
        this.serviceProvider = serviceProvider;
        this.assetFolder = assetFolder;
        this.offlineAllowed = offlineAllowed;
    }

    /**
     * Loads the configuration and resets the event counters.
     */
    @Override
    public void start() {
        try {
            loadConfiguration();
            // The counters are reset only after loadConfiguration returns normally; any exception
            // skips the reset and is passed to the error listeners instead.
            EventImpl.eventCounter = 1;
            EventImpl.snapshotCounter = 1;
        } catch (Exception e) {
            LOG.log('e', "Agent startup failed with exception %s", e.getMessage());
            // An exception thrown by a listener's onError is not caught here and leaves start().
            notifyListenersOfError(e);
        }
    }

    /**
     * Uses the configuration stored on the device, or else the one from the asset folder,
     * and then fetches a newer configuration.
     */
    public final void loadConfiguration() {
        // Stored text wins; the asset is read only when nothing non-empty is stored, and a
        // non-empty asset is persisted so later starts take the first branch.
        String configuration = preferences.preferences.getString("soltefen_configuration", null);
        if (!TextUtils.isEmpty(configuration)) {
            LOG.log('d', "Using configuration which was already stored to disk");
        } else if (!TextUtils.isEmpty(assetFolder)) {
            String assetConfiguration = assetLoader.readAsset(assetFolder);
            if(!TextUtils.isEmpty(assetConfiguration)) {
                LOG.log('d', "Using configuration from asset folder");
                preferences.preferences.edit().putString("soltefen_configuration", assetConfiguration).apply();
                configuration = assetConfiguration;
            } else{
                LOG.log('s',"can't load config from assets folders %s", assetFolder);
            }
        }
        if(!TextUtils.isEmpty(configuration)) {
            try {
                // A JSONException is only logged, so the fetch below still runs even when the
                // local text can't be parsed.
                configManager.loadConfiguration(configuration, 1);
            } catch (org.json.JSONException e) {
                LOG.log('w', "Failed building configuration from %s, using default configuration", configuration);
            }
        }
        try {
            // The fetch runs even when a local configuration was loaded; a
            // RejectedExecutionException is read as a fetch already in progress and only logged.
            configFetcher.fetch(this, TransmitterFactory.create(
                    (ServiceContract.AgentMetadata) serviceProvider.getService(26), serviceProvider));
        } catch (RejectedExecutionException exception) {
            LOG.log('w', "Fetching configuration is already underway.");
        }
    }

    /**
     * Returns true only when a configuration text was loaded and persisted; every false return
     * first reports an exception to the listeners.
     */
    public final boolean handleFetchResult(boolean configExists, String configuration) throws org.json.JSONException {
        // Read before any change so the stored text stays available as the fallback below.
        String savedConfig = preferences.preferences.getString("soltefen_configuration", null);
        boolean offlineExecution = false;
        // Only this exact failure text, compared ignoring case, counts as offline; any other
        // failure text is never treated as recoverable.
        if (!configExists && "Network is unreachable".equalsIgnoreCase(configuration)) {
            offlineExecution = true;
        }
        // Clearing configuration makes the branch below use savedConfig. Example: fetch fails with
        // that message, offlineAllowed is true and a stored text exists, so the stored text is
        // reloaded and true is returned; with nothing stored, flow reaches the
        // IllegalArgumentException at the end.
        if (!configExists && offlineAllowed && offlineExecution) {
            LOG.log('i', "Fetch config failed but offline execution is permitted and the error is recoverable");
            configuration  = null;
            configExists = true;
        }
        if (!configExists) {
            LOG.log('e', "Application configuration does not exist on server and there is no local configuration on the device storage. aborting...");
            // The failure text from the fetch becomes the ConnectException message.
            Exception error = new ConnectException(configuration);
            notifyListenersOfError(error);
            return false;
        } else {
            // A non-empty fetched text takes priority over the stored one.
            String updatedConfig = !TextUtils.isEmpty(configuration) ? configuration : savedConfig;
            if(!TextUtils.isEmpty(updatedConfig)) {
                configManager.loadConfiguration(updatedConfig, 0);
                Map<String, Object> map = configManager.getConfiguration();
                // Absent means false; when present the value has to be a Boolean for the cast to
                // succeed.
                boolean isPublicKeyPersisted = map.containsKey("resolvePublicKeyPersistency") ? (Boolean) map.get("resolvePublicKeyPersistency") : false;
                ArrayList<String> keys = new ArrayList<>();
                keys.add("key");
                keys.add("challengeKey");
                keys.add("encryptedKey");
                // encryptionPublicKey joins the key list only when resolvePublicKeyPersistency is
                // false.
                if (!isPublicKeyPersisted) {
                    keys.add("encryptionPublicKey");
                }
                HashMap<String,String> configRemap = new HashMap<>();
                configRemap.put("encryptionPublicKey", "sdkId");
                Map<String, Object> loadedConfig = configManager.getConfiguration();
                // The key list and the encryptionPublicKey-to-sdkId rename map go to
                // SafeJsonObject, and its string form replaces the stored configuration.
                SafeJsonObject safeConf = new SafeJsonObject(loadedConfig, Collections.emptyMap(), configRemap, keys);
                preferences.preferences.edit().putString("soltefen_configuration", safeConf.toString()).apply();
                return true;
            }
        }
        // Reached only when both the fetched and the stored texts are empty.
        Exception error = new IllegalArgumentException("No application configuration");
        notifyListenersOfError(error);
        return false;
    }

    /**
     * Applies the current configuration to the listeners and, when the session is monitored,
     * starts the features enabled for it.
     */
    public void startMonitoring() {
        boolean skipStartup;
        ConfigNode configuration = configManager.currentConfig;
        // skipStartup ends false only when monitorSession is true and either the device node is
        // empty or its filter matches deviceIdentity. Example: a non-empty filter that doesn't
        // match sets isDeviceMonitored and monitorSession to false on the node.
        if (configuration.getBoolean("monitorSession", Boolean.FALSE)) {
            ConfigNode device = configuration.getNode("device");
            if (skipStartup = !device.isEmpty()) {
                Query query = new FilterParser().parseFilter(device.getContent());
                skipStartup = !query.matches(deviceIdentity, MONITORED_KEYS);
            }
            if (skipStartup) {
                configuration.set("isDeviceMonitored", Boolean.FALSE);
                configuration.set("monitorSession", Boolean.FALSE);
            }
        } else {
            skipStartup = true;
        }
        // Listeners get the node whether or not startup is skipped, and after the flags above were
        // cleared, so an unmatched device reaches them with monitorSession false.
        for (ExceptionListener listener : listeners) {
            ConfigListener filterSource = listener;
            if (filterSource.getConfigTypes().contains(configuration.getType())) {
                filterSource.load(configuration);
            }
        }
        if (skipStartup) {
            return;
        }
        // appLaunched is written once; a per-version key, for app version 2.1 the key
        // appLaunchedVersion2.1, is written the first time that version gets here and never
        // overwritten.
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        if (deviceInfo != null) {
            if (preferences.preferences.getString("appLaunched", null) == null) {
                preferences.preferences.edit().putString("appLaunched", String.valueOf(true)).apply();
            }
            String key = "appLaunchedVersion" + deviceInfo.getAppVersion();
            if (preferences.getString(key) == null) {
                preferences.putString(key, String.valueOf(true));
            }
        }

        // The CrashHandler is installed only on this monitored path, before the optional features
        // start.
        startupTasks.install();

        if (featureFlags.isEnabled(FeatureToggle.locationReporting)) {
            Location location = null;
            DeviceInfo identity = deviceIdentity;
            Logger logger = LoggerFactory.getLogger(Loggable.class);
            // Location is read only once ACCESS_FINE_LOCATION is granted; otherwise the
            // coordinates stay unset.
            boolean hasPermission = permissionChecker.isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (!hasPermission) {
                logger.log('i', "Application doesn't have %S permission", android.Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                logger.log('i', "Application has %s permission, fetching location info.", android.Manifest.permission.ACCESS_FINE_LOCATION);
                LocationManager locator = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // getProviders(true) lists enabled providers only; the passive provider is skipped
                // and the first provider with a non-null last known location wins.
                List<String> providers = locator.getProviders(true);
                if (providers == null || providers.size() == 0) {
                    logger.log('w', "No enabled providers, location info won't be fetched");
                } else {
                    for (String provider : providers) {
                        if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                            continue;
                        }
                        location = locator.getLastKnownLocation(provider);
                        if (location != null) {
                            logger.log('i', "Fetched location object %s using provider %s", location, provider);
                            break;
                        }
                    }
                    if (location == null) {
                        logger.log('w', "Failed to fetched location object");
                    }
                }
            }
            // Longitude and latitude are written into deviceIdentity's JSON only when some
            // provider returned a location.
            if (location != null) {
                JsonUtils.safePutObject(identity.json, "longitude", location.getLongitude());
                JsonUtils.safePutObject(identity.json, "latitude", location.getLatitude());
            }
        }
        if(featureFlags.isEnabled(FeatureToggle.anrDetection)) {
            try {
                AnrDetector anrDetector = new AnrDetector(sessionStore,configuration);
                // The detector gets the session store and current node and is scheduled under
                // TaskType.Anr with 0 and 250 as the timing arguments; a TaskScheduleException is
                // logged and startMonitoring returns normally.
                taskScheduler.scheduleRepeating(anrDetector,TaskScheduler.TaskType.Anr,0L,250L);
            } catch (TaskScheduleException e) {
                LOG.logException('e', "Failed scheduling AnrMonitorRunnable", e);
            }
        }
    }

    /**
     * Calls listeners in list order with no catch, so an exception from one onError stops the rest
     * and reaches the caller.
     */
    public final void notifyListenersOfError(Throwable e) {
        for (ExceptionListener listener : listeners) {
            listener.onError(e);
        }
    }
}
