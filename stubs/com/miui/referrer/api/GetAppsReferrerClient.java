// Stand-in for com.miui.referrer.api.GetAppsReferrerClient (Xiaomi GetApps install-referrer client,
// not served), which the AppsFlyer SDK uses at init. The referrer comes from the GetApps store app;
// where it is not installed the service is unavailable, and where it is, this client cannot reach
// its service, so the feature is reported as not supported. No referrer is ever made up.
package com.miui.referrer.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class GetAppsReferrerClient {
    public static final int OK = 0;
    public static final int SERVICE_UNAVAILABLE = 1;
    public static final int FEATURE_NOT_SUPPORTED = 2;
    static final String STORE = "com.xiaomi.mipicks";

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Builder newBuilder(Context context) {
            return new Builder(context);
        }
    }

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public GetAppsReferrerClient build() {
            return new GetAppsReferrerClient(context);
        }
    }

    private final Context context;
    private GetAppsReferrerDetails details;

    GetAppsReferrerClient(Context context) {
        this.context = context;
    }

    public void startConnection(GetAppsReferrerStateListener listener) {
        try {
            context.getPackageManager().getPackageInfo(STORE, 0);
            listener.onGetAppsReferrerSetupFinished(FEATURE_NOT_SUPPORTED);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onGetAppsReferrerSetupFinished(SERVICE_UNAVAILABLE);
        }
    }

    public boolean isReady() {
        return details != null;
    }

    public GetAppsReferrerDetails getInstallReferrer() {
        if (details == null) throw new IllegalStateException("Not connected to the GetApps referrer service");
        return details;
    }

    public void endConnection() {
        details = null;
    }
}
