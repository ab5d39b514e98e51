/*
 * Builds a selector path string for a view from PathSegments, one per view, which are pushed and
 * popped like a stack while walking the hierarchy. pushView picks each view's identifying value by
 * trying the anchors in priority order, and records the view's index among siblings of the same
 * class. With managesPaths, the string in pathBuilder is updated on every push and pop, and
 * buildPath only trims the trailing separator. Otherwise buildPath writes the whole string from
 * the segments, optionally dropping unanchored class names and counters when enough anchors are
 * present.
 */
package com.soltefen.mobile.capture.views;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.soltefen.mobile.view.ViewUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ViewPathBuilder {

    /**
     * Largest values with 1 to 10 decimal digits. pop walks this table to count how many digits an
     * index takes when printed; 42 stops at 99, giving 2 digits.
     */
    public static final int[] DIGIT_LIMITS = {
            9,
            99,
            999,
            9999,
            99999,
            999999,
            9999999,
            99999999,
            999999999,
            Integer.MAX_VALUE
    };
    /**
     * Segments are pushed at the head, so iterator() runs from newest to oldest and
     * descendingIterator() runs the other way.
     */
    public final ArrayDeque<PathSegment> paths = new ArrayDeque<>();
    public final StringBuilder pathBuilder = new StringBuilder(4000);
    public int minAnchors = 1;
    public List<String> anchorPriority = Arrays.asList("id", "hint", "content_description", "class_name");
    public final boolean managesPaths;
    public final boolean insertFromChild;
    public final boolean optimizeByAnchors;

    /**
     * @param managesPaths    controls if the builder creates path while insertion or only on
     *                        call to {@link ViewPathBuilder#buildPath()}.
     * @param insertFromChild if the path is inserted from current view to its parents, or
     *                        from parent to current view. {@code managePath}
     *                        is not valid if this var is false
     * @param optimizeByAnchors improve performance by omitting class names that are not marked as anchors
     */
    public ViewPathBuilder(boolean managesPaths, boolean insertFromChild, boolean optimizeByAnchors, SelectorConfig config) {
        // Rules: managing paths needs child-first insertion; optimizing needs minAnchors of at
        // least 1 and a non-empty priority list; optimizing cannot be combined with managing
        // paths. The config values replace the defaults before these checks run.
        if (managesPaths && !insertFromChild) {
            throw new IllegalArgumentException("Paths management is not supported if insertion is done from child view");
        }
        if (config != null) {
            minAnchors = config.minAnchors;
            anchorPriority = config.anchorPriority;
        }
        if (optimizeByAnchors && minAnchors < 1) {
            throw new IllegalArgumentException("minimum Anchors In Path must be >= 1");
        }
        if (optimizeByAnchors && androidx.appcompat.app.m.SdkHelpers.isEmpty(anchorPriority)) {
            throw new IllegalArgumentException("anchor priority list must contain at least 1 anchor");
        }
        if (optimizeByAnchors && managesPaths) {
            throw new IllegalArgumentException("optimize By Anchors available only when not managing path while insertion");
        }
        this.managesPaths = managesPaths;
        this.insertFromChild = insertFromChild;
        this.optimizeByAnchors = optimizeByAnchors;
    }

    public String buildPath() {
        boolean stripCounters = false;
        // A managed path that already has text only needs its trailing separator removed. An empty
        // managed path, or any unmanaged one, is rebuilt from the segments.
        if (!managesPaths || pathBuilder.length() <= 0) {
            if (optimizeByAnchors && !paths.isEmpty()) {
                // 1. find if we get minimal anchors to work on
                int anchors = 0;

                // The count walks the segments opposite to the order they are written and skips
                // the first, so the segment written last never counts. Every other segment whose
                // value did not come from class_name counts as an anchor.
                Iterator<PathSegment> iterator = insertFromChild ? paths.iterator() : paths.descendingIterator();
                // skip the root segment
                iterator.next();
                while (iterator.hasNext()) {
                    PathSegment next = iterator.next();
                    if (!"class_name".equalsIgnoreCase(next.attribute)) {
                        ++anchors;
                    }
                }

                // Counters and unanchored class names are stripped only when the anchor count
                // reaches minAnchors.
                stripCounters = anchors >= minAnchors;
            }

            pathBuilder.setLength(0);

            // Segments are written oldest-pushed first when inserting from child and newest first
            // otherwise, joined by >.
            Iterator<PathSegment> iterator = insertFromChild ? paths.descendingIterator() : paths.iterator();
            while (iterator.hasNext()) {
                PathSegment next = iterator.next();
                // With stripping on, a class_name segment not flagged as an anchor is left out
                // unless it is the last one written. Example with no anchor flags:
                // LinearLayout[0]>login[0]>Button[2], where login came from id, becomes
                // login>Button[2].
                if (optimizeByAnchors && stripCounters && iterator.hasNext() && "class_name".equalsIgnoreCase(next.attribute) && !next.anchor) {
                    // skip building non anchor class names
                    // when enabled and not leaf class
                    continue;
                }
                pathBuilder.append(next.value);
                // when stripping, only class names and anchors keep their counter
                if (!optimizeByAnchors || !stripCounters || "class_name".equalsIgnoreCase(next.attribute) || next.anchor) {
                    pathBuilder.append("[").append(next.index).append("]");
                }
                if (iterator.hasNext()) {
                    pathBuilder.append(">");
                }
            }
        } else {
            // A managed string ends with > after each push. buildPath removes it here, and the
            // next push puts it back before appending.
            if (endsWithSeparator()) {
                pathBuilder.setLength(pathBuilder.length() - 1); // remove last > if there when path was built
            }
        }
        return pathBuilder.toString();
    }

    public void pushView(View view) {
        String selectorValue = null;
        String attributeName = null;
        // The first anchor in priority order that yields a non-empty value wins. If none does,
        // selectorValue stays null and attributeName holds the last anchor tried.
        for (String anchorName : anchorPriority) {
            attributeName = anchorName;
            selectorValue = null;
            if (!TextUtils.isEmpty(attributeName) && view != null) {
                switch (attributeName.toLowerCase()) {
                    case "content_description":
                        CharSequence contentDescription = view.getContentDescription();
                        selectorValue = !TextUtils.isEmpty(contentDescription) ? contentDescription.toString() : null;
                        break;
                    case "class_name":
                        selectorValue = view.getClass().getSimpleName();
                        break;
                    case "id":
                        selectorValue = ViewUtils.getResourceEntryName(view);
                        break;
                    case "hint":
                        if (view instanceof TextView) {
                            TextView textView = (TextView) view;
                            CharSequence hint = textView.getHint();
                            selectorValue = !TextUtils.isEmpty(hint) ? hint.toString() : null;
                        }
                        break;
                    default:
                        selectorValue = null;
                }
            }
            if (!TextUtils.isEmpty(selectorValue)) {
                break;
            }
        }
        //now after we found the class_name, index or identifier
        // let calculate child index at parent
        ViewParent parent = view.getParent();
        int childViewIndex = -1;
        // The index counts earlier siblings of exactly the same class. Children TextView, Button,
        // TextView, with this view last, give 1. A parent that is not a ViewGroup gives -1.
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            childViewIndex = 0;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.equals(view)) {
                    break;
                }
                if (child.getClass().equals(view.getClass())) {
                    childViewIndex++;
                }
            }
        }
        boolean partOfScrollView = parent instanceof ViewGroup ? ViewUtils.isScrollContainer((ViewGroup) parent) : false;
        PathSegment pathSegment = new PathSegment(selectorValue, attributeName, childViewIndex, partOfScrollView);
        paths.push(pathSegment);
        // Each managed push appends value[index]>, so the string always ends with a separator. The
        // leading > only restores one that buildPath trimmed.
        if (managesPaths) {
            if (pathBuilder.length() > 0 && !endsWithSeparator()) {
                pathBuilder.append(">");
            }

            pathBuilder.append(pathSegment.value).append("[").append(pathSegment.index).append("]").append(">");
        }
    }

    public PathSegment pop() {
        if (!paths.isEmpty()) {
            PathSegment pathSegment = paths.pop();
            if (managesPaths) {
                // get if there a > when building current path (should be always but better be safe).
                // get view.class[index]>view.class[index]>
                // size(view.class)+size(index)+size([])+size(>)
                String key = pathSegment.value;
                int valueIndex = pathSegment.index;
                // Removes exactly the text its push appended: the value, the two brackets, the
                // index digits plus a minus sign when negative, and the trailing > if still
                // present. Button[3]> is 6 + 2 + 1 + 1 = 10 characters, and -1 counts as 2
                // characters.
                int len = key.length() + 1;
                int sepLen = valueIndex < 0 ? 1 : 0;
                for (int limit : DIGIT_LIMITS) {
                    ++sepLen;
                    if (valueIndex <= limit) {
                        break;
                    }
                }

                len += sepLen + 1;
                if (endsWithSeparator()) {
                    len++;
                }
                pathBuilder.setLength(pathBuilder.length() - len);
            }
            return pathSegment;
        }
        // Popping an empty builder returns null and leaves the string untouched.
        return null;
    }

    public final boolean endsWithSeparator() {
        return pathBuilder.length() > 0 && '>' == pathBuilder.charAt(pathBuilder.length() - 1);
    }

    /**
     * Clears both the segments and the string, so the builder starts over for the next path.
     */
    public void clear() {
        pathBuilder.setLength(0);
        paths.clear();
    }
}
