/*
 * Callbacks for fragment lifecycle steps keyed by aPropsOrName, where resumed, paused and state
 * changes also carry an EventPayload; FragmentEventDispatcher forwards created, started, paused
 * and resumed.
 */
package com.soltefen.mobile.events3;

import com.soltefen.mobile.events.EventPayload;

public interface FragmentEventListener {

    /**
     * Fragment resumed.
     */
    void onFragmentResumed(String aPropsOrName, EventPayload event);

    /**
     * Fragment paused.
     */
    void onFragmentPaused(String aPropsOrName, EventPayload event);

    /**
     * Fragment started.
     */
    void onFragmentStarted(String aPropsOrName);

    void onFragmentCreated(String aPropsOrName);

    void onFragmentStateChanged(String aPropsOrName, EventPayload event);
}
