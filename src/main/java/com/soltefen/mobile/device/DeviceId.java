package com.soltefen.mobile.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.appcompat.app.m.SdkHelpers;

import com.soltefen.fasterxml.uuid.UUIDTimer;
import com.soltefen.fasterxml.uuid.UUIDType;
import com.soltefen.fasterxml.uuid.impl.RandomBasedGenerator;
import com.soltefen.fasterxml.uuid.impl.TimeBasedGenerator;

import java.io.IOException;
import java.util.Random;
import java.util.UUID;

/**
 * Holds the device id and the time-based UUIDs. Each value is created lazily and cached per
 * instance.
 */
public class DeviceId {


    public String timeUuid;
    public String uuid;
    public String deviceId;


    public static String generateTimeUuid() {
        final UUIDTimer timer;

        // The timer in SdkHelpers.uuidTimer is created only once, under the lock on SdkHelpers.class, and shared by
        // every call.
        synchronized (SdkHelpers.class) {
            if (SdkHelpers.uuidTimer == null) {
                try {
                    SdkHelpers.uuidTimer = new UUIDTimer(new Random(System.currentTimeMillis()));
                }
                catch (IOException e) {
                    throw new IllegalArgumentException("Failed to create UUIDTimer with specified synchronizer: " + e.getMessage(), e);
                }
            }
            timer = SdkHelpers.uuidTimer;
        }

        final TimeBasedGenerator generator = new TimeBasedGenerator(null /* eth-address */, timer);

        final UUIDTimer uuidTimer = generator.timer;

        // All timestamp and counter updates happen under the timer's lock, so concurrent callers
        // don't produce the same time value.
        synchronized (uuidTimer) {
            long timestamp = System.currentTimeMillis();

            if (timestamp < uuidTimer.lastSystemTimestamp) {
                uuidTimer.lastSystemTimestamp = timestamp;
            }

            final long lastTimestamp = uuidTimer.lastUsedTimestamp;

            // For sub-millisecond precision we have counters to check, too:
            if (timestamp <= lastTimestamp) {
                long nextTimestamp = lastTimestamp;
                if (uuidTimer.clockCounter >= 10000) {
                    final long diff = lastTimestamp - timestamp;
                    // Counter exhausted: move on to the next millisecond
                    nextTimestamp = lastTimestamp + 1L;
                    // Clock seq is set randomly to try to avoid duplicates better...
                    uuidTimer.clockSequence = uuidTimer.random.nextInt();
                    // the counter restarts from a random value within 8-bit range
                    uuidTimer.clockCounter = (uuidTimer.clockSequence >> 16) & 0xFF;

                    // only do active delay for sizable (for the platform) diff
                    if (diff >= 100L) {
                        // how long to sleep depends on how far behind we are...
                        final long steps = diff / 100L;
                        // Sleep length grows with how far behind the clock is. For example, a diff
                        // of 150 ms gives steps 1 and 1 ms; 250 ms gives 2 ms; 1500 ms gives 3 ms;
                        // 60000 ms or more gives 5 ms.
                        long delay = 2L;

                        if (steps < 2L) {
                            delay = 1L;
                        }
                        else if (steps >= 10L) {
                            if (steps < 600L) {
                                delay = 3;
                            }
                            else {
                                delay = 5;
                            }
                        }
                        final long deadline = timestamp + delay;

                        int i = 0;
                        do {
                            try {
                                Thread.sleep(delay);
                            }
                            catch (InterruptedException e) {
                            }

                            // in case we have one-shot or spurious wakeups, check
                            // that we did sleep enough
                            if (++i > 50) { // fine, couldn't sleep that long; can't spin forever
                                break;
                            }
                            if (System.currentTimeMillis() >= deadline) {
                                break;
                            }
                            // we can wait in smaller increments; let's use 1 msec sleeps
                            delay = 1L;
                        }
                        while (true);
                    }
                }
                timestamp = nextTimestamp;
            }
            else {
                uuidTimer.clockCounter &= 0xFF; // constrain within range
            }
            uuidTimer.lastUsedTimestamp = timestamp;

            // The counter stays at or below 10000 within one millisecond. Adding it to the 100 ns
            // count keeps each value inside that millisecond's 10000 intervals.
            final int clockSeqHi = uuidTimer.clockCounter++;
            // 100-ns intervals, shifted from the Unix epoch to the UUID epoch
            final long uuidTime = (timestamp * 10000L) + 122192928000000000L + clockSeqHi;
            final int timeHigh = (int) (uuidTime >>> 32);
            // time_low in the upper half, then time_mid and time_hi with the version 1 nibble
            return new UUID((long) (int) uuidTime << 32 | (long) ((timeHigh << 16 | timeHigh >>> 16) & ~0xF000 | 0x1000) << 32 >>> 32,
                    generator.uuidL2).toString();
        }
    }

    public String getDeviceId(Context context) {

        // Unsynchronized fast path. Once deviceId is set, this method never changes it.
        if (null != deviceId) {
            return deviceId;
        }

        SharedPreferences prefs = context.getSharedPreferences("SoltefenConfiguration.xml", Context.MODE_PRIVATE);
        synchronized (this) {
            if (null == deviceId) {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // This fixed ANDROID_ID value is treated the same as having none.
                if (null == androidId || "9774d56d682e549c".equals(androidId)) {
                    // A previously generated id is reused, so the fallback id survives restarts.
                    androidId = prefs.getString("device_id", null);
                    if (null == androidId) {
                        // random based (version 4) UUID
                        Random random = RandomBasedGenerator.LazyRandom.SHARED;
                        byte[] bytes = new byte[16];
                        random.nextBytes(bytes);
                        long mostSigBits = RandomBasedGenerator.toLong(bytes, 0);
                        long leastSigBits = RandomBasedGenerator.toLong(bytes, 8);
                        // Sets the version 4 nibble. The next line forces the top two variant bits
                        // to binary 10.
                        mostSigBits = mostSigBits & ~0xF000L | UUIDType.RANDOM_BASED.raw() << 12;
                        deviceId = new UUID(mostSigBits, leastSigBits << 2 >>> 2 | 0x8000000000000000L).toString();
                        prefs.edit().putString("device_id", deviceId).apply();
                        androidId = deviceId;
                    }
                }
                deviceId = androidId;
            }
            return deviceId;
        }
    }

    /**
     * Generated on first use and kept until resetUuid().
     */
    public synchronized String getUuid() {
        if (null == uuid) {
            uuid = generateTimeUuid();
        }
        return uuid;
    }

    // this will reset the event uuid and the "time" uuid.
    synchronized public void resetUuid() {
        this.uuid = generateTimeUuid();

        if (null != timeUuid) {
            this.timeUuid = generateTimeUuid();
        }
    }

}
