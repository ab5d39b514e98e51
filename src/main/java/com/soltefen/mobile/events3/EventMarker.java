/*
 * An empty marker interface that declares no methods for implementers.
 */
package com.soltefen.mobile.events3;

public interface EventMarker {
}
