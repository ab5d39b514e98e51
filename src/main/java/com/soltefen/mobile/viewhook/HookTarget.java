/*
 * Contract for a hookable element: on top of ContentViewProvider it exposes a tag, view, activity,
 * visibility, hook state and a ViewType configuration, and it accepts events together with canvas
 * operations.
 */
package com.soltefen.mobile.viewhook;

import android.app.Activity;
import android.view.View;

import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.capture.views.BitmapRenderer;
import com.soltefen.mobile.viewstack.ViewTypes.ViewType;

public interface HookTarget extends ContentViewProvider {

    String getTag();

    View getView();
    boolean isVisible();
    boolean isHooked();
    Activity getActivity();

    void dispatchEvent(BitmapRenderer.CanvasOps canvasOps, EventInfo event);

    ViewType getConfig();
}
