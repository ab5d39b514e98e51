package com.soltefen.mobile.events2;

/**
 * A marker interface.
 */
public interface Marker {

}
