package com.soltefen.mobile.view.adapter;

import android.view.View;

/**
 * In ViewAdapterManager, true means an adapter has just adapted the view.
 */
public interface ViewPredicate {

    /**
     * Check if the view processor handle view processing
     * @param view is the android view to check
     * @return true if the processor can handle the view.
     */
    boolean matches(View view);
}
