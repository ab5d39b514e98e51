/*
 * Keeps a ViewStackTracker in step with the app's windows: it hooks Activity windows, fragment
 * hosts, dialogs and popups through the WindowHooker, pushes a HookTarget from ViewElementFactory
 * for each hooked scope, and removes elements when windows are dismissed or released. Activities
 * arrive through the ActivityLoaded callback registered in the constructor and through
 * onActivityCreated, and fragments through onFragmentResumed. Other windows come through
 * verifyNewRoots, which rebuilds the whole stack from WindowRootFinder's current roots. Element
 * creation and hooking are serialized on lock, while direct edits of viewStack.viewStack
 * synchronize on viewStack. Screens ViewMaskingProvider marks sensitive are not hooked, and once
 * onStop runs no path starts new hooking.
 */
package com.soltefen.mobile.events3;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.FlutterViewProvider;
import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.events.callback.WindowCallbackWrapper;
import com.soltefen.mobile.errors.TaskScheduleException;
import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.concurrent.TaskScheduler;
import com.soltefen.mobile.viewstack.ViewElementFactory;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.viewstack.ViewStackTracker;
import com.soltefen.mobile.viewhook.HookException;
import com.soltefen.mobile.viewhook.HookTarget;
import com.soltefen.mobile.viewhook.LayoutMonitor;
import com.soltefen.mobile.viewhook.WindowHooker;
import com.soltefen.mobile.viewhook.WindowRootFinder;
import com.soltefen.mobile.viewstack.ViewTypes.ViewType;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;

/**
 * Implements a Screen event callback for {@link android.view.Window.Callback} approach.
 * Maintains WindowHooker during the Activity lifecycle.
 * Attaches/Detach lifecycle listeners and checks for window changes.
 */
public class WindowMonitor implements MonitorListener {

    public static final Logger LOG = LoggerFactory.getLogger(WindowMonitor.class);

    public final TaskScheduler scheduler;
    /**
     * Held by onFragmentResumed, hookActivity and onActivityDestroyed while they create and hook
     * elements; verifyNewRoots and the removal paths do not take it.
     */
    public final Object lock = new Object();
    public final WindowHooker windowCallbacks;
    public final WindowRootFinder rootResolver;
    public final LayoutMonitor hookTracker;
    public final EventListener eventDispatcher;
    public final ViewStackTracker viewStack;
    public final ViewElementFactory scopeResolver;
    public final ViewMaskingProvider screenRules;
    // cleared when monitoring stops, after that no window is hooked anymore
    public volatile boolean monitoring = true;
    /**
     * Passed unchanged to every hookObject call.
     */
    public final FragmentEventDispatcher hookOptions;

