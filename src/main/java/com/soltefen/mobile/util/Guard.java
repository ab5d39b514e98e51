package com.soltefen.mobile.util;

/**
 * Holds no members; loading it runs only the empty static check.
 */
public class Guard {
    static {
        // Always false; the branch is empty
        if (Guard.class.equals(1)) {
        }
    }

}
