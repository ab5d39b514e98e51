/*
 * Enumerates user and system actions, each with a display label and one of five integer
 * categories. Static predicates classify an action by its category, and a label map built once at
 * class load turns labels back into constants. withLabel changes the single NonNative constant in
 * place, so every holder of that constant sees the new label.
 */
package com.soltefen.mobile.events;

import java.util.HashMap;
import java.util.Map;

public enum EventAction {

    Back("Navigate back", EventAction.CATEGORY_NAVIGATION),
    Activity("View Loaded", EventAction.CATEGORY_SYSTEM),
    Tap("Tap", EventAction.CATEGORY_GESTURE),
    SetText("SetText", EventAction.CATEGORY_INPUT),
    LongPress("Long Press", EventAction.CATEGORY_GESTURE),
    Swipe("Swipe", EventAction.CATEGORY_SCROLL),
    ZoomOut("Zoom Out", EventAction.CATEGORY_SCROLL),
    ZoomIn("Zoom In", EventAction.CATEGORY_SCROLL),
    Scroll("Scroll", EventAction.CATEGORY_SCROLL),
    Tilt("Tilt", EventAction.CATEGORY_NAVIGATION),
    UnHandledException("UnHandledException", EventAction.CATEGORY_SYSTEM),
    Alert("Alert", EventAction.CATEGORY_SYSTEM),
    NonNative("NonNative", EventAction.CATEGORY_SYSTEM),
    PageUnload("PageUnload", EventAction.CATEGORY_INPUT),
    Background("Background", EventAction.CATEGORY_NAVIGATION);
    ;

    public static final int CATEGORY_GESTURE = 0;
    public static final int CATEGORY_SCROLL = 1;
    public static final int CATEGORY_NAVIGATION = 2;
    public static final int CATEGORY_INPUT = 3;
    public static final int CATEGORY_SYSTEM = 4;

    /**
     * Filled in the static block with the labels the constructors set. A label assigned later
     * through withLabel is not in it, so fromLabel returns null for that label.
     */
    public static Map<String, EventAction> actionsByLabel = new HashMap<>();

    static {
        for (final EventAction action : values()) {
            actionsByLabel.put(action.label, action);
        }
    }

    public String label;
    public int category;

    /**
     * Overwrites the label of the one NonNative constant and returns it. A later call replaces the
     * label for earlier callers too, and toString then returns the newest label.
     */
    public static EventAction withLabel(String replacementLabel) {
        NonNative.label = replacementLabel;
        return NonNative;
    }

    EventAction(String str, int category) {
        this.label = str;
        this.category = category;
    }

    public static boolean isScroll(EventAction action) {
        if (action == null) {
            return false;
        }
        return CATEGORY_SCROLL == action.category;
    }

    /**
     * Unlike isScroll and isTap there is no null check, so a null action throws
     * NullPointerException; isInput behaves the same way.
     */
    public static boolean isNavigation(EventAction action) {
        return CATEGORY_NAVIGATION == action.category;
    }

    @Override
    public String toString() {
        return label;
    }

    public static boolean isInput(EventAction action) {
        return CATEGORY_INPUT == action.category;
    }

    public static EventAction fromLabel(String label) {
        return actionsByLabel.get(label);
    }

    public static boolean isTapOrScroll(EventAction action) {
        return isTap(action) || isScroll(action);
    }

    /**
     * Any gesture-category constant counts, so LongPress returns true as well as Tap; null returns
     * false.
     */
    public static boolean isTap(EventAction action) {
        if (action == null) {
            return false;
        }
        return action.category == CATEGORY_GESTURE;
    }

   public static boolean isClickLike(EventAction action) {
        return action == Tap || action == LongPress;
    }

}
