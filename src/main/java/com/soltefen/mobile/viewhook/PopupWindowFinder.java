/*
 * Finds the PopupWindow behind a popup's root view. matches accepts views whose class is
 * ownerClass or a subclass of it, and findWindow reads popupField from the view by reflection.
 */
package com.soltefen.mobile.viewhook;

import android.view.View;
import android.widget.PopupWindow;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.reflect.Field;

public class PopupWindowFinder implements RootViewMatcher {

    public static final Logger LOG = LoggerFactory.getLogger(PopupWindowFinder.class);

    public final Class<?> ownerClass;
    public final Field popupField;

    public PopupWindowFinder(Class<?> ownerClass, Field popupField) {
        this.ownerClass = ownerClass;
        this.popupField = popupField;
    }

    @Override
    public boolean matches(View view) {
        return ownerClass.isAssignableFrom(view.getClass());
    }

    @Override
    public Object findWindow(View popupDecorView) {
        PopupWindow popupWindow = null;
        try {
            // Only IllegalAccessException is caught here, and it yields null. A field value that
            // is not a PopupWindow raises ClassCastException to the caller, and a null field value
            // is returned as null.
            popupWindow = (PopupWindow) popupField.get(popupDecorView);
        }catch(IllegalAccessException e){
            LOG.log('e', "Exception when trying to obtain Popup Window from object {}", popupDecorView, e);
        }
        return popupWindow;
    }
}
