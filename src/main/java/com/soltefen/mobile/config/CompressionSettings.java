/*
 * Maps a screen density in dpi to an image scale factor and quality, uses separate fixed settings
 * for click-map events, and picks the bitmap pixel format. The constructor fills default settings
 * for each density bucket and hands the setting for the device's own density to the DeviceInfo.
 * load() then overrides buckets from the "compressionSettings" sub-config and hands the device
 * setting over again. qualityByDensity is the shared state: load() writes it and selectSettings
 * reads it.
 */
package com.soltefen.mobile.config;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Pair;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.payload.DeviceInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CompressionSettings implements ConfigListener {

    public final DeviceInfo target;
    public final CompressionConfig clickMapLowDensity;
    public final CompressionConfig clickMapHighDensity;
    public final boolean supportsArgb8888;
    /**
     * Starts as RGB_565 and becomes ARGB_8888 on API 26 and above. load() can replace it from
     * config only below API 26.
     */
    public Bitmap.Config pixelConfig;

    public CompressionSettings(DeviceInfo deviceInfo) {
        // The map has to exist before the puts below and before selectSettings runs at the end of
        // the constructor.
        qualityByDensity = new HashMap<>();
        pixelConfig = DEFAULT_PIXEL_CONFIG;
        target = deviceInfo;
        CompressionConfig low = new CompressionConfig() {
            @Override
            public int getScaleFactor() {
                return 4;
            }

            @Override
            public int getQuality() {
                return 60;
            }
        };

        // Low and Medium share one instance with scale 4 and quality 60.
        qualityByDensity.put(DensityBucket.Low, low);
        qualityByDensity.put(DensityBucket.Medium, low);
        qualityByDensity.put(DensityBucket.High, new CompressionConfig() {
            @Override
            public int getScaleFactor() {
                return 6;
            }

            @Override
            public int getQuality() {
                return 50;
            }
        });

        CompressionConfig xxHigh = new CompressionConfig() {
            @Override
            public int getScaleFactor() {
                return 8;
            }

            @Override
            public int getQuality() {
                return 40;
            }
        };

        // XXHigh and XXXHigh share scale 8 and quality 40, while High uses 6 and 50. Higher
        // densities therefore get a larger scale factor and a lower quality.
        qualityByDensity.put(DensityBucket.XXHigh, xxHigh);
        qualityByDensity.put(DensityBucket.XXXHigh, xxHigh);

        // The click-map settings are kept outside qualityByDensity, so load() cannot override
        // them.
        clickMapLowDensity = new CompressionConfig() {
            @Override
            public int getScaleFactor() {
                return 2;
            }

            @Override
            public int getQuality() {
                return 70;
            }
        };

        clickMapHighDensity = new CompressionConfig() {
            @Override
            public int getScaleFactor() {
                return 3;
            }

            @Override
            public int getQuality() {
                return 60;
            }
        };

        supportsArgb8888 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (supportsArgb8888) {
            pixelConfig = Bitmap.Config.ARGB_8888;
        }

        // Passing a null event type skips the click-map branch, so the device gets its
        // density-bucket setting.
        deviceInfo.addCompression(selectSettings(deviceInfo.densityDpi, null));
    }

    public CompressionConfig selectSettings(int density, EventType eventType) {
        // Buckets are: up to 120 is Low, 121–239 is Medium, 240–320 is High, 321–480 is XXHigh,
        // and above 480 is XXXHigh. For example, 420 dpi maps to XXHigh, which by default gives
        // scale 8 and quality 40.
        DensityBucket densityBucket = (120 >= density) ? DensityBucket.Low :
                (120 < density && 240 > density) ? DensityBucket.Medium :
                        (240 <= density && 320 >= density) ? DensityBucket.High :
                                (480 >= density) ? DensityBucket.XXHigh : DensityBucket.XXXHigh;

        // For click maps, Low through High get scale 2 and quality 70, and XXHigh and XXXHigh get
        // scale 3 and quality 60.
        if (eventType == EventType.clickMap) {
            switch (densityBucket) {
                case Low:
                case Medium:
                case High:
                    return clickMapLowDensity;
                default:
                    return clickMapHighDensity;
            }
        }

        return qualityByDensity.get(densityBucket);
    }

    @Override
    public void load(ConfigNode configNode) {
        ConfigNode compressionSettings = configNode.subConfig("compressionSettings");
        String pixelConfigString = compressionSettings.get("PixelStoragePolicy");
        if (pixelConfigString != null) {
            Bitmap.Config configValue = androidx.appcompat.app.m.SdkHelpers.enumOrNull(Bitmap.Config.class, pixelConfigString);
            compressionSettings.remove("PixelStoragePolicy");

            // A configured value is used only when ARGB_8888 is unsupported. A name that
            // enumOrNull cannot match gives null and leaves the current format in place.
            if (!supportsArgb8888 && configValue != null) {
                pixelConfig = configValue;
            }
        }

        // Each entry whose value is a map overrides the bucket named by its key, and keys that
        // match no DensityBucket are ignored. Missing fields default to scale 2 and quality 20, so
        // {"High": {"quality": 80}} gives High scale 2 and quality 80. A non-Integer value fails
        // the cast with a ClassCastException, which notifyListeners turns into a
        // WrappedCauseRuntimeException.
        for (Pair<String, Object> pair : compressionSettings) {
            if (!(pair.second instanceof Map)) {
                continue;
            }
            Map<String, Object> value = (Map<String, Object>) pair.second;
            int scale = 2;
            if (value.containsKey("scaleFactor")) {
                scale = (Integer) value.get("scaleFactor");
            }
            int quality = 20;
            if (value.containsKey("quality")) {
                quality = (Integer) value.get("quality");
            }
            DensityBucket densityBucket = androidx.appcompat.app.m.SdkHelpers.enumOrNull(DensityBucket.class, (String) pair.first);

            if (densityBucket != null) {
                // The anonymous class can only capture effectively final locals, so the values are
                // copied here.
                int finalScale = scale;
                int finalQuality = quality;
                qualityByDensity.put(densityBucket, new CompressionConfig() {
                    @Override
                    public int getScaleFactor() {
                        return finalScale;
                    }

                    @Override
                    public int getQuality() {
                        return finalQuality;
                    }
                });
            }
        }
        // Hands the device its setting again so that any override of its bucket takes effect.
        target.addCompression(selectSettings(target.densityDpi, null));
    }

    public Map<DensityBucket, CompressionConfig> qualityByDensity;

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    public enum DensityBucket {
        Low, Medium, High, XXHigh, XXXHigh
    }

    public static final Bitmap.Config DEFAULT_PIXEL_CONFIG = Bitmap.Config.RGB_565;
}
