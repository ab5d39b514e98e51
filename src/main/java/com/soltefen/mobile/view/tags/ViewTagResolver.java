package com.soltefen.mobile.view.tags;

import android.view.View;

/**
 * Gives the capture tag of a view, if it has one.
 */
public interface ViewTagResolver {
    String getTag(View view);

    boolean hasTag(View view);
}
