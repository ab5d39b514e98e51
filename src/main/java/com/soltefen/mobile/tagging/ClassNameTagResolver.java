/*
 * Resolves a view's tag name, preferring the value stored under ResourceIds.soltefen_tag and
 * falling back to a plain string tag that carries the cls_ prefix; hasTag only tests for a
 * non-null result.
 */
package com.soltefen.mobile.tagging;

import android.view.View;

import com.soltefen.mobile.ResourceIds;
import com.soltefen.mobile.view.tags.ViewTagResolver;

public class ClassNameTagResolver implements ViewTagResolver {

    @Override
    public String getTag(View view) {
        Object tag = view.getTag(ResourceIds.soltefen_tag);

        if (tag != null) {
            // The keyed tag is cast without a type check, so it must be a String.
            return (String) tag;
        }

        String tagKey = null;

        tag = view.getTag();

        // plain view tags are only used when they carry the "cls_" prefix
        if (tag instanceof String && ((String) tag).startsWith("cls_")) {
            tagKey = (String) tag;
        }

        if (tagKey != null) {
            // replace strips every occurrence, not only the prefix: "cls_a_cls_b" becomes "a_b".
            return tagKey.replace("cls_", "");
        }

        return null;
    }

    @Override
    public boolean hasTag(View view) {
        return getTag(view) != null;
    }
}