    public WindowMonitor(ViewStackTracker viewStack,
                         WindowHooker windowCallbacks,
                         WindowRootFinder rootResolver,
                         ObjectEventListener extraCallback,
                         LayoutMonitor hookTracker,
                         ViewMaskingProvider screenRules,
                         EventListener eventDispatcher,
                         TaskScheduler scheduler,
                         ViewElementFactory scopeResolver,
                         FragmentEventDispatcher hookOptions) {
        this.windowCallbacks = windowCallbacks;
        this.rootResolver = rootResolver;
        this.viewStack = viewStack;
        this.hookTracker = hookTracker;
        this.screenRules = screenRules;
        this.eventDispatcher = eventDispatcher;
        this.scheduler = scheduler;
        // These two writes wire the shared WindowHooker back to this monitor, replacing any
        // extraCallback and popupListener it held.
        this.windowCallbacks.extraCallback = extraCallback;
        this.windowCallbacks.popupListener = this;
        this.scopeResolver = scopeResolver;
        this.hookOptions = hookOptions;
        eventDispatcher.addCallback(EventListener.EventType.ActivityLoaded, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload eventPayload) {
                Activity sender = (Activity) eventPayload.attributes.get("ActivityLoaded");
                Activity lastActivity = viewStack.getTopActivity();
                // Skips an activity that is already on top of the stack, so an ActivityLoaded
                // event for the current top activity neither hooks nor pushes it again.
                if (lastActivity == null || !lastActivity.equals(sender)) {
                    hookActivity(sender);
                }
            }
        });
    }

    @Override
    public void onObjectResumed(Object sender) {
        LOG.log('v', "In onDismissed, sender: %s", sender);
        if (sender instanceof WindowCallbackWrapper) {
            Window.Callback cb = ((WindowCallbackWrapper) sender).delegate;
            // Dialog elements are removed later by a DismissTask on the scheduler and other
            // wrapped windows at once; both are removed by the wrapper's windowHash.
            if (cb instanceof Dialog) {
                // dialogs are removed from the stack through the scheduler
                postTask(TaskScheduler.TaskType.Event, new DismissTask(((WindowCallbackWrapper) sender).windowHash));
            } else {
                viewStack.removeElement(((WindowCallbackWrapper) sender).windowHash);
            }
        } else if (sender instanceof PopupWindow) {
            viewStack.removeElement(sender.hashCode());
            if (monitoring) {
                // The dismissed popup is excluded from the rescan, so it is not hooked and pushed
                // again if the finder still lists it.
                verifyNewRoots(Collections.<Object>singleton(sender));
            }
        }
    }

    public class DismissTask implements Runnable {

        /**
         * Captured when the task is built; run removes by this hash whenever the scheduler gets to
         * it.
         */
        public int viewHash;

        public DismissTask(int viewHash) {
            this.viewHash = viewHash;
        }

        @Override
        public void run() {
            viewStack.removeElement(viewHash);
        }
    }

    @Override
    public void onObjectReleased(Object sender) {
        // Acts only on API levels above 27 and only when the top element is a popup; emptiness is
        // checked again under the viewStack monitor before the top is popped.
        if (Build.VERSION.SDK_INT > 27 && viewStack.currentType().equals(ViewType.Popup)) {
            synchronized (viewStack) {
                if (!viewStack.viewStack.isEmpty()) {
                    HookTarget removed = viewStack.viewStack.pop();
                    ViewStackTracker.logger.log('d', "Removed view element from stack: %s", removed);
                }
            }
        }
    }

    /*
        Hooks the window hosting the resumed fragment and pushes its element to the view stack.
     */
    @Override
    public void onFragmentResumed(String screenName, EventPayload bundle) {
        if (!monitoring) {
            return;
        }
        synchronized (lock) {
            Pair<Object, Integer> scoping;
            // With no view, or a view whose context is not an Activity, as for a dialog fragment,
            // the scope gets a null owner and Flutter id -1.
            if (bundle.view == null || !(bundle.view.getContext() instanceof Activity)) {
                scoping = new Pair<>(null, -1);
            } else {
                Window window = ((Activity) bundle.view.getContext()).getWindow();
                scoping = resolveScope(window, window, bundle.getFlutterViewId());
            }
            HookTarget element = scopeResolver.createElement(scoping);
            // Keeps one fragment layout listener active: an active earlier one is removed before
            // the one for this screen is made, even when no element is created.
            if (hookTracker.fragmentListener != null && hookTracker.fragmentListener.active) {
                hookTracker.fragmentListener.removeListener();
            }
            hookTracker.fragmentListener = hookTracker.new FragmentLayoutListener(screenName, bundle);
            // if element could not be created than parent is sensitive
            if (element != null) {
                // A sensitive fragment is left unhooked, but its element is still pushed so the
                // stack keeps tracking the screen.
                if (!isSensitiveScreen(bundle.name)) {
                    //noinspection unchecked
                    windowCallbacks.hookObject(scoping.first, element, hookOptions);
                }
                viewStack.pushElement(element);
            }
        }
        // a dialog fragment's view is in the dialog's own window, which only a scan of the roots hooks
        if (bundle.view != null && !(bundle.view.getContext() instanceof Activity)) {
            verifyNewRoots(Collections.<Object>emptySet());
        }
    }

    public final void hookActivity(Activity sender) {
        if (!isMonitored(sender)) {
            return;
        }
        synchronized (lock) {
            // The activity's window is the scope owner; resolveScope takes the Flutter id from the
            // activity when it is a FlutterViewProvider.
            HookTarget element = scopeResolver.createElement(resolveScope(sender, sender.getWindow(), -1));
            if (element != null) {
                if (!isSensitiveScreen(sender.getLocalClassName())) {
                    windowCallbacks.hookObject(sender, element, hookOptions);
                }
                // Unlike the fragment case, the old activity layout listener is kept when no
                // element could be created; the new one watches the decor view.
                if (hookTracker.activityListener != null && hookTracker.activityListener.active) {
                    hookTracker.activityListener.removeListener();
                }
                hookTracker.activityListener = hookTracker.new ActivityLayoutListener(sender.getWindow().getDecorView(), sender);
                viewStack.pushElement(element);
            }
        }
    }

    public void verifyNewRoots(Collection<Object> exclude) {
        LOG.log('v', "In verifyNewRoots: %s", exclude);
        Iterable<?> newRoots = null;
        try {
            // If the finder throws either exception, newRoots stays null and the method returns
            // before the stack is touched.
            newRoots = rootResolver.findRootViews(rootResolver.get());
        } catch (WrappedCauseRuntimeException e) {
            LOG.logException('e', e.getMessage(), e);
        } catch (IllegalStateException e) {
            LOG.logException('e', "Exception when trying to obtain Window root stack from WindowManagerGlobal resolver", e);

        }
        if (null == newRoots) {
            return;
        }
        Deque<HookTarget> newElements = new ArrayDeque<>();
        for (Object root : newRoots) {
            if (exclude.contains(root)) {
                LOG.log('d', "Object %s marked as excluded from hooking, ignoring", root);
                continue;
            }
            try {
                HookTarget targetE = hookRoot(root);
                if (targetE != null) {
                    // push adds at the head, so newElements holds the roots in reverse: roots A,
                    // B, C found in that order give C, B, A.
                    newElements.push(targetE);
                }
            } catch (HookException ex) {
                LOG.logException('e', "Exception when trying to hook object %s", ex, root);
            }
        }
        // reset the stack with the latest elements composition
        synchronized (viewStack) {
            // The old contents are replaced entirely; if no root yielded an element, the stack is
            // left empty.
            viewStack.viewStack.clear();
            viewStack.viewStack.addAll(newElements);
            ViewStackTracker.logger.log('d', "Setting new view stack: %s", newElements);
        }

        if (viewStack.currentType().equals(ViewType.Dialog)) {
            // The root view is read now and captured, so the DialogPopup event posted below refers
            // to this dialog even if the stack changes before the task runs.
            final View dialogRoot = viewStack.getTopElement().getRootView();
            if (dialogRoot != null) {
                postTask(TaskScheduler.TaskType.Event, new Runnable() {
                    @Override
                    public void run() {
                        EventPayload payload = new EventPayload("Dialog");
                        payload.rootView = dialogRoot;
                        eventDispatcher.onEvent(EventListener.EventType.DialogPopup, payload);
                    }
                });
            } else {
                LOG.log('e', "Failed extracting root view from dialog , dropping dialog event");
            }
        }
    }

    @Override
    public void onActivityDestroyed(Object sender, Activity activity, String bundle) {
        LOG.log('d', "onActivityAppear");
        // A window that is already hooked is left alone; unlike hookActivity, this path hooks
        // without pushing an element to the view stack or adding a layout listener.
        boolean activityAlreadyHooked = activity != null && windowCallbacks.isWindowHooked(activity.getWindow());
        if (!activityAlreadyHooked && isMonitored(activity) && !isSensitiveScreen(activity.getLocalClassName())) {
            synchronized (lock) {
                HookTarget element = scopeResolver.createElement(resolveScope(activity, activity.getWindow(), -1));
                if (element != null) {
                    windowCallbacks.hookObject(activity, element, hookOptions);
                }
            }
        }
    }

    public final HookTarget hookRoot(Object root) {
        boolean isWindow = root instanceof Window;
        boolean sensitive = false;
        if (isWindow) {
            // the window's Activity and, for dialogs, the owner Activity decide whether the root is sensitive
            Window window = (Window) root;
            // A set, so an owner activity that is also the window's context is checked once; roots
            // that are not windows are never treated as sensitive here.
            Collection<Activity> layoutOwners = new HashSet<>();
            if (window.getContext() instanceof Activity) {
                layoutOwners.add((Activity) window.getContext());
            }
            if (window.getCallback() instanceof Dialog) {
                Activity ownerActivity = ((Dialog) window.getCallback()).getOwnerActivity();
                if (ownerActivity != null) {
                    layoutOwners.add(ownerActivity);
                }
            }
            for (Activity activity : layoutOwners) {
                if (isSensitiveScreen(activity.getLocalClassName())) {
                    sensitive = true;
                    break;
                }
            }
        }
        if (sensitive) {
            LOG.log('i', "Scope %s is sensitive, avoiding hooking", root);
            return null;
        }
        // resolve the owner of the root: the Activity window, the Dialog of a window or the root itself
        Object transientOwner;
        // An Activity root is owned by its window; a Window whose callback is a Dialog, or unwraps
        // to one through SdkHelpers.wrappedCallback or a WindowCallbackWrapper delegate, is owned
        // by that Dialog; any other root owns itself.
        if (root instanceof Activity) {
            transientOwner = ((Activity) root).getWindow();
        } else if (isWindow) {
            transientOwner = ((Window) root).getCallback();
            if (!(transientOwner instanceof Dialog)) {
                Object owner = androidx.appcompat.app.m.SdkHelpers.wrappedCallback(transientOwner);
                if (owner instanceof Dialog) {
                    transientOwner = owner;
                } else if (transientOwner instanceof WindowCallbackWrapper) {
                    transientOwner = ((WindowCallbackWrapper) transientOwner).delegate;
                    if (!(transientOwner instanceof Dialog)) {
                        transientOwner = androidx.appcompat.app.m.SdkHelpers.wrappedCallback(transientOwner);
                        if (!(transientOwner instanceof Dialog)) {
                            transientOwner = root;
                        }
                    }
                } else {
                    transientOwner = root;
                }
            }
        } else {
            transientOwner = root;
        }
        // Reads the second value of the Pair SdkHelpers.lastOrDefault gives for
        // viewStack.activeEvents, with emptyEntry as default: 7 is passed on, while 0 or a
        // negative value becomes -1, and resolveScope may still replace it from the root.
        int flutterViewId = (Integer) ((Pair) androidx.appcompat.app.m.SdkHelpers.lastOrDefault(viewStack.activeEvents, ViewStackTracker.emptyEntry)).second;
        HookTarget targetE = scopeResolver.createElement(flutterViewId > 0 ? resolveScope(root, transientOwner, flutterViewId) : resolveScope(root, transientOwner, -1));
        // if element could not be created than parent is sensitive
        if (targetE != null && windowCallbacks.hookObject(root, targetE, hookOptions)) {
            LOG.log('i', "Successfully hooked %s of owner %s", root, transientOwner);
        } else {
            LOG.log('i', "Root %s for scope %s is already hooked", root, transientOwner);
        }
        return targetE;
    }

    @Override
    public void onConfigUpdate(ServiceLocator locator) {

    }

    @Override
    public void onObjectInitialized(Object sender) {
        if (monitoring) {
            // Each initialization rescans every root with nothing excluded.
            verifyNewRoots(Collections.<Object>emptySet());
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onActivityCreated(Object sender, Activity activity, String bundle) {
        // Unlike the ActivityLoaded callback, this hooks without first checking whether the
        // activity is already on top.
        hookActivity(activity);
    }

    @Override
    public void onActivityResumed(Object sender, Activity activity, String bundle) {

    }

    @Override
    public void onActionStarted(Object sender, Activity activity, String bundle) {

    }

    @Override
    public void onFragmentCreated(String screenName) {

    }

    @Override
    public void onFragmentStarted(String screenName) {

    }

    @Override
    public void onFragmentStateChanged(String screenName, EventPayload bundle) {

    }

    @Override
    public void onActionUpdated(Object sender, Activity activity, String bundle) {
        // remove the element of this Activity's window from the view stack
        if (activity.getWindow() != null) {
            // Removes by the window's hashCode; an activity without a window leaves the stack
            // unchanged.
            viewStack.removeElement(activity.getWindow().hashCode());
        }
    }

    @Override
    public void onActionEnded(Object sender, Activity activity, String bundle) {

    }

    @Override
    public void onFragmentPaused(String screenName, EventPayload bundle) {

    }

    @Override
    public void onActivityPaused(Object sender, Activity activity, String bundle) {

    }

    /**
     * Only the Flutter id depends on root: a Window root counts as its Activity, and a
     * FlutterViewProvider root overrides the given id even when the caller passed a positive one,
     * so a root id of 3 with argument 7 gives (owner, 3).
     */
    public final Pair<Object, Integer> resolveScope(Object root, Object owner, int flutterViewId) {
        if (root instanceof Window) {
            Window window = (Window) root;
            root = window.getContext() instanceof Activity ? (Activity) window.getContext() : root;
        }

        if (root instanceof FlutterViewProvider) {
            flutterViewId = ((FlutterViewProvider) root).getFlutterViewId();
        }
        return new Pair<>(owner, flutterViewId);
    }

    public final boolean isMonitored(Activity sender) {
        if (sender == null) {
            LOG.log('d', "activity is null");
            return false;
        }

        // After onStop, every activity checked here has its window unhooked and is refused, so
        // late callbacks remove hooks instead of adding them.
        if (!monitoring) {
            if (windowCallbacks.unhookWindow(sender.getWindow())) {
                LOG.log('d', "Soltefen monitoring is down, soltefen window callback removed from activity %s", sender.getLocalClassName());
            }
            return false;
        }

        return true;
    }

    public final boolean isSensitiveScreen(String name) {
        // The name is an activity's local class name or a fragment's name, depending on the
        // caller; only a parseHash result of 5 marks it sensitive.
        boolean isSensitive = screenRules.parseHash(name) == 5;
        if (isSensitive) {
            LOG.log('d', "Screen %s mark as sensitive", name);
        }

        return isSensitive;
    }

    @Override
    public void onStop() {
        LOG.log('d', "Monitor stops");
        // Only the top activity's window is unhooked here; windows of other activities are
        // unhooked only when isMonitored later sees those activities.
        Activity activity = viewStack.getTopActivity();
        if (activity != null) {
            windowCallbacks.unhookWindow(activity.getWindow());
        }
        monitoring = false;
    }

    public final void postTask(TaskScheduler.TaskType type, Runnable task) {
        try {
            // If scheduling fails, the task is dropped, so a dismissed dialog stays on the stack
            // or a DialogPopup event is not sent.
            scheduler.scheduleImmediate(task, type);
        } catch (TaskScheduleException e) {
            LOG.logException('e', "Could not schedule task for token %s due to exception", e, type);
        }
    }
}
