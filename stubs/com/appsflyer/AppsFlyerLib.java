// Stand-in for com.appsflyer.AppsFlyerLib (AppsFlyer's attribution SDK). The served versions can't
// run on this host: 6.10.0 to 6.13.0 load the classes that sign their requests from a dex into their
// class loader, which a JVM can't, and the error ends the process from their worker thread once an
// event is built; 6.9.0 and older lack the API the app calls. This keeps what the app sets and the
// launch and events it logs, in order, each written to the log; there is no attribution server here,
// so nothing is sent and no conversion data or deep link arrives.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.deeplink.DeepLinkListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final List<JSONObject> unsent = new ArrayList<>();
    private String devKey;
    private String customerUserId;
    private String currencyCode;
    private String inviteOneLink;
    private boolean collectImei = true;
    private boolean collectAndroidId = true;
    private AppsFlyerConversionListener conversionListener;
    private DeepLinkListener deepLinkListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        return this;
    }

    public synchronized void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public synchronized void setCollectIMEI(boolean collect) {
        collectImei = collect;
    }

    public synchronized void setCollectAndroidID(boolean collect) {
        collectAndroidId = collect;
    }

    public synchronized void setAppInviteOneLink(String oneLinkId) {
        inviteOneLink = oneLinkId;
    }

    public synchronized void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void start(Context context) {
        logEvent(context, "launch", new HashMap<>());
    }

    /** Keeps the event with the app's settings at the time; without a dev key from init it is not kept. */
    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (devKey == null) {
            Log.w(TAG, "no dev key: " + eventName + " not logged");
            return;
        }
        try {
            JSONObject event = new JSONObject().put("app_id", context.getPackageName()).put("eventName", eventName)
                    .put("eventValue", new JSONObject(eventValues)).put("appUserId", customerUserId).put("currency", currencyCode)
                    .put("collectIMEI", collectImei).put("collectAndroidId", collectAndroidId).put("af_timestamp", System.currentTimeMillis());
            unsent.add(event);
            Log.i(TAG, "event " + unsent.size() + " kept, no server to send it to: " + event);
        } catch (org.json.JSONException e) {
            Log.e(TAG, eventName + " not logged", e);
        }
    }

    public synchronized String getInviteOneLink() {
        return inviteOneLink;
    }
}
