/*
 * Tags an event with a TOO_MANY_TILTS struggle signal when run. Every frame is accepted, so
 * throttling rests on the window and counters of the parent filter.
 */
package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.SignalDetails;

import java.util.Deque;

public class TooManyTiltsAction extends ThrottleFilter {


    @Override
    public boolean isFrameAccepted() {
        return true;
    }

    @Override
    public void execute(EventInfo eventInfo) {
        SignalDetails.SignalType type = SignalDetails.SignalType.TOO_MANY_TILTS;
        StruggleDetectors.LOG.log('d', "Tilt action %s", type);
        // The flag is true when acceptCounter equals frameCount, and the counter value is recorded
        // too.
        eventInfo.signal = new SignalDetails(type, acceptCounter == frameCount, acceptCounter);
    }

    /**
     * caller is not kept, and only the window and ranges reach the parent.
     */
    public TooManyTiltsAction(StruggleDetectors caller, Deque window, int accRange, int timeRange) {
        super(window, accRange, timeRange);
    }

    @Override
    public String toString() {
        return "tooManyTilts" + StruggleDetectors.class.getSimpleName();
    }
}
