/*
 * Holds the two stopwatches a monitor starts and stops around lifecycle events.
 */
package com.soltefen.mobile.monitor;

public class ViewMetrics {

    public Stopwatch visibleTimer;
    public Stopwatch pausedTimer;

    public ViewMetrics() {
        visibleTimer = new Stopwatch();
        pausedTimer = new Stopwatch();
    }

}
