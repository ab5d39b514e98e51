// Stand-in for com.miui.referrer.api.GetAppsReferrerStateListener (Xiaomi GetApps install-referrer
// client, not served), which the AppsFlyer SDK uses at init.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
