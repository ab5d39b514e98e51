/*
 * Lists the kinds of event source passed to each processor's evaluate, which the processors switch
 * on or map to limits.
 */
package com.soltefen.mobile.events2;

public interface EventTriggers {

    enum Trigger {
        Touch,
        Activity,
        Fragment,
        Key,
        Tilt,
        View,
        Web,
        Dialog,
        Crash,
        Custom,
        sessionAggregation,
        PayLoad,
        PageUnload,
        AppBackground,
        Debug,
        Metrics,
        NetworkConnected,
        NetworkLost
    }
}
