/*
 * Fans fragment lifecycle notifications out to registered FragmentEventListener instances. Each
 * notify method iterates a copy of the listener list taken under its lock, so listeners can
 * register or unregister during dispatch. Any Throwable from a listener is logged, and the loop
 * moves on to the next listener.
 */
package com.soltefen.mobile.events3;

import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FragmentEventDispatcher {

    public static final Logger logger = LoggerFactory.getLogger(FragmentEventDispatcher.class);
    /**
     * Allows duplicates: a listener added twice receives each event twice, and each removeListener
     * call drops one copy.
     */
    public final Collection<FragmentEventListener> listeners = Collections.synchronizedList(new ArrayList<FragmentEventListener>());

    public void addListener(FragmentEventListener listener) {
        if (null != listener) {
            listeners.add(listener);
        }
    }

    public void removeListener(FragmentEventListener listener) {
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    private Collection<FragmentEventListener> snapshotListeners() {
        // Copying while holding the list's own monitor keeps the copy consistent with concurrent
        // add and remove calls.
        synchronized (listeners) {
            return new ArrayList<FragmentEventListener>(listeners);
        }
    }

    public void notifyPaused(String aPropsOrName, EventPayload event) {
        for (FragmentEventListener l : snapshotListeners()) {
            try {
                l.onFragmentPaused(aPropsOrName, event);
            } catch (Throwable t) {
                logger.logException('e', "Exception when notifying listener %s on Fragment: %s paused event", t, l, aPropsOrName);
            }
        }
    }

    /**
     * Takes the name from event.name instead of a separate argument; PlainFragmentCallbacks sets
     * it to the fragment's simple name.
     */
    public void notifyResumed(EventPayload event) {
        for (FragmentEventListener l : snapshotListeners()) {
            try {
                l.onFragmentResumed(event.name, event);
            } catch (Throwable t) {
                logger.logException('e', "Exception when notifying listener %s on Fragment: %s resumed event", t, l, event.name);
            }
        }
    }

    public void notifyStarted(String aPropsOrName) {
        for (FragmentEventListener l : snapshotListeners()) {
            try {
                l.onFragmentStarted(aPropsOrName);
            } catch (Throwable t) {
                logger.logException('e', "Exception when notifying listener %s on Fragment: %s started event", t, l, aPropsOrName);
            }
        }
    }

    public void notifyCreated(String aPropsOrName) {
        for (FragmentEventListener l : snapshotListeners()) {
            try {
                l.onFragmentCreated(aPropsOrName);
            } catch (Throwable t) {
                logger.logException('e', "Exception when notifying listener %s on Fragment: %s created event", t, l, aPropsOrName);
            }
        }
    }
}
