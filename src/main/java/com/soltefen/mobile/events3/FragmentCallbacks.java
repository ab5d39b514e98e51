/*
 * Forwards AndroidX fragment lifecycle callbacks to a FragmentEventDispatcher, skipping null
 * fragments and those isExcluded matches. Created and started pass only the fragment's simple
 * name, resumed passes a FragmentLoaded payload from buildFragmentEvent, and paused passes both.
 * buildFragmentEvent gathers the hosting activity with its class and name, the fragment's own
 * view, the window's decor view and a Flutter view id.
 */
package com.soltefen.mobile.events3;

import android.view.View;

import com.soltefen.mobile.FlutterViewProvider;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.util.ReflectionUtils;

/**
 * AndroidX fragment lifecycle callbacks, builds the fragment load events.
 */
public class FragmentCallbacks extends androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks {

    public FragmentEventDispatcher monitor;

    public FragmentCallbacks(FragmentEventDispatcher monitor) {
        this.monitor = monitor;
    }

    /**
     * The fragment that Play services' API clients add to an activity to follow its lifecycle has no
     * page of its own, so it is left out, as PlainFragmentCallbacks leaves out the lifecycle's.
     */
    public final boolean isExcluded(androidx.fragment.app.Fragment f) {
        return ReflectionUtils.instance.isInstanceOf("com.google.android.gms.common.api.internal.LifecycleFragment", f);
    }

    public static EventPayload buildFragmentEvent(androidx.fragment.app.Fragment fragment) {
        // getActivity is null for a fragment not attached to an activity; then the activity class
        // and the decor view are null too, and the name lookup gets null.
        androidx.fragment.app.FragmentActivity hostingActivity = fragment.getActivity() != null ? fragment.getActivity() : null;
        Class hostingActivityClass = hostingActivity != null ? hostingActivity.getClass() : null;
        View contentView = fragment.getView();
        View decorView = fragment.getActivity() != null && fragment.getActivity().getWindow() != null ? fragment.getActivity().getWindow().getDecorView() : null;

        // Stays -1 unless the fragment is a FlutterViewProvider with a positive id; an id of 0
        // also leaves -1.
        int flutterViewId = -1;
        if (fragment instanceof FlutterViewProvider && ((FlutterViewProvider) fragment).getFlutterViewId() > 0) {
            flutterViewId = ((FlutterViewProvider) fragment).getFlutterViewId();
        }
        String fragmentName = androidx.appcompat.app.m.SdkHelpers.simpleName(fragment);
        String hostingActivityName = androidx.appcompat.app.m.SdkHelpers.simpleName(hostingActivity);
        EventPayload payload = new EventPayload("FragmentLoaded");
        // label and viewClass describe the hosting activity while name holds the fragment's name;
        // view is the fragment's content view, which is null before the fragment has created one.
        payload.viewClass = hostingActivityClass;
        payload.label = hostingActivityName;
        payload.name = fragmentName;
        payload.rootView = decorView;
        payload.view = contentView;
        payload.attributes.put("flutterViewId", flutterViewId);
        return payload;
    }

    @Override
    public void onFragmentCreated(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, android.os.Bundle savedInstanceState) {
        if (null != f && !isExcluded(f)) {
            monitor.notifyCreated(androidx.appcompat.app.m.SdkHelpers.simpleName(f));
        }
    }

    @Override
    public void onFragmentStarted(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
        if (null != f && !isExcluded(f)) {
            monitor.notifyStarted(androidx.appcompat.app.m.SdkHelpers.simpleName(f));
        }
    }

    @Override
    public void onFragmentResumed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
        if (null != f && !isExcluded(f)) {
            // A new payload is built on every resume, so it reflects the views at that moment.
            monitor.notifyResumed(buildFragmentEvent(f));
        }
    }

    @Override
    public void onFragmentPaused(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
        if (null != f && !isExcluded(f)) {
            // Pause builds its own fresh payload and sends it together with the fragment's name.
            monitor.notifyPaused(androidx.appcompat.app.m.SdkHelpers.simpleName(f), buildFragmentEvent(f));
        }
    }

    @Override
    public String toString() {
        return "Glassbox androidX Fragment Lifecycle Callbacks";
    }
}
