package com.soltefen.mobile.view.adapter;

import android.view.View;

/**
 * ViewAdapterManager calls adapt and release only on a view whose class this adapter accepted;
 * adapt may be called again for the same view.
 */
public interface ViewAdapter {

    /**
     * Check if the view adapter accept the class type for adaptation.
     * @param viewType is the class of the view
     * @return true if the adapter accept the view class for adaptation
     */
    boolean accepts(Class<?> viewType);

    /**
     * Begin adaptation of the view, the way the adaptation is done is open for each adaptation as each adaptation
     * might alter the view in different ways.
     * @param view to adapt
     * @return true if and only if the view has been adapted.
     */
    boolean adapt(View view);

    /**
     * When the view is no longer relevant to the adapter this method will be called.
     * @param view to release
     * @return True if the view was released by the adapter, false otherwise.
     */
    boolean release(View view);

}
