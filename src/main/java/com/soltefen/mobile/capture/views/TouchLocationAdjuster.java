/*
 * Moves touch coordinates of events that happened in another window into the coordinate space the
 * view stack tracker reports as its top view. Which adjustment applies depends on the tracker's
 * current view type. After any trigger other than Debug, it stores the top view's width and height
 * as renderResolution in the device info JSON. Points are changed in place on the event, so later
 * processors see adjusted values.
 */
package com.soltefen.mobile.capture.views;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events.touch.PointerArray;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.viewstack.ViewStackTracker;
import com.soltefen.mobile.viewstack.ViewTypes;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.util.JsonUtils;

public class TouchLocationAdjuster extends EventProcessor {

    public static final Logger LOG = LoggerFactory.getLogger(TouchLocationAdjuster.class);
    public final ViewStackTracker viewStack;
    public final DeviceInfo deviceInfo;

    public TouchLocationAdjuster(ServiceLocator config) {
        super(config);
        viewStack = config.getService(2);
        deviceInfo = config.getService(13);
    }

    @Override
    public ProcessResult evaluate(EventInfo event, Trigger trigger) {
        // Debug events skip both the coordinate adjustment and the resolution update.
        if (Trigger.Debug == trigger) {
            return ProcessResult.Processed;
        }
        View topView = viewStack.getTopView();
        ViewTypes.ViewType typeView = viewStack.currentType();
        if (Trigger.Touch == trigger) {
            // View type ordinals other than 1, 2 and 3 leave the coordinates untouched.
            switch (typeView.ordinal()) {
                case 2:
                    Point location;
                    View popupRootView = event.rootView;
                    if (popupRootView != null) {
                        Rect popupWindowRect = ViewUtils.getScreenBounds(popupRootView);
                        location = new Point(popupWindowRect.left, popupWindowRect.top);
                        // Adds the root view's screen top-left: a touch at (10, 20) in a root at
                        // (100, 400) becomes (110, 420).
                        event.location.set(event.location.x + location.x, event.location.y + location.y);
                    } else {
                        LOG.log('w', "Root view for popup window is null!");
                    }
                    break;
                case 1:
                case 3:
                    View dialogRootView = event.rootView;
                    if (dialogRootView != null) {
                        // Both bounds are in screen coordinates, so their top-left difference maps
                        // a point from one root into the other.
                        Rect topRootBounds = ViewUtils.getScreenBounds(topView);
                        Rect dialogRootBound = ViewUtils.getScreenBounds(dialogRootView);
                        adjustTouchPoint(event.location, topRootBounds, dialogRootBound);
                        if (EventAction.isScroll(event.action)) {
                            // The casts require PointerArray instances, and endPoints must hold at
                            // least startPoints.count points.
                            PointerArray startPoints = (PointerArray) event.startPointers;
                            PointerArray endPoints = (PointerArray) event.endPointers;
                            for (int i = 0; i < startPoints.count; i++) {
                                Point startPoint = startPoints.points[i];
                                Point endPoint = endPoints.points[i];
                                // Start point 0 is left as it is while every end point is shifted.
                                if (i > 0) {
                                    adjustTouchPoint(startPoint, topRootBounds, dialogRootBound);
                                }
                                adjustTouchPoint(endPoint, topRootBounds, dialogRootBound);
                            }
                        }
                    }
                    break;
            }
        }
        // updating device info with the current size of the root view
        if (topView == null) {
            LOG.log('e', "Cant update render size root view is null");
        } else {
            // Before layout, width and height are 0, and that value is stored as well.
            Point renderResolution = new Point(topView.getWidth(), topView.getHeight());
            JsonUtils.safePutObject(deviceInfo.json, "renderResolution", JsonUtils.pointToJson(renderResolution));
        }
        return ProcessResult.Processed;
    }

    public final void adjustTouchPoint(Point touchPoint, Rect topViewRect, Rect dialogViewRect) {
        int touchX = touchPoint.x;
        int touchY = touchPoint.y;
        // A touch at (100, 200) with the top view at (0, 0) and the dialog at (50, 300) becomes
        // (150, 500).
        int adjustedX = touchPoint.x + (dialogViewRect.left - topViewRect.left);
        int adjustedY = touchPoint.y + (dialogViewRect.top - topViewRect.top);
        LOG.log('d', "Adjusting touch location from (%d, %d) to (%d, %d)", touchX, touchY, adjustedX, adjustedY);
        touchPoint.set(adjustedX, adjustedY);
    }
}
