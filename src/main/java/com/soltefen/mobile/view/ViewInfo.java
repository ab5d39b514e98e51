/*
 * Holds a snapshot of one view's properties, such as class, identifiers, text, description, hint,
 * check and mask state, bounds and selector. Every field is set once in the constructor except
 * viewIdName, which stays writable.
 */
package com.soltefen.mobile.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;

public class ViewInfo {
    public final Class<?> viewClass;
    public final String id;
    public final int viewId;
    public final int viewHash;
    public final String text;
    public final boolean isShown;
    public final String description;
    public final String hint;
    public final String visualName;
    public final boolean checked;
    public final boolean masked;
    public final boolean excluded;
    public final String tag;
    public final Rect rect;
    public final String selector;
    public String viewIdName;

    /**
     * isShown is taken from the accessible argument and viewId from viewOutline, so the field
     * names don't match the arguments that fill them; check this mapping before passing values in.
     */
    public ViewInfo(Class<?> viewClass, String id, int viewHash, String text,
                    String description, String hint, String visualName, String tag, Rect rect, boolean checked, boolean masked,
                    boolean excluded, boolean scrollable, boolean clipsToOutLine, boolean opaque, String selector,
                    String viewIdName, float contentDescriptionFactor, boolean accessible, Context context, Resources resources, int viewOutline, int contentPaddingLeft,
                    int hasFocus, String selectionRailValue) {
        this.viewClass = viewClass;
        this.id = id;
        this.viewHash = viewHash;
        this.text = text;
        this.description = description;
        this.hint = hint;
        this.visualName = visualName;
        this.checked = checked;
        this.masked = masked;
        this.excluded = excluded;
        this.tag = tag;
        this.rect = rect;
        this.selector = selector;
        this.viewIdName = viewIdName;
        this.isShown = accessible;
        this.viewId = viewOutline;
    }

    @Override
    public String toString() {
        // Lists only some of the fields, and the viewId label shows viewIdName rather than the
        // viewId field. Every '%' in the result, including any inside text values, becomes '-', so
        // the string carries no format specifier into a formatter.
        return ("ViewInfo{" +
                "viewClass=" + viewClass +
                ", id='" + id + '\'' +
                ", viewHash=" + viewHash +
                ", text=" + text +
                ", isShown=" + isShown +
                ", desc=" + description +
                ", hint=" + hint +
                "selector=" + selector +
                ", viewId=" + viewIdName +
                '}').replace('%', '-');
    }
}
