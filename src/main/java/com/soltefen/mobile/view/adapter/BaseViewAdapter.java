package com.soltefen.mobile.view.adapter;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Caches accept decisions by simple class name in two sets, so a class is only checked with
 * isAssignableFrom the first time it is seen.
 */
public abstract class BaseViewAdapter implements ViewAdapter {

    public Class<?> targetType;

    public Set<String> supportedNames = new HashSet<>();

    public Set<String> unsupportedNames = new HashSet<>();

    public BaseViewAdapter(Class<?> targetType) {
        this.targetType = targetType;
    }

    @Override
    public boolean accepts(Class<?> viewType) {

        // Entries are keyed by getSimpleName, so classes with equal simple names in different
        // packages share the first answer recorded.
        switch (getMatchResult(viewType)) {
            case Supported:
                return true;
            case NotSupported:
                return false;
            case Unknown:
                // Subclasses of targetType are accepted too, e.g. any EditText subclass for
                // EditTextAdapter.
                boolean isSupported = targetType.isAssignableFrom(viewType);
                if (isSupported) {
                    String name = viewType.getSimpleName();
                    if (!supportedNames.contains(name)) {
                        supportedNames.add(name);
                    }
                } else {
                    String name = viewType.getSimpleName();
                    if (!unsupportedNames.contains(name)) {
                        unsupportedNames.add(name);
                    }
                }
                return isSupported;
        }

        return false;
    }

    /**
     * When the view is no longer relevant to the adapter this method will be called.
     *
     * @param view to release
     * @return True if the view was released by the adapter, false otherwise.
     */
    @Override
    public boolean release(View view) {
        // default implementation not needed for all adapters so we leave this to optional implementation
        return false;
    }

    /**
     * Unknown means neither set holds the name yet; accepts then decides and records it.
     */
    private MatchResult getMatchResult(Class<?> viewType) {
        String viewTypeName = viewType.getSimpleName();
        if (supportedNames.contains(viewTypeName)) {
            return MatchResult.Supported;
        } else if (unsupportedNames.contains(viewTypeName)) {
            return MatchResult.NotSupported;
        } else {
            return MatchResult.Unknown;
        }
    }

    public enum MatchResult {
        Supported,
        NotSupported,
        Unknown
    }
}
