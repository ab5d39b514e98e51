// Stand-in for com.miui.referrer.api.GetAppsReferrerDetails (Xiaomi GetApps install-referrer client,
// not served): the referrer the store reports for this install.
package com.miui.referrer.api;

public class GetAppsReferrerDetails {
    private final String installReferrer;
    private final String installVersion;
    private final long clickSeconds, clickServerSeconds, installSeconds, installServerSeconds;

    public GetAppsReferrerDetails(String installReferrer, String installVersion, long clickSeconds,
                                  long clickServerSeconds, long installSeconds, long installServerSeconds) {
        this.installReferrer = installReferrer;
        this.installVersion = installVersion;
        this.clickSeconds = clickSeconds;
        this.clickServerSeconds = clickServerSeconds;
        this.installSeconds = installSeconds;
        this.installServerSeconds = installServerSeconds;
    }

    public String getInstallReferrer() { return installReferrer; }
    public String getInstallVersion() { return installVersion; }
    public long getReferrerClickTimestampSeconds() { return clickSeconds; }
    public long getReferrerClickTimestampServerSeconds() { return clickServerSeconds; }
    public long getInstallBeginTimestampSeconds() { return installSeconds; }
    public long getInstallBeginTimestampServerSeconds() { return installServerSeconds; }
}
