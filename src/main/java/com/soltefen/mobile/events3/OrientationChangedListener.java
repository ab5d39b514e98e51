package com.soltefen.mobile.events3;

public interface OrientationChangedListener {
    /**
     * ConfigurationMonitor passes itself as context and a defined Configuration orientation value.
     */
    void onOrientationChanged(Object context, int orientation);
}
