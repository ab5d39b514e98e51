/*
 * Contract for masking lookups: an enabled switch, resolving a ViewConfig for a view or label,
 * finding a labelled view as a weak reference with its config, and parsing ids and hashes.
 */
package com.soltefen.mobile.events3;

import android.util.Pair;
import android.view.View;

import com.soltefen.mobile.ViewConfig;

import java.lang.ref.WeakReference;

public interface ViewMaskingProvider {
    boolean isEnabled();
    ViewConfig getViewProperty(View view, String label, boolean checkOnParent);
    Pair<WeakReference<View>, ViewConfig> findViewWithLabel(View findView, String label);
    SensitiveScreenRules getPattern(String viewLabel);
    Integer parseId(String s);
    int parseHash(String  s);
    boolean isMaskedLabel(String label);
    ViewConfig findViewProperty(View v);
}
