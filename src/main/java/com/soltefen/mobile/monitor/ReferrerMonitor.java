/*
 * Records the link an activity was opened with, taken from its intent when the activity is
 * created. Only VIEW intents with data are used. The link is stored under "referrerInfo" in the
 * shared DeviceInfo JSON. Its length is capped by maxReferrerUrlLength, which load can change at
 * any time. The other activity callbacks only log.
 */
package com.soltefen.mobile.monitor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.events3.ActivityEventListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.JsonUtils;

import java.util.Collection;

public class ReferrerMonitor implements ActivityEventListener, ConfigListener
{
    public static final Logger logger = LoggerFactory.getLogger(ReferrerMonitor.class);

    /**
     * Volatile because load may update it on a different thread than the one reading it in
     * onActivityCreated.
     */
    public volatile int maxReferrerUrlLength = 4096;
    public final DeviceInfo sink;

    public ReferrerMonitor(DeviceInfo sink)
    {
        this.sink = sink;
    }

    @Override
    public void onActivityResumed(Object activity, Activity monitoredActivity, String name)
    {
        logger.log('d', "onActivityResumed");
    }

    @Override
    public void onActivityCreated(Object activity, Activity monitoredActivity, String name)
    {
        if (monitoredActivity != null && monitoredActivity.getIntent() != null)
        {
            Intent intent = monitoredActivity.getIntent();
            String action = intent.getAction();
            Uri appLinkData = intent.getData();

            // Only VIEW intents that carry a data URI are recorded. Other launches leave
            // "referrerInfo" as it was.
            if (Intent.ACTION_VIEW.equals(action) && appLinkData != null)
            {
                logger.log('i', "received appLinkData");
                String referrerData = appLinkData.toString();
                if (!TextUtils.isEmpty(referrerData))
                {
                    // For example, a 5000-character link with the default limit of 4096 keeps its
                    // first 4096 characters. An empty string is stored unchanged.
                    if (referrerData.length() > maxReferrerUrlLength)
                    {
                        logger.log('w', "cut referrer url:" + referrerData);
                        referrerData = referrerData.substring(0, maxReferrerUrlLength);
                    }
                }
                logger.log('i', "send referrer event, appLinkData =" + referrerData);
                // Each VIEW launch overwrites the value from the previous one.
                JsonUtils.safePutObject(sink.json, "referrerInfo", referrerData);
            }
        }
    }

    @Override
    public void onActivityPaused(Object activity, Activity monitoredActivity, String name)
    {
        logger.log('d', "onActivityPaused");
    }

    @Override
    public void onActivityDestroyed(Object activity, Activity monitoredActivity, String name)
    {
        logger.log('d', "onActivityDestroyed");
    }

    @Override
    public void load(ConfigNode appConfig)
    {
        ConfigNode referrerMonitorConf = appConfig.getNode("referrerMonitor");
        // Falls back to 4096 when the key is absent, matching the field's starting value.
        int urlLength = referrerMonitorConf.getNumber("maxReferrerUrlLength", 4096).intValue();
        maxReferrerUrlLength = urlLength;
    }

    @Override
    public Collection<Integer> getConfigTypes()
    {
        return ConfigNode.ALL_CONFIG_TYPES;
    }
}
