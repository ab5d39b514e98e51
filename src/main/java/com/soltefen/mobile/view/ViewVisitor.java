/*
 * Declares the contract between walkers and callbacks: a walker calls onVisit for each view and
 * reads getFlags and getFilter, and the returned VisitResult steers the walk.
 */
package com.soltefen.mobile.view;

import android.view.View;

import com.soltefen.mobile.capture.views.SelectorConfig;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.ScrollOffset;
import com.soltefen.mobile.logging.LoggerFactory;

public interface ViewVisitor {

    class VisitFlags {
        public final boolean includeSelf;
        public final boolean includeChildren;

        /**
         * The first argument sets includeChildren and the second includeSelf, the reverse of the
         * field order.
         */
        public VisitFlags(boolean children, boolean self) {
            includeSelf = self;
            includeChildren = children;
        }
    }

    enum VisitResult {
        Continue,
        Stop,
        IgnoreChildren
    }

    interface ViewCallback {
        VisitResult onVisit(String viewRule, String textRule, View view, ScrollOffset offset);
        VisitFlags getFlags();
        SelectorConfig getFilter();
    }

    abstract class ViewVisitorBase implements ViewCallback {
        private static final Logger LOG = LoggerFactory.getLogger(ViewVisitorBase.class);
        /**
         * Both flags are false, so a ViewTreeWalker passes empty rule strings and a null offset,
         * and visitView sees only the view.
         */
        public final VisitFlags filter = new VisitFlags(false, false);

        @Override
        public VisitResult onVisit(String viewRule, String textRule, View view, ScrollOffset offset) {
            return visitView(view);
        }

        @Override
        public VisitFlags getFlags() {
            return filter;
        }

        @Override
        public SelectorConfig getFilter() {
            return null;
        }

        public abstract VisitResult visitView(View view);
    }

    void traverse(View root, ViewCallback callback);

}
