package com.soltefen.mobile.capture.views;

/**
 * The four processor chains: user events on the scheduler, the same chain on the caller when
 * scheduling fails, crash (and stats) events, and custom events.
 */
public interface ProcessorChains {

    EventProcessor fallbackChain();
    EventProcessor customChain();
    EventProcessor crashChain();
    EventProcessor eventChain();
}
