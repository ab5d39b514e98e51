package com.soltefen.mobile.capture.views;

/**
 * One view of a selector path: the value of the attribute that names it, that attribute, its
 * index among same-class siblings, and whether it is an anchor (a view inside a scroll container,
 * whose index is always kept).
 */
public class PathSegment {
    public final String value;
    public final String attribute;
    public final int index;
    public final boolean anchor;

    public PathSegment(String value, String attribute, int index, boolean anchor) {
        this.value = value;
        this.attribute = attribute;
        this.index = index;
        this.anchor = anchor;
    }
}
