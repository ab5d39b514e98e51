// Stand-in for com.appsflyer.deeplink.DeepLink (see com.appsflyer.AppsFlyerLib): a link's click
// data, shown as JSON.
package com.appsflyer.deeplink;

import org.json.JSONObject;

public class DeepLink {
    private final JSONObject clickEvent;

    public DeepLink(JSONObject clickEvent) {
        this.clickEvent = clickEvent;
    }

    @Override
    public String toString() {
        return clickEvent.toString();
    }
}
