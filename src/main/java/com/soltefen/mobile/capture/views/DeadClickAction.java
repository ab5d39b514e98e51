/*
 * Flags a tap or long press as a dead click when its target is a plain Button (not a
 * CompoundButton), a RadioGroup or an ImageButton that has no click listener, and none of its
 * nearest five ancestors has one. accepts makes this decision; execute does no checks of its own
 * and just stores a DEAD_CLICK signal on the event.
 */
package com.soltefen.mobile.capture.views;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.SignalDetails;
import com.soltefen.mobile.view.ViewUtils;

/**
 * Produces {@link SignalDetails} of type {@link SignalDetails.SignalType#DEAD_CLICK}.
 */
public class DeadClickAction implements StruggleDetectionProcessor.EventTask {


    @Override
    @SuppressLint("NewApi")
    public boolean accepts(EventInfo info) {
        // Only taps and long presses with a resolved view qualify; any other event returns false
        // without looking at the view.
        boolean accepted = (EventAction.Tap == info.action) || (EventAction.LongPress == info.action);
        accepted &= (null != info.view);

        if (accepted) {
            View view = info.view;
            // Plain buttons, radio groups and image buttons are expected to react to clicks.
            boolean shouldHaveListener = (view instanceof Button && !(view instanceof CompoundButton))
                    || view instanceof RadioGroup || view instanceof ImageButton;
            StruggleDetectors.LOG.log('d', "shouldHaveClickListener %s", shouldHaveListener);

            accepted &= shouldHaveListener;
            // A view with its own listener reacts to the click, so it is not dead.
            accepted &= !info.view.hasOnClickListeners();

            boolean hasListener = false;

            if (accepted) {
                // Since it should have click listener lets check if it is inside a view with click listener.
                View ref = info.view;
                // Climbs at most five ancestor levels and stops early at the first one with a
                // listener, or when getParentGroup returns null. For example, a button inside a
                // clickable card two levels up sets hasListener at k = 1, so accepted becomes
                // false.
                for (int k = 0; k < 5; k++) {
                    ref = ViewUtils.getParentGroup(ref);
                    if (null != ref) {
                        hasListener = ref.hasOnClickListeners();
                        if (hasListener) {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                accepted = !hasListener;
            }
        }

        StruggleDetectors.LOG.log('d', "DeadClick accept %s", accepted);
        return accepted;
    }

    @Override
    public void execute(EventInfo info) {
        StruggleDetectors.LOG.log('d', "DeadClick action %s", SignalDetails.SignalType.DEAD_CLICK);
        // A dead click carries TRUE and no count.
        info.signal = new SignalDetails(SignalDetails.SignalType.DEAD_CLICK, Boolean.TRUE, null);
    }

    public DeadClickAction(StruggleDetectors detectors) {
    }

    @Override
    public String toString() {
        return "deadClick";
    }
}
