/*
 * Immutable bundle of the event, fallback, crash and custom processor chains, returned unchanged
 * through the ProcessorChains accessors.
 */
package com.soltefen.mobile.capture.views;

/**
 * Holds the four processor chains in the order the constructor takes them.
 */
public class ProcessorSettings implements ProcessorChains {

    /**
     * Fields are final, so the chains can't be swapped after construction; null arguments are
     * stored as they are and handed back by the getters.
     */
    public final EventProcessor eventChain, fallbackChain, crashChain, customChain;

    public ProcessorSettings(EventProcessor eventChain, EventProcessor fallbackChain, EventProcessor crashChain, EventProcessor customChain) {
        this.eventChain = eventChain;
        this.fallbackChain = fallbackChain;
        this.crashChain = crashChain;
        this.customChain = customChain;
    }

    @Override
    public EventProcessor fallbackChain() {
        return fallbackChain;
    }

    @Override
    public EventProcessor customChain() {
        return customChain;
    }

    @Override
    public EventProcessor crashChain() {
        return crashChain;
    }

    @Override
    public EventProcessor eventChain() {
        return eventChain;
    }

}
