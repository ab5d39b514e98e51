/*
 * Watches the main thread for stalls: run posts a TickFlag to the main looper whenever the
 * previous one has run and anrTimeoutMs has passed, and if a timeout passes with the posted flag
 * still unrun it reports an ANR event carrying the main thread's stack. When the flag finally
 * runs, the next expired check reports a second event with sequence count 2 and starts a new
 * cycle. The flag is written on the main thread and read by whichever thread calls run.
 */
package com.soltefen.mobile.monitor.anr;

import android.os.Handler;
import android.os.Looper;

import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.config.ConfigNode;

public class AnrDetector implements Runnable {
    public static final Logger logger = LoggerFactory.getLogger(AnrDetector.class);

    public final int anrTimeoutMs;
    public final EventListener listener;
    public final Handler handler;
    public final Looper mainLooper;
    public final TickFlag tickFlag;

    public AnrException anrException;
    public long lastTickMs;
    public boolean anrReported;

    public AnrDetector(EventListener listener, ConfigNode config) {
        Handler h = new Handler(Looper.getMainLooper());
        TickFlag tickFlag = new TickFlag();
        this.mainLooper = Looper.getMainLooper();
        this.handler = h;
        this.tickFlag = tickFlag;
        // Starting true, with lastTickMs at 0, makes the first run post a tick instead of
        // reporting.
        tickFlag.ticked = true;
        this.listener = listener;
        anrTimeoutMs = config.getSection("anrDetection").getInteger("anrTime", 4500);
    }

    public final void reportAnr(int anrSequenceCount) {
        EventPayload payload = new EventPayload("ANR");
        // Measured from the last tick post, so the second event covers the whole stall.
        payload.attributes.put("crashDuration", System.currentTimeMillis() - lastTickMs);
        payload.attributes.put("exception", anrException);
        payload.attributes.put("currentThread", mainLooper.getThread());
        payload.attributes.put("anrSequenceCount", anrSequenceCount);
        payload.attributes.put("isFatalException", Boolean.FALSE);
        listener.onEvent(EventListener.EventType.Error, payload);
    }

    @Override
    public void run() {
        try {
            // With a 4500 ms timeout and a tick posted at 10000, a run at 14500 counts as expired.
            boolean expired = (System.currentTimeMillis() - lastTickMs) >= anrTimeoutMs;
            if (expired) {
                if (tickFlag.ticked) {
                    if (anrReported) {
                        logger.log('w', "ANR has completed, reporting second event");
                        reportAnr(2);
                        anrException = null;
                        anrReported = false;
                    }

                    tickFlag.ticked = false;
                    lastTickMs = System.currentTimeMillis();
                    handler.post(tickFlag);
                } else if (!anrReported) {
                    anrException = new AnrException(mainLooper.getThread().getStackTrace());
                    logger.logThrowable('w', "Found ANR at", anrException);
                    reportAnr(1);
                    anrReported = true;
                }
            }
        }
        catch (Exception ex) {
            logger.logThrowable('e', "Failed checking ANR", ex);
        }
    }
}
