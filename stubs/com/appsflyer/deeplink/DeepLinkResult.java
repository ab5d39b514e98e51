// Stand-in for com.appsflyer.deeplink.DeepLinkResult (see com.appsflyer.AppsFlyerLib): the link a
// lookup found, or null.
package com.appsflyer.deeplink;

public class DeepLinkResult {
    private final DeepLink deepLink;

    public DeepLinkResult(DeepLink deepLink) {
        this.deepLink = deepLink;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }
}
