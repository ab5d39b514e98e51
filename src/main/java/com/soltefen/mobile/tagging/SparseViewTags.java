/*
 * Resolves tags from a SparseArray keyed by each view's hashCode; entries get in only through the
 * public tags field.
 */
package com.soltefen.mobile.tagging;

import android.util.SparseArray;
import android.view.View;

import com.soltefen.mobile.view.tags.ViewTagResolver;

public class SparseViewTags implements ViewTagResolver {

    // tags keyed by the view's hash code
    public SparseArray<String> tags;

    public SparseViewTags() {
        tags = new SparseArray<>();
    }

    @Override
    public String getTag(View view) {
        // Views with equal hash codes share one entry, and an unknown view gives null.
        return tags.get(view.hashCode());
    }

    @Override
    public boolean hasTag(View view) {
        return tags.get(view.hashCode()) != null;
    }
}
