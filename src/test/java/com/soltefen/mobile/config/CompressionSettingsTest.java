package com.soltefen.mobile.config;

import static org.junit.Assert.assertEquals;

import com.soltefen.mobile.payload.DeviceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** Screenshot compression follows the device's density bucket and the pushed settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // keeps NBAppApplication's start-up (crash handler, server calls) out
public class CompressionSettingsTest {

    @Test
    public void densityBucketAndPushedSettingsReachDeviceInfo() throws Exception {
        DeviceInfo device = new DeviceInfo();
        device.densityDpi = 400;
        CompressionSettings compression = new CompressionSettings(device);
        JSONObject values = device.json.getJSONObject("compressionValues");
        assertEquals(8, values.getInt("scaleFactor"));
        assertEquals(40, values.getInt("quality"));

        Map<String, Object> xxHigh = new HashMap<>();
        xxHigh.put("scaleFactor", 3);
        xxHigh.put("quality", 55);
        Map<String, Object> settings = new HashMap<>();
        settings.put("XXHigh", xxHigh);
        Map<String, Object> root = new HashMap<>();
        root.put("compressionSettings", settings);
        compression.load(new MapConfiguration(root, 0));
        values = device.json.getJSONObject("compressionValues");
        assertEquals(3, values.getInt("scaleFactor"));
        assertEquals(55, values.getInt("quality"));
    }
}
