package com.soltefen.mobile.config;

/**
 * Screenshot settings for one density bucket, as CompressionSettings selects them.
 */
public interface CompressionConfig {
    int getScaleFactor();

    int getQuality();

    /**
     * The JPEG quality a screenshot is encoded with.
     */
    default int getEncoding() {
        return getQuality();
    }
}
