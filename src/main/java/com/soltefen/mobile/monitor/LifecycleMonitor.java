/*
 * Times activities and fragments through their lifecycle callbacks and reports one PageUnload
 * event per activity. An activity's metrics are keyed by its hashCode and fragment metrics by
 * fragment name, each held in a ViewMetrics. visibleTimer runs from creation until the resume
 * callback, and pausedTimer runs from resume until pause. When an action ends, the activity's
 * metrics and all fragment metrics collected so far are sent together. After onStop, every handler
 * except onActivityDestroyed returns at once.
 */
package com.soltefen.mobile.monitor;

import android.app.Activity;

import androidx.appcompat.app.m.SdkHelpers;

import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.events3.ActivityActionListener;
import com.soltefen.mobile.events3.ActivityEventListener;
import com.soltefen.mobile.events3.FragmentEventListener;
import com.soltefen.mobile.events3.LifecycleListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.viewstack.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

/**
 * This class will get an activity/fragment lifecycle events and report on them
 */
public class LifecycleMonitor implements ActivityEventListener, ActivityActionListener, LifecycleListener, FragmentEventListener
{
    public static final Logger logger = LoggerFactory.getLogger(LifecycleMonitor.class);

    // Maps from activity hashcode to metrics
    public Map<Integer, ViewMetrics> activityMetrics = new HashMap<>();
    // Map of current fragments running, key is the fragment name
    public Map<String, ViewMetrics> fragmentMetrics = new HashMap<>();

    /**
     * Volatile so that onStop called on one thread is seen by callbacks on another. Nothing shown
     * sets it back to true.
     */
    public volatile boolean enabled = true;

    public EventListener eventSink;


    public LifecycleMonitor(EventListener es)
    {
        eventSink = es;
    }

    @Override
    public void onActivityDestroyed(Object activity, Activity monitoredActivity, String name)
    {
        // Only logs. Activity metrics are removed in onActionEnded, not here, and this runs even
        // when disabled.
        logger.log('d', "onActivityDestroyed:'%s'", name);
    }

    @Override
    public void onActivityCreated(Object activity, Activity monitoredActivity, String name)
    {
        if (!enabled)
        {
            return;
        }
        startActivityMetrics(monitoredActivity);
    }

    @Override
    public void onFragmentCreated(String fragmentName)
    {
        if (!enabled)
        {
            return;
        }
        // A second creation event with the same name replaces the earlier metrics, and its timings
        // are lost.
        ViewMetrics fm = new ViewMetrics();
        fm.visibleTimer.start();
        fragmentMetrics.put(fragmentName, fm);
    }

    @Override
    public void onFragmentStarted(String fragmentName)
    {
        if (!enabled)
        {
            return;
        }
        ViewMetrics fm = fragmentMetrics.get(fragmentName);
        // Metrics are only created when missing. A started fragment that already has metrics keeps
        // its running timer.
        if (fm == null)
        {
            //The expected path is that the fragment was created, started the visibleTimer and went to be paused
            //In the case that we missed the fragment creating event we will create the metrics object here
            fm = new ViewMetrics();
            fm.visibleTimer.start();
            fragmentMetrics.put(fragmentName, fm);
        }
    }

    @Override
    public void onFragmentResumed(String fragmentName, EventPayload event)
    {

    }

    @Override
    public void onFragmentStateChanged(String fragmentName, EventPayload event)
    {
        if (!enabled)
        {
            return;
        }
        ViewMetrics fm = fragmentMetrics.get(fragmentName);
        if (fm != null)
        {
            // Same visible-to-paused switch as onActivityResumed does for activities.
            fm.visibleTimer.stop();
            fm.pausedTimer.start();
        }
        else
        {
            logger.log('w', "onFragmentAppear: Fragment '%s' not found", fragmentName);
        }
    }

