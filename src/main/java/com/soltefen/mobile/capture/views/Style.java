package com.soltefen.mobile.capture.views;

/**
 * Marker type with no members, returned by each StateStyles accessor.
 */
public interface Style {


}
