/*
 * Empty interface that declares no members of its own.
 */
package com.soltefen.mobile.transport;

public interface ServiceCallbackMarker {
}
