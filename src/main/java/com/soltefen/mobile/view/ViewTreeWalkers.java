/*
 * Provides the ways a view hierarchy is walked: upward through ancestors, depth-first,
 * breadth-first, and downward with the last child first. The depth-first and breadth-first walkers
 * extend ViewTreeWalker and share the one ScrollOffsetCalculator held by the lazily created
 * instance, so path rules and offsets follow the walk. The ancestor and last-child-first visitors
 * call the callback directly with null rules and offsets. In the downward walkers a Stop result
 * ends the walk and IgnoreChildren skips that view's descendants.
 */
package com.soltefen.mobile.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.LinkedList;
import java.util.Queue;

public class ViewTreeWalkers {

    public static ViewTreeWalkers instance = null;

    public ScrollOffsetCalculator scrollCalculator;

    public ViewTreeWalkers() {
        scrollCalculator = new ScrollOffsetCalculator();
    }

    /**
     * Creates the instance on the first call; later calls return the same object and so the same
     * scrollCalculator.
     */
    public static ViewTreeWalkers getInstance() {
        if (instance == null) {
            instance = new ViewTreeWalkers();
        }
        return instance;
    }

    /**
     * Returns a new ancestor-walking visitor on each call.
     */
    public ViewVisitor createWalker() {
        return new ParentChainVisitor();
    }

    /**
     * Visits root, then its parent and each further ancestor. It ends when a parent is null, is
     * not a View or is the view itself, or when the callback returns Stop; IgnoreChildren acts
     * like Continue here.
     */
    public static class ParentChainVisitor implements ViewVisitor {
        @Override
        public void traverse(View root, ViewCallback callback) {
            if (root == null) {
                return;
            }
            final VisitResult result = callback.onVisit(null, null, root, null);
            if (result == VisitResult.Stop) {
                return;
            }
            View view = root;
            do {
                ViewParent parent = view.getParent();
                if (parent == null) {
                    break;
                }
                if (!(parent instanceof View)) {
                    break;
                }
                if (parent == view) {
                    break;
                }
                view = (View) parent;
            } while (callback.onVisit(null, null, view, null) != VisitResult.Stop);
        }

    }

    public static class DepthFirstWalker extends ViewTreeWalker {
        public DepthFirstWalker() {
            super(ViewTreeWalkers.getInstance().scrollCalculator);
        }

        @Override
        public void walkChildren(View root, ViewCallback callback) {
            walkDepthFirst(root, callback);
        }

        /**
         * Only descendants are visited, in child index order, never the view passed in. On Stop
         * each level exits its current child before returning Stop, so every entered view is
         * exited; a view that isn't a ViewGroup returns Stop, which walkChildren ignores.
         */
        public VisitResult walkDepthFirst(final View view, final ViewCallback callback) {
            if (!(view instanceof ViewGroup)) {
                return VisitResult.Stop;
            }

            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                View child = vg.getChildAt(i);
                VisitResult result = visitNode(child, callback);
                if (result == VisitResult.Stop) {
                    exitNode();
                    return result;
                }
                if (result != VisitResult.IgnoreChildren) {
                    if (child instanceof ViewGroup) {
                        result = walkDepthFirst(child, callback);
                        if (result == VisitResult.Stop) {
                            exitNode();
                            return result;
                        }
                    }
                }
                exitNode();
            }
            return VisitResult.Continue;
        }
    }

    public static class BreadthFirstWalker extends ViewTreeWalker {
        public BreadthFirstWalker() {
            super(ViewTreeWalkers.getInstance().scrollCalculator);
        }

        @Override
        public void walkChildren(View root, ViewCallback callback) {
            if (!(root instanceof ViewGroup)) {
                return;
            }
            final Queue<ViewGroup> queue = new LinkedList<>();
            queue.add((ViewGroup) root);
            // firstTime marks the root, whose children are visited without entering it, as in the
            // depth-first walk.
            boolean firstTime = true;

            while (!queue.isEmpty()) {
                ViewGroup vg = queue.poll();
                if (vg == null) {
                    continue;
                }

                // The root is not entered. Each later group is entered, with the groups between it
                // and the root, before its children are visited.
                int entered = 0;
                if (!firstTime) {
                    entered = enterPath((ViewGroup) root, vg);
                } else {
                    firstTime = false;
                }

                for (int i = 0; i < vg.getChildCount(); ++i) {
                    View child = vg.getChildAt(i);
                    VisitResult result = visitNode(child, callback);
                    if (result == VisitResult.Stop) {
                        exitNode();
                        // On Stop the child is exited first and then the groups entered by
                        // enterPath, so the builders and offset stack end as they began.
                        while (entered-- > 0) {
                            exitNode();
                        }
                        return;
                    }

                    if (result != VisitResult.IgnoreChildren) {
                        if (child instanceof ViewGroup) {
                            // Groups are queued rather than walked at once, so all children of one
                            // group are visited before any grandchild.
                            queue.add((ViewGroup) child);
                        }
                    }
                    exitNode();
                }
                while (entered-- > 0) {
                    exitNode();
                }
            }
        }

        /**
         * Recurses upward until the parent is root or not a ViewGroup, then enters groups from the
         * top down and returns how many it entered. Example: for root R with child A holding B,
         * enterPath(R, B) enters A, then B, and returns 2, which the caller later exits.
         */
        private int enterPath(ViewGroup root, ViewGroup vg) {
            ViewParent parent = vg.getParent();
            int entered = 0;
            if (parent != root && parent instanceof ViewGroup) {
                entered = enterPath(root, (ViewGroup) parent);
            }
            enterNode(vg);
            return entered + 1;
        }
    }


    /**
     * Visits only the root's descendants, last child first, walking each child's subtree before
     * its earlier sibling; it reads no flags and computes no rules or offsets.
     */
    public static class ChildFirstVisitor implements ViewVisitor {
        @Override
        public void traverse(View root, ViewCallback callback) {
            visitDescendants(root, callback);
        }

        public final VisitResult visitDescendants(View view, ViewCallback callback) {
            if (!(view instanceof ViewGroup)) {
                return VisitResult.Stop;
            }

            final ViewGroup vg = (ViewGroup) view;

            for (int i = vg.getChildCount() - 1; i >= 0; --i) {
                final View child = vg.getChildAt(i);
                VisitResult result = callback.onVisit(null, null, child, null);
                if (result == VisitResult.Stop) {
                    return result;
                }

                if (result != VisitResult.IgnoreChildren) {
                    if (child instanceof ViewGroup) {
                        result = visitDescendants(child, callback);
                        if (result == VisitResult.Stop) {
                            return result;
                        }
                    }
                }
            }
            return VisitResult.Continue;
        }
    }
}
