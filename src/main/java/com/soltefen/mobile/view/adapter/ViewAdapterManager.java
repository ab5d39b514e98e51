/*
 * Keeps an ordered list of adapters for EditText, WebView and hash tracking, and scans each newly
 * created activity's view tree breadth first, offering every view to each adapter that accepts its
 * class. When an action ends, the adapter found for the focused view is asked to release it, which
 * for an EditText flushes its pending focus report. matches instead adapts a single view with only
 * the first accepting adapter. Loading a configuration whose excluded actions include SetText
 * removes the EditText adapter for good.
 */
package com.soltefen.mobile.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.concurrent.UiThreadExecutor;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events3.ActivityActionListener;
import com.soltefen.mobile.events3.ActivityEventListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.view.ViewTreeWalkers;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.ViewVisitor.ViewVisitorBase;
import com.soltefen.mobile.view.ViewVisitor.VisitResult;
import com.soltefen.mobile.webview.event.DomEventProcessor;
import com.soltefen.mobile.viewstack.ViewStackTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class ViewAdapterManager implements ViewPredicate, ActivityEventListener, ActivityActionListener, ConfigListener{

    public static final Logger LOG = LoggerFactory.getLogger(ViewAdapterManager.class);

    /**
     * Order matters because findAdapter returns the first adapter whose accepts is true.
     */
    public Collection<ViewAdapter> adapters;

    public ViewScanAdapter viewScanner = new ViewScanAdapter();

    @Override
    public void onActivityCreated(Object wrapped, Activity activity, String name) {
        View current = ViewUtils.getRootView(activity.getWindow());

        // Only a ViewGroup root is scanned; any other root, or null, skips scanning for that
        // activity.
        if (current instanceof ViewGroup) {
            LOG.log('i', "begin views scanning started at %d", System.currentTimeMillis());
            ViewTreeWalkers.getInstance();
            new ViewTreeWalkers.BreadthFirstWalker().traverse(current, viewScanner);
            LOG.log('i', "view scanning ended at %d", System.currentTimeMillis());
        }
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    @Override
    public void onActionStarted(Object wrapped, Activity activity, String name) {
    }

    @Override
    public void onActionUpdated(Object wrapped, Activity context, String name) {

    }

    @Override
    public void onActionEnded(Object wrapped, Activity activity, String name) {

        // let the adapter of the focused view report its pending focus state
        View current = activity.getCurrentFocus();
        if (current == null) {
            return;
        }
       // For an EditText this resolves to EditTextAdapter; other view types usually find no
       // adapter or one whose release returns false.
       ViewAdapter selected = findAdapter(current.getClass());

       if(selected != null) {
           selected.release(current);
       }
    }

    @Override
    public void onActivityResumed(Object wrapped, Activity activity, String name) {

    }

    @Override
    public void onActivityPaused(Object wrapped, Activity activity, String name) {

    }

    @Override
    public void onActivityDestroyed(Object wrapped, Activity activity, String name) {
        LOG.log('d', "onActivityAppear");
    }

    public class ViewScanAdapter extends ViewVisitorBase {

        @Override
        public VisitResult visitView(View view) {
            // Unlike matches, every accepting adapter gets the view here, not just the first.
            for (ViewAdapter viewAdapter : adapters) {
                if (viewAdapter.accepts(view.getClass())) {
                    if (viewAdapter.adapt(view)) {
                        LOG.log('i', "View adapted type:%s hash:%d", view.getClass().getSimpleName(), view.hashCode());
                    }
                }
            }
            // Continue is returned whatever adapt reported, so a view that was already adapted
            // does not stop the walk.
            return VisitResult.Continue;
        }
    }

    public ViewAdapterManager(EventListener eventBus, UiThreadExecutor sessionNotifier, DomEventProcessor jsEventBuilder, ViewStackTracker viewStackTracker) {
        adapters = new ArrayList<>();
        // EditText is registered first; after load removes it, EditText views find no adapter.
        adapters.add(new EditTextAdapter(eventBus, viewStackTracker));
        adapters.add(new WebViewAdapter(jsEventBuilder, sessionNotifier));
        ViewAdapter hashAdapter = new HashViewAdapter();
        adapters.add(hashAdapter);
    }

    @Override
    public boolean matches(View view) {
        ViewAdapter adapter = findAdapter(view.getClass());
        if (adapter != null) {
            // A false adapt result, such as for a view that is already adapted, makes matches
            // return false even though an adapter accepted the view.
            if (adapter.adapt(view)) {
                LOG.log('i',"view adapted type:%s hash:%d", view.getClass().getSimpleName(), view.hashCode());
                return true;
            }
        }
        return false;
    }

    public final ViewAdapter findAdapter(Class<?> viewClazz) {
        for (ViewAdapter adapter : adapters) {
            if (adapter.accepts(viewClazz)) {
                return adapter;
            }
        }
        return null;
    }

    @Override
    public void load(ConfigNode configuration) {
        // A missing key yields an empty set, so nothing is removed.
        Collection<?> excludes = configuration.getSet("excludedActions", Collections.emptySet());
        if (excludes.contains(EventAction.SetText)) {
            Iterator<ViewAdapter> adapterIterator = adapters.iterator();
            while(adapterIterator.hasNext()){
                ViewAdapter adapter = adapterIterator.next();
                if(adapter instanceof EditTextAdapter){
                    // Removing through the iterator avoids a ConcurrentModificationException;
                    // nothing here adds the adapter back when a later configuration drops SetText.
                    adapterIterator.remove();
                }
            }
        }
    }
}
