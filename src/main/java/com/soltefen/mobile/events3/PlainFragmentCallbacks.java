/*
 * Bridges framework fragment lifecycle callbacks to a FragmentEventDispatcher. Created and started
 * events pass only the fragment's simple name, while paused and resumed also carry an EventPayload
 * built by createEvent. Null fragments and instances of excludedClass are skipped.
 */
package com.soltefen.mobile.events3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.m.SdkHelpers;

import com.soltefen.mobile.FlutterViewProvider;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.util.Guard;
import com.soltefen.mobile.util.ReflectionUtils;

@SuppressLint("NewApi")
public class PlainFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

    public FragmentEventDispatcher dispatcher;
    /**
     * Resolved once in the constructor; it is null when the flag is off or resolution fails, and
     * null disables exclusion.
     */
    public Class excludedClass;

    public PlainFragmentCallbacks(FragmentEventDispatcher dispatcher, boolean isPageLessFeatureEnabled) {
        this.dispatcher = dispatcher;
        Class cls;
        try {
            // Any Throwable, including a failed cast of the reflective result to Class, leaves the
            // class null.
            cls = (isPageLessFeatureEnabled ? (Class) ReflectionUtils.invokeStaticMethod(Guard.class) : null);
        } catch (Throwable t) {
            cls = null;
        }
        excludedClass = cls;
    }

    public final boolean isExcluded(Fragment f) {
        try {
            // An error during the check counts as not excluded, so the fragment is still reported.
            return null != excludedClass && excludedClass.isInstance(f);
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        if (null != f && !isExcluded(f)) {
            dispatcher.notifyCreated(SdkHelpers.simpleName(f));
        }
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        if (null != f && !isExcluded(f)) {
            dispatcher.notifyPaused(SdkHelpers.simpleName(f), createEvent(f));
        }
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        if (null != f && !isExcluded(f)) {
            // The name goes through event.name, which createEvent sets to the fragment's simple
            // name.
            dispatcher.notifyResumed(createEvent(f));
        }
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        if (null != f && !isExcluded(f)) {
            dispatcher.notifyStarted(SdkHelpers.simpleName(f));
        }
    }

    /**
     * Every event is named FragmentLoaded, whether it is sent for a pause or a resume; without an
     * activity, viewClass and rootView stay null.
     */
    public static EventPayload createEvent(Fragment fragment) {
        Activity parent;
        Activity activity = null;
        parent = fragment.getActivity() != null ? fragment.getActivity() : null;
        Class cls = parent != null ? parent.getClass() : null;
        View v = fragment.getView();
        View root = fragment.getActivity()!=null && fragment.getActivity().getWindow() != null ? fragment.getActivity().getWindow().getDecorView() : null;
        // The id is -1 unless the fragment is a FlutterViewProvider with a positive id, so an id of 0
        // also yields -1.
        int flutterId = fragment instanceof FlutterViewProvider && ((FlutterViewProvider) fragment).getFlutterViewId() > 0
                ? ((FlutterViewProvider) fragment).getFlutterViewId() : -1;
        activity = parent;
        final String property = SdkHelpers.simpleName(fragment);
        final String label = SdkHelpers.simpleName(activity);
        EventPayload event = new EventPayload("FragmentLoaded");
        event.viewClass = cls;
        event.label = label;
        event.name = property;
        event.rootView = root;
        event.view = v;
        // Always added, so listeners can read it even for fragments that are not Flutter
        // providers, where it is -1.
        event.attributes.put("flutterViewId", flutterId);
        return event;
    }

    @Override
    public String toString() {
        return "Glassbox Plain Fragment Lifecycle Callbacks";
    }
}
