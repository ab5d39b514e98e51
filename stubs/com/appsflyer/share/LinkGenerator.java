// Stand-in for com.appsflyer.share.LinkGenerator (see com.appsflyer.AppsFlyerLib): builds the long
// invite link from the OneLink template set with setAppInviteOneLink, the channel and the referrer.
// Only a server could shorten it, and there is none here, so the long link is the answer; with no
// template set, the listener gets an error.
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;

public class LinkGenerator {
    public interface ResponseListener {
        void onResponse(String link);

        void onResponseError(String error);
    }

    private final String appId;
    private String channel;
    private String referrerCustomerId;

    LinkGenerator(String appId) {
        this.appId = appId;
    }

    public LinkGenerator setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkGenerator setReferrerCustomerId(String referrerCustomerId) {
        this.referrerCustomerId = referrerCustomerId;
        return this;
    }

    public void generateLink(Context context, ResponseListener listener) {
        String template = AppsFlyerLib.getInstance().getInviteOneLink();
        if (template == null || template.isEmpty()) {
            listener.onResponseError("no OneLink template set");
            return;
        }
        Uri.Builder link = new Uri.Builder().scheme("https").authority("app.onelink.me").appendPath(template)
                .appendQueryParameter("pid", "af_app_invites").appendQueryParameter("af_siteid", appId);
        if (channel != null) link.appendQueryParameter("c", channel);
        if (referrerCustomerId != null) link.appendQueryParameter("af_referrer_customer_id", referrerCustomerId);
        listener.onResponse(link.build().toString());
    }
}
