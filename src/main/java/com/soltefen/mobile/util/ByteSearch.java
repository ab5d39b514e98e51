/*
 * Naive search for a byte pattern inside a byte array.
 */
package com.soltefen.mobile.util;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public final class ByteSearch {
    public static final Logger log = LoggerFactory.getLogger(ByteSearch.class);

    /**
     * Returns the first start index in [startIndex, maxIndex) where the whole pattern matches, or
     * -1; maxIndex must not exceed sourceArray.length. Example: source "a&b&", pattern "&", start
     * 2 and max 4 give 3.
     */
    public static int indexOf(byte[] sourceArray, byte[] patternArray, int startIndex, int maxIndex) {
        if(sourceArray.length == 0 || patternArray.length == 0)
            return -1;
        if (patternArray.length > sourceArray.length) {
            return -1;
        }
        for (int i = startIndex; i < maxIndex; i++) {
            if (sourceArray[i] != patternArray[0])
                continue;
            boolean foundPattern = true;
            for (int j = 0; j < patternArray.length; j++) {
                // A match that would run past the end of the source is rejected.
                if (!(i + j < sourceArray.length && patternArray[j] == sourceArray[i + j])) {
                    foundPattern = false;
                    break;
                }
            }
            if (foundPattern)
                return i;
        }
        return -1;
    }
}
