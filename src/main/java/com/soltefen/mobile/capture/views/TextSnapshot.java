/*
 * Records a view's text and bounds and, for display-mode TextViews with visible text, a TextInfo
 * with color, line count, rounded font size and alignment. create picks screen or global bounds
 * and fills the TextInfo only when isCapturable allows. Equality and hashing use bounds and text
 * only, so hash sets of snapshots keep one entry per text at a given rectangle, whatever its
 * config.
 */
package com.soltefen.mobile.capture.views;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.soltefen.mobile.ViewConfig;
import com.soltefen.mobile.events2.TextInfo;
import com.soltefen.mobile.view.ViewUtils;

public class TextSnapshot {

    public final String text;
    public final Rect bounds;
    public final ViewConfig config;
    /**
     * Null unless isCapturable held when the snapshot was created.
     */
    public final TextInfo element;

    /**
     * entireScreen picks full screen bounds; otherwise the global rect is used, cut to the parent
     * when intersectWithParent is set.
     */
    public static TextSnapshot create(View view, ViewConfig config, boolean entireScreen, boolean intersectWithParent) {
        String text = ViewUtils.getTextOf(view);
        Rect bounds = entireScreen ? ViewUtils.getScreenBounds(view) :  ViewUtils.getGlobalRect(view, intersectWithParent);
        TextInfo element = null;
        if(isCapturable(config, view)){
            String align;
            // isCapturable has already required a TextView, so the cast succeeds.
            TextView tv = (TextView) view;
            if(tv != null) {
                Integer color = tv.getCurrentTextColor();
                Integer lines = tv.getLineCount();
                Integer fontSize = Math.round(tv.getTextSize());
                // End alignments map to "right", start alignments to "left", and any unlisted
                // value also to "left".
                int alignment = tv.getTextAlignment();
                switch (alignment) {
                    case View.TEXT_ALIGNMENT_CENTER:
                        align = "center";
                        break;
                    case View.TEXT_ALIGNMENT_TEXT_END:
                        align = "right";
                        break;
                    case View.TEXT_ALIGNMENT_VIEW_END:
                        align = "right";
                        break;
                    case View.TEXT_ALIGNMENT_VIEW_START:
                        align = "left";
                        break;
                    case View.TEXT_ALIGNMENT_TEXT_START:
                        align = "left";
                        break;
                    default:
                        align = "left";
                        break;
                    case View.TEXT_ALIGNMENT_GRAVITY:
                        // alignment is taken from the gravity
                        int gravity = tv.getGravity();
                        // The whole gravity value is compared, so combined flags such as
                        // CENTER_HORIZONTAL with TOP match no case and fall to "left".
                        switch (gravity) {
                            case Gravity.CENTER:
                            case Gravity.CENTER_HORIZONTAL:
                                align = "center";
                                break;
                            case Gravity.END:
                            case Gravity.RIGHT:
                                align = "right";
                                break;
                            case Gravity.START:
                            case Gravity.LEFT:
                                align = "left";
                                break;
                            default:
                                align = "left";
                                break;
                        }
                        break;
                }
                element = new TextInfo(text, color, lines, fontSize, bounds, align, false);
            }
            // isRender ends up true exactly when the config has a transformation, overriding the
            // false passed above.
            element.isRender = (config.transformation != null);
            element.transformation = config.transformation;
        }
        return new TextSnapshot(bounds, text, config, element);
    }

    public TextSnapshot(Rect bounds, String text, ViewConfig config, TextInfo element) {
        this.bounds = bounds;
        this.text = text;
        this.config = config;
        this.element = element;

    }

    /**
     * Requires a display-mode config, a TextView, visibility to the user and non-empty text.
     */
    public static boolean isCapturable(ViewConfig config, View view) {
        return config != null && config.isDisplayMode() && view instanceof TextView
                && ViewUtils.isVisibleToUser(view) &&
                !TextUtils.isEmpty(ViewUtils.getTextOf(view));
    }


    /**
     * Config and element are ignored, so two snapshots of the same text in the same rectangle are
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if(!(other instanceof TextSnapshot)){
            return false;
        }
        TextSnapshot o = (TextSnapshot) other;
        return this.bounds.equals(o.bounds) && TextUtils.equals(this.text,o.text);
    }

    @Override
    public int hashCode() {
        // Hashes the joined string of bounds and text, so equal snapshots always give equal
        // hashes.
        StringBuilder b = new StringBuilder("");
        b.append(bounds).append(text);
        return b.toString().hashCode();
    }

}
