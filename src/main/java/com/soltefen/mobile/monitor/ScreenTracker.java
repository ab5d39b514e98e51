/*
 * Listens for activity, action, fragment and configuration events and keeps a time-ordered list of
 * visited page names. trackPage appends a page or, when the name repeats the last one, refreshes
 * that entry's timestamp instead, so the list's last element is the current page. load reads the
 * render delay from configuration. Only trackPage and load change state after construction.
 */
package com.soltefen.mobile.monitor;

import android.app.Activity;
import android.text.TextUtils;

import com.soltefen.mobile.events3.ActivityActionListener;
import com.soltefen.mobile.events3.ActivityEventListener;
import com.soltefen.mobile.events3.FragmentEventListener;
import com.soltefen.mobile.concurrent.TaskScheduler;
import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.events.NamedTimestamp;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.viewstack.ViewStackTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ScreenTracker implements ActivityEventListener, ActivityActionListener, FragmentEventListener, ConfigListener {

    public static final Logger logger = LoggerFactory.getLogger(ScreenTracker.class);

    public final ViewStackTracker viewStackTracker;
    public final EventListener eventSink;
    public final TaskScheduler taskScheduler;

    /**
     * Synchronized list of pages in visit order; its last entry is the current page, and no two
     * adjacent entries share a name when it is filled only through trackPage.
     */
    public List<NamedTimestamp> pages;
    /**
     * Matches the value load gives when the key is absent: 700 + 50 = 750 ms.
     */
    public long renderDelayMs = 750L;

    public boolean enabled;


    /**
     * Records a page. If it is already the current page, only its timestamp is refreshed.
     *
     * @param name page name; empty names are ignored
     */
    public void trackPage(String name) {
        // Null and empty names are both rejected by TextUtils.isEmpty, leaving the list unchanged.
        if (!TextUtils.isEmpty(name)) {
            String currentPage = null;
            // With an empty list currentPage stays null, so the first name always falls through to
            // the append branch.
            if (!pages.isEmpty()) {
                currentPage = pages.get(pages.size() - 1).name;
            }

            if (name.equals(currentPage)) {
                // Tracking "Home" twice in a row leaves one entry whose startTime moves to the
                // second call's time.
                pages.get(pages.size() - 1).startTime = System.currentTimeMillis();
            } else {
                pages.add(new NamedTimestamp(name, System.currentTimeMillis()));
            }

        }
    }

    public ScreenTracker(EventListener eventSink, ViewStackTracker stack, TaskScheduler taskScheduler, boolean enabled) {
        this.eventSink = eventSink;
        this.viewStackTracker = stack;
        this.taskScheduler = taskScheduler;
        // Wrapped so that individual add and get calls from different threads are serialized on
        // the list.
        pages = Collections.synchronizedList(new ArrayList<NamedTimestamp>());
        this.enabled = enabled;
    }

    @Override
    public void load(ConfigNode node) {
        // Adds 50 ms to the configured delay; a configured 1000 gives 1050.
        renderDelayMs = node.getLong("screenRenderTimeDelayMs", 700L) + 50L;
    }

    @Override
    public void onActionStarted(Object o, Activity activity, String s) {

    }

    @Override
    public void onActionUpdated(Object o, Activity activity, String s) {

    }

    @Override
    public void onActionEnded(Object o, Activity activity, String s) {

    }

    @Override
    public void onActivityCreated(Object o, Activity activity, String s) {

    }

    @Override
    public void onActivityResumed(Object o, Activity activity, String s) {
        if (!viewStackTracker.backgroundFlag.get()) {
            boolean isEnabled = enabled;
        }
    }


    @Override
    public void onActivityPaused(Object o, Activity activity, String s) {

    }

    @Override
    public void onActivityDestroyed(Object o, Activity activity, String s) {

    }

    @Override
    public void onFragmentCreated(String s) {

    }

    @Override
    public void onFragmentResumed(String s, EventPayload eventPayload) {

    }

    @Override
    public void onFragmentPaused(String s, EventPayload eventPayload) {

    }

    @Override
    public void onFragmentStarted(String s) {

    }

    @Override
    public void onFragmentStateChanged(String s, EventPayload eventPayload) {

    }

    @Override
    public Collection<Integer> getConfigTypes() {
        // Returns the shared ConfigNode.ALL_CONFIG_TYPES instance itself, not a copy.
        return ConfigNode.ALL_CONFIG_TYPES;
    }
}
