package com.soltefen.mobile.events2;

import android.graphics.Rect;

/**
 * Clickable views data holder
 */
@SuppressWarnings("all")
public class ClickableView {

    public final Rect rect;
    public final String viewId;
    public final String selector;

    /**
     * Stores the arguments as given; the rect is kept by reference, so later changes to that Rect
     * show here.
     */
    public ClickableView(String selector, String viewId, Rect rect) {
        this.selector = selector;
        this.rect = rect;
        this.viewId = viewId;
    }

    @Override
    public String toString() {
        return "ClickableView{" +
                "selector='" + selector + '\'' +
                ", rect=" + rect +
                ", viewId='" + viewId + '\'' +
                '}';
    }
}
