/*
 * Gathers the on-screen rectangles of clickable views into hitAreas during one view traversal.
 * ClickMapCapture builds a fresh collector for each click map and reads hitAreas once the
 * traversal ends. An invisible view prunes its whole subtree. A view whose config sets
 * omitAnalytics is not recorded, but its children are still visited. After a DatePicker or
 * TimePicker is visited, later views whose selector contains that picker's selector are recorded
 * even when they are not clickable.
 */
package com.soltefen.mobile.capture.views;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.soltefen.mobile.ViewConfig;
import com.soltefen.mobile.events3.ViewMaskingProvider;
import com.soltefen.mobile.events2.ClickableView;
import com.soltefen.mobile.payload.ScrollOffset;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.ViewVisitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class ClickMapCollector implements ViewVisitor.ViewCallback {

    public final ViewVisitor.VisitFlags traversalOptions;
    public boolean pickerSeen = false;
    public String selector = "selectorNotSet";
    public final SelectorConfig state;
    public Rect screenBounds;
    public ViewMaskingProvider viewProvider;
    public Collection<ClickableView> hitAreas = new ArrayList<>();

    public ClickMapCollector(ViewMaskingProvider provider, DisplayMetrics metrics, SelectorConfig filterState) {
        // The display rectangle used to clip every recorded area.
        screenBounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        viewProvider = provider;
        state = filterState;
        traversalOptions = new ViewVisitor.VisitFlags(true, false);
    }

    @Override
    public ViewVisitor.VisitResult onVisit(String cssSelector, String label, View view, ScrollOffset point) {
        if (view.getVisibility() != View.VISIBLE) {
            return ViewVisitor.VisitResult.IgnoreChildren;
        }

        Pair<WeakReference<View>, ViewConfig> viewNode = viewProvider.findViewWithLabel(view, cssSelector);

        // A view excluded from analytics is not itself recorded.
        if ((Objects.nonNull(viewNode) && Objects.nonNull(viewNode.second))
                && viewNode.second.omitAnalytics) {
            return ViewVisitor.VisitResult.Continue;
        }

        if ((pickerSeen && cssSelector.contains(selector) || ViewUtils.isClickable(view))) {
            // intersect clips rect to the screen and returns false when they do not overlap, so
            // off-screen views are dropped. For a view spanning -200 to 300 vertically, 0 to 300
            // is kept.
            Rect rect = ViewUtils.getScreenBounds(view);
            if (rect.intersect(screenBounds)) {
                hitAreas.add(new ClickableView(cssSelector, label, rect));
            }
        }

        // The flag is set after the picker's own check, so the picker counts only if it is
        // clickable. A later picker replaces the stored selector.
        if (view instanceof DatePicker || view instanceof TimePicker) {
            pickerSeen = true;
            selector = cssSelector;
        }
        return ViewVisitor.VisitResult.Continue;
    }

    @Override
    public SelectorConfig getFilter() {
        return state;
    }

    @Override
    public ViewVisitor.VisitFlags getFlags() {
        return traversalOptions;
    }
}
