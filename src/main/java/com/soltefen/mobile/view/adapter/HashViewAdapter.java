/*
 * Remembers view hash codes, with adapt returning true only the first time a hash is seen; accepts
 * always returns false, so accept-based lookups never pick it.
 */
package com.soltefen.mobile.view.adapter;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class HashViewAdapter implements ViewAdapter {

    public Set<Integer> seenViews = new HashSet<>();

    @Override
    public boolean accepts(Class<?> viewType) {
        return false;
    }

    @Override
    public boolean adapt(View view) {
        return seenViews.add(view.hashCode());
    }

    @Override
    public boolean release(View view) {
        return false;
    }
}
