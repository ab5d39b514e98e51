/*
 * Holds a regular expression together with ByteKey collections to include and exclude; it applies
 * no matching logic itself.
 */
package com.soltefen.mobile.payload;

import java.util.Collection;
import java.util.regex.Pattern;

public class PatternFilter {

    public final Pattern pattern;
    public final Collection<ByteKey> includes;
    public final Collection<ByteKey> excludes;

    public PatternFilter(Pattern pattern, Collection<ByteKey> includes, Collection<ByteKey> excludes) {
        this.pattern = pattern;
        this.includes = includes;
        this.excludes = excludes;
    }
}
