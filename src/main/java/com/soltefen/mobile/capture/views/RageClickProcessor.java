/*
 * Detects rage clicks, meaning repeated taps on the same spot. It accepts only taps and long
 * presses on a non-web view, then defers to ThrottleFilter. The overrides shape the buffered
 * events deque: isFrameAccepted checks that every buffered sample lies within the newest sample's
 * bounds widened by the configured RAGE_CLICK percent, and removeInvalidEvents drops samples whose
 * view is gone or hidden.
 */
package com.soltefen.mobile.capture.views;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.SignalDetails;

import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

/**
 * Produces {@link SignalDetails} of type {@link SignalDetails.SignalType#RAGE_CLICK}.
 */
public class RageClickProcessor extends ThrottleFilter {


    /**
     * Keyed by SignalType. The RAGE_CLICK entry must be a StruggleConfigs.StruggleConfig with
     * percent set, or isFrameAccepted fails on the cast or lookup.
     */
    public final Map thresholds;

    @Override
    public boolean accepts(EventInfo info) {
        boolean accepted = (null != info.view) && !(info.view instanceof WebView);
        accepted &= (EventAction.Tap == info.action) || (EventAction.LongPress == info.action);

        if (accepted) {
            accepted = super.accepts(info);
        }

        return accepted;
    }

    @Override
    public void execute(EventInfo info) {
        // The flag is true only when acceptCounter equals frameCount, and the count itself is
        // passed along.
        info.signal = new SignalDetails(SignalDetails.SignalType.RAGE_CLICK, (acceptCounter == frameCount), acceptCounter);
    }

    public RageClickProcessor(StruggleDetectors detectors, Deque<FrameSample> events, int maxEvents, int threshold, Map thresholds) {
        super(events, maxEvents, threshold);
        this.thresholds = thresholds;
    }

    @Override
    public String toString() {
        return "rageClick" + super.toString();
    }


    @Override
    public boolean isFrameAccepted() {
        Deque<FrameSample> accepted = events;

        Rect last = accepted.getLast().getViewBounds();
        // A percent of 10 gives 0.1. For 200x80 bounds that means insets of 20 and 8, and the
        // negative inset grows the rectangle to 240x96.
        double marginOfError = ((StruggleConfigs.StruggleConfig)thresholds.get(SignalDetails.SignalType.RAGE_CLICK)).percent * 0.01D;

        int xInset = (int)(last.width() * marginOfError);
        int yInset = (int)(marginOfError * last.height());
        last.inset(xInset * -1, yInset * -1);

        for (FrameSample sample : accepted) {
            if (!last.contains(sample.getViewBounds())) {
              return false;

            }
        }
        return true;
    }

    @Override
    public void removeInvalidEvents() {
        super.removeInvalidEvents();
        Iterator<FrameSample> itr = events.iterator();
        // Removes through the iterator so the deque is not modified underneath it. A cleared weak
        // reference means the view was collected.
        while (!events.isEmpty() && itr.hasNext()) {
            FrameSample next = itr.next();

            View view = next.weakView.get();
            if (null == view  || view.getVisibility() != View.VISIBLE) {
                StruggleDetectors.LOG.log('d', "removeInvalidEvents - view not visible ");
                itr.remove();
            }
        }
    }
}
