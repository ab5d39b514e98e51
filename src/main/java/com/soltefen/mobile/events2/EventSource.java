package com.soltefen.mobile.events2;

/**
 * Marks a component that events pass through on their way to the storage queue.
 */
public interface EventSource {
}
