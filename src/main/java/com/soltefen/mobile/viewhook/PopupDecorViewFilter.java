/*
 * Root-view matcher for popup decor views, recognized by class simple name. findWindow returns the
 * view itself as the window object, or null for any other view.
 */
package com.soltefen.mobile.viewhook;

import android.view.View;

public class PopupDecorViewFilter implements RootViewMatcher{

    @Override
    public boolean matches(View view) {
        return WindowHooker.isPopupDecorView(view);
    }

    @Override
    public Object findWindow(View decorView) {
        return !WindowHooker.isPopupDecorView(decorView) ? null : decorView;
    }

}
