package com.soltefen.mobile.viewhook;

import android.app.Activity;
import android.view.View;

import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events.processing.types.EventTypes;
import com.soltefen.mobile.ui.config.ViewConfig;

/**
 * A hooked view's content view, plus its tag, visibility, hook state, owning activity, config and
 * event dispatch.
 */
public interface HookTarget extends ContentViewProvider {

    String getTag();

    View getView();
    boolean isVisible();
    boolean isHooked();
    Activity getActivity();

    void dispatchEvent(EventTypes.EventType eventType, EventInfo event);

    ViewConfig getConfig();
}
