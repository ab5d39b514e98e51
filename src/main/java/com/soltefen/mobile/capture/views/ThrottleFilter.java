/*
 * Base for throttle checks over a deque of FrameSample records supplied by the caller and shared
 * with it. Each accepts call first drops samples too far in time from the newest one. Once at
 * least frameCount samples remain, it asks the subclass through isFrameAccepted. acceptCounter
 * tracks how many acceptances came in a row. accepts never adds the given event itself, so the
 * deque must be filled elsewhere.
 */
package com.soltefen.mobile.capture.views;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

public abstract class ThrottleFilter implements StruggleDetectionProcessor.EventTask {

    public static final Logger LOG = LoggerFactory.getLogger(StruggleDetectionProcessor.class);

    /**
     * removeInvalidEvents treats the last element as the newest sample.
     */
    public final Deque<FrameSample> events;

    public final int frameCount;

    public final int timeRangeMillis;

    public int acceptCounter;

    public ThrottleFilter(Deque<FrameSample> events, int frameCount, int timeRangeMillis) {
        this.events = events;
        this.frameCount = frameCount;
        this.timeRangeMillis = timeRangeMillis;
        acceptCounter = 0;
    }

    public static class FrameSample {
        public Point location;
        /**
         * A weak reference, so a sample does not keep its view alive; getViewBounds returns null
         * once the view is collected.
         */
        public WeakReference<View> weakView;
        public long timestamp;

        public FrameSample(EventInfo eventInfo) {
            timestamp = eventInfo.timestamp;
            location = eventInfo.location;
            weakView = new WeakReference<>(eventInfo.view);
        }

        public Rect getViewBounds() {
            Rect viewBounds = null;
            View view = weakView.get();
            if (view != null) {
                // getLeft, getTop, getRight and getBottom are relative to the parent, so these
                // bounds are not screen coordinates.
                viewBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            }
            return viewBounds;
        }

        @Override
        public String toString() {
            View view = weakView.get();
            return String.format(Locale.getDefault(),"[timeStamp : %d; location : %s; weakView : %s]",
                    timestamp, location, "");
        }
    }

    public void removeInvalidEvents() {
        if (!events.isEmpty()) {
            long currTimeStamp = events.getLast().timestamp;
            Iterator<FrameSample> iterator = events.iterator();
            while (iterator.hasNext()) {
                long deltaTime = currTimeStamp - iterator.next().timestamp;
                // With a range of 1000 and newest at 5000, a sample at 3900 (delta 1100) is
                // removed and one at 4000 (delta 1000) stays.
                if (timeRangeMillis < deltaTime) {
                    LOG.log('d', "removeInvalidEvents - view duration = %d", deltaTime);
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public boolean accepts(EventInfo eventInfo) {
        boolean isAccepted = false;
        removeInvalidEvents();
        if (events.size() >= frameCount) {
            isAccepted = isFrameAccepted();
            if (isAccepted) {
                // With frameCount 3, the first acceptance sets 3 and the next sets 4, counting the
                // frames in the current run; any rejection or shortage resets it to 0.
                acceptCounter = acceptCounter == 0 ? frameCount : acceptCounter + 1;
            } else {
                acceptCounter = 0;
            }
            LOG.log('d', "isAccepted = %b, acceptCounter = %d", isAccepted, acceptCounter);
        }else{
            acceptCounter = 0;
        }
        return isAccepted;
    }

    public abstract boolean isFrameAccepted();

    @Override
    public String toString() {
        return String.format("events=%s ,frame=%d ,timeRange=%d ,acceptCounter=%d", events, frameCount, timeRangeMillis, acceptCounter);
    }
}
