/*
 * Flags a zoom in or zoom out gesture as a ZOOM signal when the target cannot zoom by itself.
 * Targets that can zoom are a WebView, an ImageView with MATRIX scale type, or a view where it or
 * one of its nearest five ancestors implements OnScaleGestureListener. execute only stores the
 * signal.
 */
package com.soltefen.mobile.capture.views;

import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.SignalDetails;
import com.soltefen.mobile.view.ViewUtils;

/**
 * Produces {@link SignalDetails} of type {@link SignalDetails.SignalType#ZOOM}.
 */
public class ZoomProcessor implements StruggleDetectionProcessor.EventTask {


    @Override
    public boolean accepts(EventInfo info) {
        boolean accepted = (EventAction.ZoomIn == info.action || (EventAction.ZoomOut == info.action));
        boolean zoomableView = false;
        if (accepted) {
            View v = info.view;
            boolean isImageView = (v instanceof ImageView);

            // Web views and matrix scaled images handle zooming by themselves.
            zoomableView = (v instanceof WebView) || (isImageView && (ImageView.ScaleType.MATRIX == ((ImageView) info.view).getScaleType()));

            if (!zoomableView) {
                // Find first parent that handles scale gestures.
                View parent = v;
                // At k = 0 this checks the view itself, then moves up at most five parents and
                // stops at null or at a listener. If the grandparent implements the listener, the
                // loop stops there, so the gesture is not accepted.
                for (int k = 0; k < 5 && null != parent && !(parent instanceof ScaleGestureDetector.OnScaleGestureListener); k++) {
                    parent = ViewUtils.getParentGroup(parent);
                }
                zoomableView = (parent instanceof ScaleGestureDetector.OnScaleGestureListener);
            }
            // A null view matches no check, so it is accepted.
            accepted &= !zoomableView;
        }

        StruggleDetectors.LOG.log('d', "zoom accept %s", accepted);
        return accepted;
    }

    @Override
    public void execute(EventInfo info) {
        StruggleDetectors.LOG.log('d', "ZOOM action %s", SignalDetails.SignalType.ZOOM);
        info.signal = new SignalDetails(SignalDetails.SignalType.ZOOM, Boolean.TRUE, null);
    }

    public ZoomProcessor(StruggleDetectors detectors) {
    }

    @Override
    public String toString() {
        return "zoom";
    }

}
