/*
 * Posted by AnrDetector to the main thread; running it sets ticked.
 */
package com.soltefen.mobile.monitor.anr;

public class TickFlag implements Runnable {
    public volatile boolean ticked;
    @Override
    public void run() {
        ticked = true;
    }
}
