/*
 * Callbacks for an activity being created, resumed, paused and destroyed, each given a context
 * object, the activity and aPropsOrName.
 */
package com.soltefen.mobile.events3;

import android.app.Activity;

public interface ActivityEventListener {
    void onActivityCreated(Object context, Activity activity, String aPropsOrName);

    void onActivityResumed(Object context, Activity activity, String aPropsOrName);

    void onActivityPaused(Object context, Activity activity, String aPropsOrName);

    void onActivityDestroyed(Object context, Activity activity, String aPropsOrName);
}
