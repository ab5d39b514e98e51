/*
 * Keeps a process-wide stack of the app's on-screen windows, dialogs and popups as HookTarget
 * elements, newest on top, and answers which activity, element or type is on top and which
 * elements are visible. Elements are added by pushElement and removed by the hash they were
 * created with; elements whose root view has gone are pruned lazily when the visible elements are
 * listed. Stack access is synchronized on the tracker, while background state, fragment events and
 * listeners live in thread-safe fields outside that lock.
 */
package com.soltefen.mobile.viewstack;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.Window;

import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.events3.FragmentEventListener;
import com.soltefen.mobile.events3.LifecycleListener;
import com.soltefen.mobile.events3.ObjectStateListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewhook.HookTarget;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewStackTracker implements ViewTypes, FragmentEventListener, LifecycleListener {

    public static final Logger logger = LoggerFactory.getLogger(ViewStackTracker.class);
    public static final Pair<String, Integer> emptyEntry = new Pair<String, Integer>(null, -1);
    public static ViewStackTracker instance;
    public final List<ObjectStateListener> backgroundListeners = new CopyOnWriteArrayList<>();
    /**
     * ArrayDeque.push adds at the head and iteration starts there, so every loop over viewStack
     * runs from the top element down.
     */
    public final Deque<HookTarget> viewStack = new ArrayDeque<>();
    public final HookTarget defaultElement = new ViewElementFactory.NullViewElement();
    public final List<Pair<String, Integer>> activeEvents = Collections.synchronizedList(new ArrayList<Pair<String, Integer>>());
    public final AtomicBoolean pendingBackground = new AtomicBoolean(false);

    public final AtomicBoolean backgroundFlag = new AtomicBoolean(false);

    public volatile boolean inBackground;
    public volatile boolean hasActiveWindow;

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized ViewStackTracker getInstance() {
        if (instance == null) {
            instance = new ViewStackTracker();
        }
        return instance;
    }

    public synchronized void pushElement(HookTarget element) {
        // Elements whose window or view is already gone are not added.
        if (element.getRootView() == null) {
            return;
        }
        boolean isNew = true;
        // An element already on the stack is left in place rather than moved to the top.
        for (HookTarget e : viewStack) {
            if (e.equals(element)) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            viewStack.push(element);
            logger.log('d', "Added new element to the view stack: %s", element);
        }
        ViewType type = currentType();
        // The type is read after the push, so it reflects the new top; this method never clears
        // the flag.
        if (type.equals(ViewType.Dialog) || type.equals(ViewType.Activity)) {
            hasActiveWindow = true;
        }
    }

    public synchronized void removeElement(int hashCode) {
        for (Iterator<HookTarget> iterator = viewStack.iterator(); iterator.hasNext(); ) {
            HookTarget element = iterator.next();
            // Matches on hashCode, which for window and popup elements is the hash of the wrapped
            // object taken at construction; only the first match is removed.
            if (element.hashCode() == hashCode) {
                iterator.remove();
                logger.log('d', "Removed view element from stack: %s", element);
                break;
            }
        }
    }

    public synchronized Activity getTopActivity() {
        // Walks from the top and returns the first element that has an activity, skipping popups
        // or dialogs without one.
        for (HookTarget element : viewStack) {
            if (element.getActivity() != null) {
                return element.getActivity();
            }
        }
        return null;
    }

    public synchronized String getTopActivityName() {
        Activity activity = getTopActivity();
        return activity != null ? activity.getClass().getSimpleName() : null;
    }

    public synchronized HookTarget getTopElement() {
        HookTarget element = viewStack.peek();
        return element == null ? defaultElement : element;
    }

    /**
     * Returns the root of the top activity's own window, not of the top element, so a dialog above
     * it is not used.
     */
    public synchronized View getTopView() {
        Activity activity = getTopActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            return ViewUtils.getRootView(window);
        }
        return null;
    }

    public synchronized Collection<HookTarget> getVisibleElements() {
        Deque<HookTarget> visibleElements = new ArrayDeque<>();
        // Example: with a dialog on top of a full-screen activity, the dialog is pushed (visible,
        // so the walk goes on), then the activity (not visible, so the walk stops); pushing onto
        // the result reverses the order, giving activity first and dialog last, bottom to top.
        // Dead elements met on the way are removed from the real stack.
        for (Iterator<HookTarget> iterator = viewStack.iterator(); iterator.hasNext(); ) {
            HookTarget element = iterator.next();
            if (element.getRootView() == null) {
                iterator.remove();
            } else {
                visibleElements.push(element);
                if (!element.isVisible()) {
                    break;
                }
            }
        }
        return visibleElements;
    }

    public void addBackgroundListener(ObjectStateListener callback) {
        if (callback != null) {
            logger.log('i',
                    "New OnAppBackground listener %s added", callback);
            backgroundListeners.add(callback);
        }
    }

    @Override
    public void onConfigUpdate(ServiceLocator serviceLocator) {
        pendingBackground.set(false);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFragmentResumed(String fragment, EventPayload eventPayload) {
        // Each resumed fragment adds a (name, Flutter view id) entry and a pause removes one equal
        // entry, so a pair resumed twice needs two pauses to disappear.
        activeEvents.add(new Pair<String, Integer>(fragment, eventPayload.getFlutterViewId()));
    }

    @Override
    public void onFragmentPaused(String fragment, EventPayload eventPayload) {
        activeEvents.remove(new Pair<String, Integer>(fragment, eventPayload.getFlutterViewId()));
    }

    @Override
    public void onFragmentStateChanged(String componentType, EventPayload payload) {

    }

    @Override
    public void onFragmentCreated(String fragment) {
    }

    @Override
    public void onFragmentStarted(String fragment) {
    }

    @Override
    public void onStop() {
        pendingBackground.set(false);
    }

    public ViewType currentType() {
        // While in background the stack is ignored and Background is reported; with an empty stack
        // the placeholder element gives Unknown.
        return inBackground ? ViewType.Background : getTopElement().getConfig();
    }


    public String describeStack() {
        // Listing the visible elements also prunes dead ones from the stack.
        Collection<HookTarget> elements = getVisibleElements();
        StringBuilder sb = new StringBuilder(100);
        sb.append("[");
        for (HookTarget element : elements) {
            sb.append(" ");
            sb.append(element.getTag());
            sb.append(" ,");
        }
        return sb.append(" ]").toString();
    }

    public boolean trySetBackgroundFlag(boolean inBackground) {
        // Succeeds only on a change of state: from false, trySetBackgroundFlag(true) returns true
        // and a second such call returns false until the flag is set back.
        return backgroundFlag.compareAndSet(!inBackground, inBackground);
    }


}
