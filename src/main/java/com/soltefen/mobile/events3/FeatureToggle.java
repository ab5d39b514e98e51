/*
 * Named agent features, each with a sampling rate fixed at declaration (0, 20 or 100 here);
 * AgentController asks its FeatureSet whether locationReporting and anrDetection are enabled.
 */
package com.soltefen.mobile.events3;

public enum FeatureToggle {
    rawCapture(0),
    contentCapture(0),
    okhttpCapture(0),
    cpuProfiling(100),
    persistence(100),
    anrDetection(0),
    locationReporting(100),
    uploadByIds(0),
    batchReporting(0),
    clickmap(20),
    performanceThresholds (100),
    screenDepth(100);

    public int samplingRate;

    FeatureToggle(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public int getSamplingRate() {
        return samplingRate;
    }
}
