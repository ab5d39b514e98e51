package com.soltefen.mobile.events3;

import android.app.Activity;
import android.os.Bundle;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.viewstack.ViewStackTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards lifecycle callbacks to two listener groups. activityListeners get created, started and
 * resumed. lifecycleListeners get paused, stopped and destroyed. CopyOnWriteArrayList lets
 * listeners be added while a callback is iterating; the running loop sees the older snapshot.
 */
public class ActivityLifecycleDispatcher extends ActivityCallbacksAdapter {

    public static final Logger LOG = LoggerFactory.getLogger(ActivityLifecycleDispatcher.class);

    public List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
    public List<ActivityActionListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    public ViewStackTracker windowTracker;

    public ActivityLifecycleDispatcher(ViewStackTracker windowTracker) {
        this.windowTracker = windowTracker;
    }

    /**
     * Callback that informs an Activity was created.
     * @param activity Activity that is created
     * @param savedInstanceState saved state with extra
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The super call logs the event before any listener runs.
        super.onActivityCreated(activity, savedInstanceState);
        for (ActivityEventListener listener : activityListeners) {
            // Each listener is isolated, so one that throws does not stop the rest or reach the
            // app's lifecycle call.
            try {
                listener.onActivityCreated(this, activity, androidx.appcompat.app.m.SdkHelpers.simpleName(activity));
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on activity created event", e, listener);
            }
        }
    }

    /**
     * Callback that informs Activity is about to de-initialized
     * @param activity Activity that is destroyed
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        for (ActivityEventListener listener : activityListeners) {
            try {
                listener.onActivityDestroyed(this, activity, androidx.appcompat.app.m.SdkHelpers.simpleName(activity));
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on activity destroyed event", e, listener);
            }
        }
    }

    /**
     * Callback that informs Activity loses focus and will no longer receive user input.
     * @param activity Activity
     */
    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        for (ActivityEventListener listener : activityListeners) {
            try {
                listener.onActivityPaused(this, activity, androidx.appcompat.app.m.SdkHelpers.simpleName(activity));
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on activity paused event", e, listener);
            }
        }
    }

    /**
     * Callback that informs Activity is in the foreground of the device's screen and is visible to the user
     *
     * @param activity Activity that is resumed ( brought to foreground)
     */
    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);

        // The foreground flag is cleared before the foreground listeners run, and they fire only
        // on a background-to-foreground change.
        ViewStackTracker tracker = windowTracker;
        boolean wasInBackground = tracker.inBackground;
        tracker.inBackground = false;
        if (wasInBackground) {
            for (ObjectStateListener listener : tracker.backgroundListeners) {
                listener.onObjectDetached(tracker);
            }
        }
        boolean settingCallbacks;
        if (activity == null) {
            settingCallbacks = false;
        } else {
            // Pending active events are dropped on every non-null resume, even if the activity
            // does not change.
            tracker.activeEvents.clear();
            // Listeners run only when the resumed activity is not already the tracker's top
            // activity, so resuming the same activity does not set its window callback again.
            settingCallbacks = !activity.equals(tracker.getTopActivity());
        }
        if (settingCallbacks) {
            LOG.log('i', "setting window callback for activity %s", activity.getLocalClassName());
            for (ActivityEventListener listener : activityListeners) {
                try {
                    listener.onActivityResumed(this, activity, androidx.appcompat.app.m.SdkHelpers.simpleName(activity));
                } catch (Exception e) {
                    LOG.logException('e', "Exception when notifying listener %s on activity resumed event", e, listener);
                }
            }
        }
    }

    /**
     * Callback that informs Activity is becoming visible to the user.
     *
     * @param activity Activity that is started
     */
    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        for (ActivityActionListener listener : lifecycleListeners) {
            try {
                listener.onActionStarted(this, activity, androidx.appcompat.app.m.SdkHelpers.simpleName(activity));
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on activity started event", e, listener);
            }
        }
    }

    /**
     * Callback that informs Activity is no longer visible to the user.
     *
     * @param activity Activity that is stopped
     */
    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        for (ActivityActionListener listener : lifecycleListeners) {
            try {
                listener.onActionEnded(this, activity, androidx.appcompat.app.m.SdkHelpers.simpleName(activity));
            } catch (Exception e) {
                LOG.logException('e', "Exception when notifying listener %s on activity stopped event", e, listener);
            }
        }
    }

    /**
     * Null listeners are ignored; duplicates are added again.
     */
    public void addActivityListener(ActivityEventListener l) {
        if (l != null) {
            LOG.log('i', "New Activity loaded listener %s added", l);
            activityListeners.add(l);
        }
    }

    /**
     * Null listeners are ignored; duplicates are added again.
     */
    public void addLifecycleListener(ActivityActionListener l) {
        if( l != null ){
            LOG.log('i', "New Activity removed listener %s added", l);
            lifecycleListeners.add(l);
        }
    }
}
