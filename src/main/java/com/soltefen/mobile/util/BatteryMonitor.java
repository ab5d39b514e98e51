/*
 * Reports battery charge as a fraction from 0 to 1, or -1 when unknown. It reads the system's
 * sticky battery broadcast at most once per minute and returns the cached value in between.
 */
package com.soltefen.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.ref.WeakReference;

public class BatteryMonitor {
    public static final Logger log = LoggerFactory.getLogger(BatteryMonitor.class);

    /**
     * A weak reference does not keep the context alive; once it is cleared, every refresh yields
     * -1.
     */
    public WeakReference<Context> contextRef;
    /**
     * Zero makes the first call always refresh.
     */
    public long lastUpdateMs = 0;
    public float batteryLevel = -1f;

    public BatteryMonitor(Context context){
        contextRef = new WeakReference<>(context);
    }

    public float getBatteryLevel() {
        long now = System.currentTimeMillis();
        if(now - lastUpdateMs >60*1000){
            // The timestamp moves even when the read fails, so a failed read is not retried for
            // another minute.
            lastUpdateMs = now;
            Context context = contextRef.get();
            float newPercentage = -1;
            if(context != null){
                // A null receiver registers nothing and only returns the last battery broadcast,
                // or null.
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if(batteryIntent != null){
                    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    if(level != -1 && scale != -1){
                        // Example: level 57 on scale 100 gives 0.57.
                        newPercentage = level/(float)scale;
                    }
                }
            }
            batteryLevel = newPercentage;
            log.log('d',"Battery level %f",batteryLevel);
        }
        return batteryLevel;
    }
}
