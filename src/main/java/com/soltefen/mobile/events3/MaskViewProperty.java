/*
 * Describes a view by id, resource name, label, hash, selector, class name and parent selectors,
 * and decides in equals whether two descriptions refer to the same view. When both sides are full,
 * every field must agree exactly. Otherwise an identity or selector or class match is enough,
 * provided a parent-selector check also passes.
 */
package com.soltefen.mobile.events3;

import android.text.TextUtils;

import androidx.appcompat.app.m.SdkHelpers;

import com.soltefen.mobile.ViewConfig;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MaskViewProperty {

    /**
     * Strict matching applies only when both compared objects have this set.
     */
    public boolean isFull = false;
    public Integer id;
    public String resourceName;
    public ViewConfig visibilityFlags;
    /**
     * Zero means no hash, and loose matching ignores a zero hash.
     */
    public int hash;
    public String accLabel;
    public String selector;
    public String className;
    public List<String> parentSelectors;

    /**
     * An id of -1 never matches, even against another -1.
     */
    public final boolean matchesId(MaskViewProperty other) {
        return id.intValue() != -1 && id.equals(other.id);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MaskViewProperty)) {
            return false;
        }
        MaskViewProperty other = (MaskViewProperty) o;
        boolean result = false;
        if (isFull && other.isFull){
            return ((id == other.id || matchesId(other)) && hash == other.hash &&
                    TextUtils.equals(accLabel, other.accLabel) && TextUtils.equals(selector, other.selector) &&
                    TextUtils.equals(className, other.className) && parentsAreEqual(this.parentSelectors, other.parentSelectors));
        }
        // A resource name counts only when other's is non-empty, so two null names do not match.
        boolean isEqualById = matchesId(other) || (!TextUtils.isEmpty(other.resourceName) && TextUtils.equals(resourceName, other.resourceName));
        // Labels compare ignoring case here, unlike the strict path.
        boolean isEquals = isEqualById || (hash != 0 && hash == other.hash) || (!TextUtils.isEmpty(accLabel) && accLabel.equalsIgnoreCase(other.accLabel));
        boolean isSelectorOrClassMatch = false;
        if (!TextUtils.isEmpty(selector) && !TextUtils.isEmpty(other.selector)) {
            // The full side's selector is the prefix, so a selector "A>B" matches a full object
            // whose selector is "A".
            isSelectorOrClassMatch = other.isFull ? selector.startsWith(other.selector) : other.selector.startsWith(selector);
        }
        // Class name is a fallback, tried only when the selectors gave no match.
        if (!isSelectorOrClassMatch && !TextUtils.isEmpty(className)) {
            isSelectorOrClassMatch = className.equalsIgnoreCase(other.className);
        }
        if (isEquals || isSelectorOrClassMatch) {
            boolean isParentsEqual = false;
            // When SdkHelpers.isEmpty holds for both parent lists, the parents count as equal.
            if ((SdkHelpers.isEmpty(parentSelectors)) && (SdkHelpers.isEmpty(other.parentSelectors))) {
                isParentsEqual = true;
            } else {
                // The full property's parent selectors must appear, in order, inside the other property's selector
                List<String> childSelectors = isFull ? parentSelectors : other.parentSelectors;
                // When neither side is full, the other's parents are checked against this
                // selector.
                String childSelector = isFull ? other.selector : selector;
                isParentsEqual = true;
                // An empty selector, or a list for which SdkHelpers.isEmpty holds, leaves the parents equal.
                if (!TextUtils.isEmpty(childSelector) && !SdkHelpers.isEmpty(childSelectors)) {
                    int start = 0;
                    int nextParentSize = 0;
                    // Each parent is searched from just past the previous match and must be
                    // followed by '>' or '[' or end the selector. Example: parents [A, B] in
                    // "A>B>C" have A at 0 followed by '>' and B at 2 followed by '>', so they are
                    // equal; in "AB", A is followed by 'B', so they are not.
                    for (String p : childSelectors) {
                        start = childSelector.indexOf(p, start + nextParentSize);
                        // A parent that ends the selector stops the loop as a match, even with
                        // parents left unchecked.
                        if (start != -1 && (p.length() + start) == childSelector.length()) {
                            isParentsEqual = true;
                            break;
                        }
                        if (start == -1) {
                            isParentsEqual = false;
                            break;
                        }
                        char c = childSelector.charAt(p.length() + start);
                        if (c != '>' && c != '[') {
                            isParentsEqual = false;
                            break;
                        }
                        isParentsEqual = true;
                        nextParentSize = p.length();
                    }
                }
            }
            result = isParentsEqual;
        }

        return result;
    }

    /**
     * A null list never equals an empty one; lists of equal size are compared element by element
     * in iteration order.
     */
    private boolean parentsAreEqual(final Collection<String> parentSet, final Collection<String> otherParents) {
        boolean result = false;
        if (parentSet == null && otherParents == null) {
            result = true;
        } else if (parentSet != null && otherParents != null) {
            if (parentSet.isEmpty() && otherParents.isEmpty()) {
                result = true;
            } else if (parentSet.size() == otherParents.size()) {
                for (Iterator<String> first = parentSet.iterator(), second = otherParents.iterator(); first.hasNext() && second.hasNext(); ) {
                    if (!(result = first.next().equals(second.next()))) {
                        break;
                    }
                }
            }
        }
        return result;
    }


    public MaskViewProperty() {
        reset();
    }

    /**
     * Keeps isFull false and stores the given hash; a null accLabel stays null.
     */
    public MaskViewProperty(int id, String resourceName, CharSequence accLabel, String selector,  List<String> parentSelectors, String className, int hash, ViewConfig visibilityFlags) {
        this.id = id;
        this.resourceName = resourceName;
        this.selector = selector;
        this.parentSelectors = parentSelectors;
        this.className = className;
        this.accLabel = accLabel!=null ? accLabel.toString() : null;
        this.visibilityFlags = visibilityFlags;
        this.hash = hash;
    }

    /**
     * Leaves hash at zero, so loose matching of this object never relies on the hash.
     */
    public MaskViewProperty(int id, String resourceName, String accLabel, String selector, List<String> parentSelectors, String className, ViewConfig visibilityFlags, boolean isFull) {
        this.id = id;
        this.resourceName = resourceName;
        this.selector = selector;
        this.parentSelectors = parentSelectors;
        this.className = className;
        this.visibilityFlags = visibilityFlags;
        this.accLabel = accLabel;
        this.isFull = isFull;
    }

    /**
     * Leaves className and parentSelectors as they are, so a reused object keeps their earlier
     * values.
     */
    public void reset() {
        this.id = -1;
        this.resourceName = null;
        this.visibilityFlags = MaskingManager.maskConfig;
        this.hash = 0;
        this.accLabel = null;
        this.isFull = false;
        this.selector = "";
    }

    @Override
    public String toString() {
        return String.format("MaskViewProperty [id=%s; accLabel=%s; hash=%d; visibilityFlags=%s; selector=%s; className:%s]",
                this.id, this.accLabel, this.hash, this.visibilityFlags, this.selector, this.className);
    }
}
