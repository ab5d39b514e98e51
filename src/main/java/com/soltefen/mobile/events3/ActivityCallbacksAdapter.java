package com.soltefen.mobile.events3;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Every callback only logs at debug level through the dispatcher's logger. Subclasses override
 * what they need and call super to keep the log line. onActivitySaveInstanceState is not
 * overridden by the dispatcher, so it only logs.
 */
public abstract class ActivityCallbacksAdapter implements Application.ActivityLifecycleCallbacks {

    /**
     * Callback that informs an Activity was created.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        ActivityLifecycleDispatcher.LOG.log('d', "Activity %s created",activity.getLocalClassName());
    }

    /**
     * Callback that informs Activity is about to de-initialized
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityLifecycleDispatcher.LOG.log('d', "Activity %s destroyed",activity.getLocalClassName());
    }

    /**
     * Callback that informs Activity loses focus and will no longer receive user input.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        ActivityLifecycleDispatcher.LOG.log('d', "Activity %s paused",activity.getLocalClassName());
    }

    /**
     * Callback that informs Activity is in the foreground of the device's screen and is visible to the user
     */
    @Override
    public void onActivityResumed(Activity activity) {
        ActivityLifecycleDispatcher.LOG.log('d', "Activity %s resumed",activity.getLocalClassName());
    }

    /**
     * Callback that informs when Activity state is about to be saved.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        ActivityLifecycleDispatcher.LOG.log('d', "onActivitySaveInstanceState %s" , activity.getLocalClassName());
    }

    /**
     * Callback that informs Activity is becoming visible to the user.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        ActivityLifecycleDispatcher.LOG.log('d', "Activity %s started",activity.getLocalClassName());
    }

    /**
     * Callback that informs Activity is no longer visible to the user.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        ActivityLifecycleDispatcher.LOG.log('d', "Activity %s stopped",activity.getLocalClassName());
    }
}
