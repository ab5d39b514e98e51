package com.soltefen.mobile.capture.views;

/**
 * Each run samples the owner's CPU reader once.
 */
public class CaptureFlushTask implements Runnable {

    public final PerformanceMetricsProcessor owner;

    public CaptureFlushTask(PerformanceMetricsProcessor capture) {
        owner = capture;
    }


    @Override
    public void run() {
        owner.cpuReader.sample();
    }
}
