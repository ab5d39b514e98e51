/*
 * Base for walkers that visit a view hierarchy and give the callback each view's path rules and
 * accumulated scroll offset. traverse reads the callback's flags, builds fresh path builders,
 * calls the subclass's walkChildren and clears the builders afterwards. Subclasses call visitNode
 * for each view and must call exitNode once for every entered view, so the path builders and
 * offsetStack push and pop in matching pairs.
 */
package com.soltefen.mobile.view;

import android.view.View;

import com.soltefen.mobile.capture.views.SelectorConfig;
import com.soltefen.mobile.capture.views.ViewPathBuilder;
import com.soltefen.mobile.payload.ScrollOffset;

import java.util.Arrays;
import java.util.Stack;

public abstract class ViewTreeWalker implements ViewVisitor {

    public final OffsetStack offsetStack;

    public ViewPathBuilder viewRules;
    public ViewPathBuilder textRules;
    public VisitFlags options;
    public final ScrollOffsetCalculator scrollCalculator;

    public ViewTreeWalker(ScrollOffsetCalculator scrollCalculator) {
        this.offsetStack = new OffsetStack();
        this.scrollCalculator = scrollCalculator;
        this.viewRules = new ViewPathBuilder(false, true, true, null);
        this.textRules = new ViewPathBuilder(false, true, true, null);
    }

    public abstract void walkChildren(View root, ViewCallback callback);

    @Override
    public void traverse(View root, ViewCallback callback) {
        // options is read by enterNode and exitNode, so those work only after traverse has set it.
        options = callback.getFlags();
        // View rules always use id and class_name with no size limit, while text rules use
        // whatever filter the callback supplies, which may be null.
        SelectorConfig viewSelector =
                new SelectorConfig(Integer.MAX_VALUE, Arrays.asList("id", "class_name"));
        viewRules = new ViewPathBuilder(false, true, true, viewSelector);
        SelectorConfig filter = callback.getFilter();
        textRules = new ViewPathBuilder(false, true, true, filter);
        walkChildren(root, callback);
        viewRules.clear();
        textRules.clear();
    }

    public void exitNode() {
        if (options.includeChildren) {
            viewRules.pop();
            textRules.pop();
        }
        if (options.includeSelf) {
            offsetStack.pop();
        }
    }

    public void enterNode(View view) {
        if (options.includeChildren) {
            viewRules.pushView(view);
            textRules.pushView(view);
        }
        if (options.includeSelf) {
            ScrollOffset offset = scrollCalculator.offsetOf(view);
            offsetStack.push(offset);
        }
    }

    /**
     * Leaves the view entered; the caller must call exitNode after the view, and after its
     * children if they are walked. With includeChildren false both rule strings are empty, and
     * with includeSelf false the offset is null.
     */
    public VisitResult visitNode(View view, ViewCallback callback) {
        enterNode(view);
        String viewRules = options.includeChildren ? this.viewRules.buildPath() : "";
        String textRules = options.includeChildren ? this.textRules.buildPath() : "";
        ScrollOffset offset = null;
        if (options.includeSelf) {
            // A copy of total, which already includes this view's own offset, so later pushes and
            // pops don't change what the callback received.
            offset = new ScrollOffset(offsetStack.total.posX, offsetStack.total.posY);
        }
        return callback.onVisit(viewRules, textRules, view, offset);
    }

    /**
     * Stack of scroll offsets that keeps the running sum of all pushed offsets.
     */
    public static class OffsetStack extends Stack<ScrollOffset> {
        public final ScrollOffset total;

        public OffsetStack() {
            total = new ScrollOffset(0, 0);
        }

        @Override
        public synchronized ScrollOffset pop() {
            // Popping an empty stack returns null and leaves total unchanged instead of throwing.
            // Example: after pushing (0,2) and (1,3) total is (1,5), and one pop brings it back to
            // (0,2).
            ScrollOffset point = isEmpty() ? null : super.pop();
            if (point != null) {
                total.posX -= point.posX;
                total.posY -= point.posY;
            }
            return point;
        }

        @Override
        public ScrollOffset push(ScrollOffset point) {
            total.posX += point.posX;
            total.posY += point.posY;
            return super.push(point);
        }

    }
}
