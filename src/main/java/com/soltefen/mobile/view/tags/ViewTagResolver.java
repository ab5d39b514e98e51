package com.soltefen.mobile.view.tags;

import android.view.View;

/**
 * Gives the tag under which the app names a view.
 */
public interface ViewTagResolver {

    /**
     * @return the view's tag, or null when it has none.
     */
    String getTag(View view);

    boolean hasTag(View view);
}
