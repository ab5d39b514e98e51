/*
 * Instruments EditText views so that each focus period is timed and, when focus is lost with new
 * text, a ViewFocusedChanged event is posted carrying the focus time and the top activity name.
 * adapt wraps whatever focus listener the view already had in a FocusListener, which handles the
 * callback and then forwards it to the old listener. release lets the manager force the same
 * pending report without a focus change. The TimestampHolder start time is shared state between
 * these paths: it is set at construction and on focus gain, and reset to -1 once a report consumes
 * it.
 */
package com.soltefen.mobile.view.adapter;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.m.SdkHelpers;

import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.util.TimestampHolder;
import com.soltefen.mobile.viewstack.ViewStackTracker;

public class EditTextAdapter extends BaseViewAdapter {

    public static final Logger LOG = LoggerFactory.getLogger(EditTextAdapter.class);
    public final EventListener eventBus;
    public final ViewStackTracker settings;

    public EditTextAdapter(EventListener eventBus, ViewStackTracker settings) {
        super(EditText.class);
        this.eventBus = eventBus;
        this.settings = settings;
    }

    @Override
    public boolean adapt(View view) {
        View.OnFocusChangeListener existingListener = view.getOnFocusChangeListener();
        boolean hasOriginalListener = existingListener != null;
        // The instanceof check stops a view from being wrapped twice; a null listener simply
        // yields false.
        boolean hasSdkListener = hasOriginalListener && existingListener instanceof FocusListener; // check if were already been there.
        if (!hasSdkListener) {
            // The old listener, possibly null, becomes the delegate; the context is the top
            // activity name at adapt time, not at focus time.
            view.setOnFocusChangeListener(new FocusListener(existingListener, new TimestampHolder(), settings.getTopActivityName(), view));
            LOG.log('d', "editText injected with soltefen focus listener proxy, edit text had listener : %b", hasOriginalListener);
        } else {
            LOG.log('d', "edit text wasn't injected as it's already have a soltefen listener.");
            return false;
        }

        return true;
    }

    @Override
    public boolean release(View view) {
        View.OnFocusChangeListener focusListener = view.getOnFocusChangeListener();
        boolean isSoltefenProxy = focusListener instanceof FocusListener; // check if we where already been there.
        if(isSoltefenProxy) {
            FocusListener listener = (FocusListener)focusListener;
            // sendFocusEvent still emits nothing unless the text differs from the last captured
            // text.
            listener.sendFocusEvent(view);
            return true;
        }
        return false;
    }

    public class FocusListener implements View.OnFocusChangeListener {

        public final View.OnFocusChangeListener delegate;
        public final TimestampHolder focusTimer;
        public final String context;
        public CharSequence lastText;
        public final CharSequence emptyText = Editable.Factory.getInstance().newEditable(" ");

        public FocusListener(View.OnFocusChangeListener delegate, TimestampHolder timestamp, String context, View view) {
            this.delegate = delegate;
            this.focusTimer = timestamp;
            this.focusTimer.startTime = System.currentTimeMillis();
            this.context = context;
            captureText(view);
        }

        public void sendFocusEvent(View view) {

            // The cast requires an EditText; the FocusListener is only installed through this
            // adapter, which targets EditText.
            CharSequence tempText = ((EditText)view).getText();
            // Example: lastText "ab" and current "abc" gives an event; current "ab", "" or a
            // single space gives none, and lastText is left unchanged.
            boolean textChanged =  !TextUtils.isEmpty(tempText) && !TextUtils.equals(emptyText, tempText) && !TextUtils.equals(lastText, tempText);
            if (textChanged) {
                // Recapturing first makes a repeated call with the same text a no-op.
                captureText(view);
                EventPayload event = new EventPayload("View");
                event.view = view;
                event.attributes.put("Focus", Boolean.FALSE); // false mean loss of focus
                // stays -1 when no focus start time is pending
                long time = focusTimer.startTime;
                // Example: start 1000 and now 4500 gives FocusTime 3500 and a start of -1, so a
                // second report before the next focus gain sends -1.
                if (time != -1) {
                    time = System.currentTimeMillis() - focusTimer.startTime;
                    focusTimer.startTime = -1;
                }
                event.attributes.put("FocusTime", time);
                event.attributes.put("Context", context);
                eventBus.onEvent(EventListener.EventType.ViewFocusedChanged, event);
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {


            // If this class appears more than once among the counted frames, the call is treated
            // as re-entrant and dropped, delegate included.
            if (SdkHelpers.countFrames(FocusListener.class.getName()) > 1) {
                LOG.log('w', "detecting possible recursion call state. aborting...");
                return;
            }

            if (hasFocus) {
                focusTimer.startTime = System.currentTimeMillis();
            }

            if (!hasFocus) {
               sendFocusEvent(view);
            }

            LOG.log('d', "view %s has focus %b", ViewUtils.getResourceEntryName(view), hasFocus);
            if (delegate != null) {
                // The original listener runs after our handling, so the app's own focus behaviour
                // is kept.
                delegate.onFocusChange(view, hasFocus);
            }
        }

        public final void captureText(View view) {
            CharSequence text = "";
            if (view instanceof TextView) {
                TextView textView = ((TextView) view);
                text = textView.getText();
                // toString stores a String rather than the live Editable, so later edits do not
                // change lastText; a non-TextView stores "".
                lastText = text != null ? text.toString() : null;
            } else {
                lastText = text.toString();
            }

        }

    }
}
