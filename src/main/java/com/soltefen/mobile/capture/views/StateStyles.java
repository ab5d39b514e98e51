package com.soltefen.mobile.capture.views;

/**
 * Styles for a view's normal, pressed, selected and disabled states.
 */
public interface StateStyles {

    Style normalStyle();
    Style pressedStyle();
    Style selectedStyle();
    Style disabledStyle();
}
