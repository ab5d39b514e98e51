package com.soltefen.mobile.events3;

/**
 * A part of the agent that takes part in its start, its termination or its switch into light
 * mode; each implementation overrides the steps it takes part in.
 */
public interface TerminationAware {

    default void start() {
    }

    default void onTerminate() {
    }

    default void enableLightMode() {
    }
}
