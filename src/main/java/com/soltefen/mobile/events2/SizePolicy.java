/*
 * Limits a batch by the summed byteSize of its events, with factory methods that clamp the
 * requested limit according to the Android SDK level.
 */
package com.soltefen.mobile.events2;

import android.os.Build;

import com.soltefen.mobile.config.ConfigNode;

import java.util.Collection;
import java.util.Iterator;

public class SizePolicy<S extends Sized> implements BatchPolicy<S> {

    public final int maxBytes;

    public SizePolicy(int maxBytes){
        this.maxBytes = maxBytes;
    }

    public static <S extends Sized> SizePolicy<S> createWithSdkDefault(int maxBytes){
        return createForSdk(maxBytes, Build.VERSION.SDK_INT);
    }

    public static <S extends Sized> SizePolicy<S> createForSdk(int maxBytes, int sdkInt){
        //limit according to SDK, bounded from below by a minimal allowance
        int maxBytesAllowed = Math.min(sdkInt > 25 ? 424288 : 293216, maxBytes);
        return new SizePolicy<>(Math.max(maxBytesAllowed, 121072));
    }

    public static <S extends Sized> SizePolicy<S> fromSettings(final ConfigNode settings){
        int maxKb = settings.getValue("maxStoreActionSizeKB", 200);
        return createForSdk(maxKb * 0x400, Build.VERSION.SDK_INT);
    }

    /**
     * Counts the leading events whose running byte total stays strictly below maxBytes and stops
     * at the first event that reaches it. The first event is always counted, even if it alone
     * exceeds the limit, so a non-empty collection gives at least 1.
     */
    public int countEventsUntilLimit(final Collection<S> events) {
        int totalEvents = 0;
        if (events == null || events.isEmpty()) {
            return totalEvents;
        }
        Iterator<S> it = events.iterator();
        totalEvents++;
        int totalBytes = it.next().byteSize();
        while (it.hasNext()) {
            S e = it.next();
            totalBytes += e.byteSize();
            if (totalBytes < maxBytes) {
                totalEvents++;
            } else {
                break;
            }
        }
        return totalEvents;
    }
}
