/*
 * Running counters for network throughput and screenshot durations; the two average methods divide
 * sums by counts with integer division and return 0 when nothing has been counted.
 */
package com.soltefen.mobile.monitor;

public class NetStats {
    public int netCounter = 0;
    public int sumOfBitsPerMs = 0;
    public int screenshotCounter = 0;
    public int screenshotDurationSum = 0;
    public float bitsRatio = 0;

    public int averageBitsPerMs() {
        // Example: a sum of 10 over 3 samples gives 3.
        return netCounter == 0 ? 0 : sumOfBitsPerMs / netCounter;
    }

    public int averageScreenshotDuration() {
        return screenshotCounter == 0 ? 0 : screenshotDurationSum / screenshotCounter;
    }

    @Override
    public String toString() {
        return String.format("[netCounter=%d; sumOfBitsPerMs=%d; screenshotCounter=%d; screenshotDurationSum=%d]",
                netCounter, sumOfBitsPerMs, screenshotCounter, screenshotDurationSum);
    }
}
