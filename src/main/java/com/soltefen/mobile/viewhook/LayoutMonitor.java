/*
 * One-shot layout watchers. Each listener adds itself to its view's ViewTreeObserver when
 * constructed. On the first global layout it removes itself, clears its references, and then
 * notifies processors held by the enclosing monitor. Fragment listeners call
 * onFragmentStateChanged on each reportProcessors entry, and activity listeners call
 * onActivityDestroyed on each activityProcessors entry. The listener classes are inner classes, so
 * they read these lists from the monitor instance that created them.
 */
package com.soltefen.mobile.viewhook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.events3.ActivityEventListener;
import com.soltefen.mobile.events3.FragmentEventListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects the first global layout of an activity window or a fragment view and notifies the registered processors.
 */
public class LayoutMonitor {
    public static final Logger LOG = LoggerFactory.getLogger(BaseLayoutListener.class);

    public FragmentLayoutListener fragmentListener;
    public ActivityLayoutListener activityListener;
    /**
     * Both lists are iterated directly inside layout callbacks; adding or removing entries from
     * inside a processor throws ConcurrentModificationException.
     */
    public List<ActivityEventListener> activityProcessors = new ArrayList<>();
    public List<FragmentEventListener> reportProcessors = new ArrayList<>();


    public abstract static class BaseLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public View view;
        public String tag;
        public boolean active;

        /**
         * Registration happens in the constructor, so view must be non-null and the listener is
         * live as soon as it is built; active is set only after registration.
         */
        public BaseLayoutListener(View view, String tag) {
            this.view = view;
            this.tag = tag;
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
            active = true;
        }
    }

    public class FragmentLayoutListener extends BaseLayoutListener {
        public EventPayload fragmentInfo;

        public FragmentLayoutListener(String tag, EventPayload f) {
            // f.rootView is the watched view; a null root view fails in the base constructor.
            super(f.rootView, tag);
            fragmentInfo = f;
            LOG.log('d',"Added FragmentLayoutMonitor for Fragment %s", tag);
        }

        @TargetApi(16)
        public void removeListener() {
            try {
                LOG.log('d',"removing listener from fragment %s", tag);
                // removeOnGlobalLayoutListener needs API 16, hence @TargetApi(16). If removal
                // throws, for example on an observer that is no longer alive, the catch logs it
                // and the fields below are not cleared.
                boolean removeListener = view != null && view.getViewTreeObserver() != null;
                if (removeListener) {
                    LOG.log('d',"dismissing GlobalLayoutListener from fragment %s", tag);
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // With view null, a repeated removeListener call skips the observer step.
                view = null;
                active = false;
                fragmentInfo = null;
            } catch (Throwable e) {
                LOG.logException('e', "Unexpected error", e);
            }
        }

        @Override
        public void onGlobalLayout() {
            LOG.log('d', "Window layout is visible for window %s", tag);
            // Copied before removeListener nulls fragmentInfo, so the processors still receive the
            // payload.
            EventPayload mFragmentInfo = fragmentInfo;
            removeListener();
            // Each processor has its own try, so one failure is logged and the remaining
            // processors still run.
            for (FragmentEventListener reportProcessor : reportProcessors) {
                try {
                    reportProcessor.onFragmentStateChanged(tag, mFragmentInfo);
                    LOG.log('d',"report activity loaded task for activity %s to be processed by %s", tag, reportProcessor);
                } catch (Throwable e) {
                    LOG.logException('s', "Unexpected error for activity %s to be processed by %s ", e, tag, reportProcessor);
                }
            }
        }
    }


    public class ActivityLayoutListener extends BaseLayoutListener {
        public Activity activity;

        public ActivityLayoutListener(View view, Activity a) {
            // The root of the given view is watched, not the view itself, and the tag is computed
            // from the activity by a helper call.
            super(view.getRootView(),androidx.appcompat.app.m.SdkHelpers.simpleName(a));
            activity = a;
        }

        @TargetApi(16)
        public void removeListener() {
            try {
                LOG.log('d',"removing listener from window of activity %s", tag);
                boolean removeListener = view != null && view.getViewTreeObserver() != null;
                if (removeListener) {
                    LOG.log('d',"dismissing GlobalLayoutListener from window of activity %s", tag);
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                view = null;
                active = false;
                activity = null;
            } catch (Throwable e) {
                LOG.logException('e', "Unexpected error", e);
            }
        }

        @Override
        public void onGlobalLayout() {
            // Same ordering as the fragment case: the activity is kept here before removeListener
            // clears the field.
            Activity mActivity = activity;
            removeListener();
            for (ActivityEventListener activityProcessor : activityProcessors) {
                try {
                    // Passes this listener, the activity captured above and the tag computed at
                    // construction.
                    activityProcessor.onActivityDestroyed(this,mActivity,tag);
                } catch (Throwable e) {
                    LOG.logException('s', "Unexpected error for activity %s to be processed by %s ", e, tag, activityProcessor);
                }
            }
        }
    }

}
