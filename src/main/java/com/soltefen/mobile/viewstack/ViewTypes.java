package com.soltefen.mobile.viewstack;

/**
 * represent the types of elements
 */
public interface ViewTypes {

    /**
     * Background is reported by the tracker while the app is backgrounded, never by an element's
     * own type.
     */
    enum ViewType {
        Unknown,
        Dialog, Popup, FloatingWindow,
        Activity, Background,
    }

}
