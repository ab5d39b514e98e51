/*
 * Takes the device's total memory from the owner's ActivityManager, the free native heap from
 * Debug, and the total PSS from Debug.MemoryInfo. The detailed breakdown is logged only when debug
 * logging is on. The three readings form a MemoryState that replaces the owner's previous
 * snapshot. Only after that is the event listener found under service id 4 sent a Stats event, so
 * listeners see the new state.
 */
package com.soltefen.mobile.capture.views;

import android.app.ActivityManager;
import android.os.Debug;

import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;

/**
 * Takes a snapshot of device and process memory, stores it as the owner's memory state and sends a deviceStats event.
 */
public class MemoryMetricsTask implements Runnable {

    public final PerformanceMetricsProcessor owner;

    public MemoryMetricsTask(PerformanceMetricsProcessor capture) {
        owner = capture;
    }


    @Override
    public void run() {
        PerformanceMetricsProcessor processor = owner;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        processor.activityManager.getMemoryInfo(memoryInfo);
        final long totalDeviceMemory = memoryInfo.totalMem;
        final long nativeAvailable = Debug.getNativeHeapFreeSize();

        Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debugInfo);
        if (PerformanceMetricsProcessor.LOG.isDebugEnabled()) {
            String metrics = String.format(PerformanceMetricsProcessor.LOCALE,
                    "[dalvikPss : %d; dalvikPrivateDirty : %d; dalvikSharedDirty : %d; nativePss : %d nativePrivateDirty : %d; nativeSharedDirty : %d; nativePrivateDirty : %d; nativeSharedDirty : %d ]",
                    debugInfo.dalvikPss, debugInfo.dalvikPrivateDirty,
                    debugInfo.dalvikSharedDirty, debugInfo.nativePss,
                    debugInfo.nativePrivateDirty, debugInfo.nativeSharedDirty,
                    debugInfo.nativePrivateDirty, debugInfo.nativeSharedDirty);
            PerformanceMetricsProcessor.LOG.log('d', "Process Metrics for application %s is %s", owner.context.getPackageName(), metrics);
        }
        // total PSS is reported in kB
        final int dalvikUsed = debugInfo.getTotalPss() * 1024;

        PerformanceMetricsProcessor.MemoryState updatedState = new PerformanceMetricsProcessor.MemoryState(
                totalDeviceMemory, nativeAvailable, dalvikUsed, null);
        owner.memoryState.set(updatedState);
        PerformanceMetricsProcessor.LOG.log('d', "calc state=%s", updatedState);
        // each reading goes out as a deviceStats event
        ((EventListener) owner.config.getService(4)).onEvent(EventListener.EventType.Stats, new EventPayload("Stats"));
    }
}
