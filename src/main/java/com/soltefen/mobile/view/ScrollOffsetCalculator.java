/*
 * Measures how far a ScrollView or AbsListView has scrolled and expresses it as whole multiples of
 * the view's height and width. offsetOf chooses the class, computeOffset reads the raw pixel
 * offsets by reflection, and toRelativeOffset divides them down.
 */
package com.soltefen.mobile.view;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.soltefen.mobile.payload.ScrollOffset;
import com.soltefen.mobile.util.ReflectionUtils;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

/**
 * Calculates the scroll offset of scrolling views, in units of the view's size.
 */

public class ScrollOffsetCalculator {
    public static final Logger LOG = LoggerFactory.getLogger(ScrollOffsetCalculator.class);
    public static final ScrollOffset ZERO_OFFSET = new ScrollOffset(0,0);

    public final ScrollOffset computeOffset(final View vc, final Class type) {
        Integer verticalOffset = 0, horizontalOffset = 0;
        try {
            // The vertical method is looked up on the given class and the horizontal one on View;
            // if a call fails with one of the caught exceptions, any offset not yet read stays 0.
            verticalOffset= (Integer) ReflectionUtils.instance.invokeMethod(vc,type.getName(),"computeVerticalScrollOffset");
            horizontalOffset= (Integer) ReflectionUtils.instance.invokeMethod(vc,View.class.getName(),"computeHorizontalScrollOffset");
        } catch (ClassCastException | NoSuchMethodException e) {
            LOG.log('w', "can't cast to integer",e);
        }
        return toRelativeOffset(verticalOffset, horizontalOffset, vc.getHeight(), vc.getWidth());
    }

    public ScrollOffset toRelativeOffset(int verticalOffset, int horizontalOffset, int height, int width) {
        // Integer division truncates: a vertical offset of 2500 in a 1000-pixel-high view gives 2,
        // and a zero size gives 0 rather than dividing by zero.
        int offsetY = (height == 0) ? 0 : verticalOffset / height;
        int offsetX = (width == 0) ? 0 : horizontalOffset / width;
        return new ScrollOffset(offsetX, offsetY);
    }

    public ScrollOffset offsetOf(View view){
        // ScrollView is tested before AbsListView, and any other view gets the shared ZERO_OFFSET.
        return (view instanceof ScrollView) ? computeOffset(view,ScrollView.class) :
                ((view instanceof AbsListView) ?
                        computeOffset(view,AbsListView.class) : ZERO_OFFSET);
    }
}
