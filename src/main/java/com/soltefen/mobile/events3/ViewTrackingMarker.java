package com.soltefen.mobile.events3;

public interface ViewTrackingMarker {
}
