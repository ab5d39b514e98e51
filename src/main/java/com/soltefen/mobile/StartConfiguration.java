package com.soltefen.mobile;

import android.app.Application;

import org.json.JSONObject;

/**
 * Start configuration passed to {@link Soltefen#start(StartConfiguration)}. Null strings fall back to the SDK service's
 * manifest meta-data.
 */
public class StartConfiguration {

    public final String reportUrl;
    public final String appKey;
    public final boolean optedOut;
    public final boolean offlineAllowed;
    public final boolean debug;
    public final boolean captureWebViews;
    public final String configUrl;
    public final JSONObject userProperties;
    public final String appName;
    public final String sessionId;
    public final String assetFolder;
    public final Application application;
    public final String sdkVersion;
    public final boolean lightMode;
    public final boolean crashReporting;
    public final boolean locationAllowed;
    public final String sessionName;
    public final String deviceId;

    public StartConfiguration(String reportUrl, String appKey, boolean optedOut, boolean offlineAllowed, boolean debug,
             boolean captureWebViews, String configUrl, JSONObject userProperties, String appName,
             String sessionId, String assetFolder, Application application, String sdkVersion,
             boolean lightMode, boolean crashReporting, boolean locationAllowed, String sessionName,
             String deviceId) {
        this.reportUrl = reportUrl;
        this.appKey = appKey;
        this.optedOut = optedOut;
        this.offlineAllowed = offlineAllowed;
        this.debug = debug;
        this.captureWebViews = captureWebViews;
        this.configUrl = configUrl;
        this.userProperties = userProperties;
        this.appName = appName;
        this.sessionId = sessionId;
        this.assetFolder = assetFolder;
        this.application = application;
        this.sdkVersion = sdkVersion;
        this.lightMode = lightMode;
        this.crashReporting = crashReporting;
        this.locationAllowed = locationAllowed;
        this.sessionName = sessionName;
        this.deviceId = deviceId;
    }
}
