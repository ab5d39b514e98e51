/*
 * Accumulates wall-clock time across start/stop pairs.
 */
package com.soltefen.mobile.monitor;

public class Stopwatch {

    public long elapsedMs = 0;
    public long startMs = 0;
    public volatile boolean running = false;

    public void start() {
        running = true;
        // Backdating by elapsedMs resumes the total: 300 stored plus 200 more reads 500.
        startMs = System.currentTimeMillis() - elapsedMs;
    }

    public void stop() {
        if (running) {
            running = false;
            elapsedMs = System.currentTimeMillis() - startMs;
        }
    }
}
