package com.soltefen.mobile.events2;

/**
 * Bounds policy for a batch of events taken from storage.
 */
public interface BatchPolicy<S> {

}
