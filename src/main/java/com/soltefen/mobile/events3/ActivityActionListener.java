/*
 * Callbacks for when an action starts, updates and ends, each passed a context, the activity and
 * aPropsOrName.
 */
package com.soltefen.mobile.events3;

import android.app.Activity;

public interface ActivityActionListener {
    void onActionStarted(Object context, Activity activity, String aPropsOrName);

    void onActionUpdated(Object context, Activity activity, String aPropsOrName);

    void onActionEnded(Object context, Activity activity, String aPropsOrName);
}
