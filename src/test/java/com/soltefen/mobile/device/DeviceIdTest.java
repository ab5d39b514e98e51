package com.soltefen.mobile.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

/** The device id falls back to a stored random UUID; session UUIDs are time based. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // keeps NBAppApplication's start-up (crash handler, server calls) out
public class DeviceIdTest {

    @Test
    public void fallbackIdIsRandomV4FromSixteenBytesAndKept() {
        Context context = ApplicationProvider.getApplicationContext();
        // this ANDROID_ID counts as none
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = new DeviceId().getDeviceId(context);
        UUID uuid = UUID.fromString(id);
        assertEquals(4, uuid.version());
        assertEquals(2, uuid.variant());
        // the low long is read from bytes 8..15, so it shares no bytes with the high long
        long highBytes2to5 = (uuid.getMostSignificantBits() >>> 16) & 0xFFFFFFFFL;
        long lowBytes1to4 = (uuid.getLeastSignificantBits() >>> 24) & 0xFFFFFFFFL;
        assertNotEquals(highBytes2to5, lowBytes1to4);
        assertEquals(id, new DeviceId().getDeviceId(context));
    }

    @Test
    public void timeUuidsAreVersion1AtTheCurrentTimeAndIncrease() {
        long before = System.currentTimeMillis();
        UUID first = UUID.fromString(DeviceId.generateTimeUuid());
        UUID second = UUID.fromString(DeviceId.generateTimeUuid());
        assertEquals(1, first.version());
        assertEquals(2, first.variant());
        // 100-ns intervals since 1582-10-15
        long firstMs = (first.timestamp() - 122192928000000000L) / 10000L;
        assertTrue(firstMs >= before && firstMs <= System.currentTimeMillis());
        assertTrue(second.timestamp() > first.timestamp());
    }
}
