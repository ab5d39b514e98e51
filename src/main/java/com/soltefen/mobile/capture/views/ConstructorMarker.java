package com.soltefen.mobile.capture.views;

/**
 * Empty marker type; constructors taking it ignore the value.
 */
public final class ConstructorMarker {
}