    @Override
    public void onActionEnded(Object activity, Activity monitoredActivity, String name)
    {
        if (!enabled)
        {
            return;
        }

        // Removing the entry means a later event for this activity logs "not found" until it is
        // tracked again.
        ViewMetrics am = activityMetrics.remove(monitoredActivity.hashCode());
        Map<String, ViewMetrics> fragments = fragmentMetrics;
        // The map is swapped rather than cleared, so the map placed in the payload is not changed
        // by later fragment events. Fragment metrics are dropped even when the activity is not
        // found.
        fragmentMetrics = new HashMap<>();

        if (am != null)
        {
            // Stops the paused interval here in case no pause callback came before the action
            // ended.
            am.pausedTimer.stop();

            Class<?> activityClass = monitoredActivity.getClass();
            // The name comes from SdkHelpers.simpleName, while the "not found" logs use
            // getClass().getSimpleName().
            String activityName = SdkHelpers.simpleName(monitoredActivity);
            EventPayload payload = new EventPayload("PageUnload");
            payload.viewClass = activityClass;
            payload.label = activityName;
            payload.attributes.put("PageUnloadMetrics", am);
            // Carries every fragment recorded since the last action ended, whichever activity they
            // belonged to.
            payload.attributes.put("PageUnloadFragmentsMetrics", fragments);
            //Set page unload
            eventSink.onEvent(EventListener.EventType.PageUnload, payload);
        }
        else
        {
            logger.log('w', "onActivityStopped: Activity '%s' not found", monitoredActivity.getClass().getSimpleName());
        }

    }

    @Override
    public void onActionUpdated(Object activity, Activity monitoredActivity, String name)
    {
    }

    @Override
    public void onActivityPaused(Object activity, Activity monitoredActivity, String name)
    {
        if (!enabled)
        {
            return;
        }

        ViewMetrics am = activityMetrics.get(monitoredActivity.hashCode());
        if (am != null) {
            am.pausedTimer.stop();
        }
        else
        {
            logger.log('w', "onActivityPaused: Activity '%s' not found", monitoredActivity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActionStarted(Object activity, Activity monitoredActivity, String name)
    {
        if (!enabled)
        {
            return;
        }

        ViewMetrics am = activityMetrics.get(monitoredActivity.hashCode());
        // This covers activities whose creation callback was missed, or that were seen before but
        // already reported and removed by onActionEnded.
        if (am == null)
        {
            // Start tracking if the activity was not seen before
            startActivityMetrics(monitoredActivity);
        }
    }

    @Override
    public void onActivityResumed(Object activity, Activity monitoredActivity, String name)
    {
        if (!enabled)
        {
            return;
        }

        ViewMetrics am = activityMetrics.get(monitoredActivity.hashCode());
        if (am != null)
        {
            // visibleTimer thus measures creation (or a late start) up to resume, and pausedTimer
            // takes over from here.
            am.visibleTimer.stop();
            am.pausedTimer.start();
        }
        else
        {
            logger.log('w', "onActivityResumed: Activity '%s' not found", monitoredActivity.getClass().getSimpleName());
        }
    }

    @Override
    public void onFragmentPaused(String fragmentName, EventPayload event)
    {
        if (!enabled)
        {
            return;
        }
        ViewMetrics fm = fragmentMetrics.get(fragmentName);
        if (fm != null)
        {
            fm.pausedTimer.stop();
        }
        else
        {
            logger.log('w', "onFragmentPaused: Fragment '%s' not found", fragmentName);
        }
    }

    @Override
    public void onStart()
    {

    }

    @Override
    public void onStop()
    {
        // Stop reporting
        enabled = false;
    }

    @Override
    public void onConfigUpdate(ServiceLocator serviceLocator)
    {
    }

    /**
     * Replaces any metrics already stored under the activity's hashCode, so two activities with
     * equal hashes share one entry.
     */
    public final void startActivityMetrics(Activity activity)
    {
        ViewMetrics am = new ViewMetrics();
        am.visibleTimer.start();
        activityMetrics.put(activity.hashCode(), am);
    }

}
