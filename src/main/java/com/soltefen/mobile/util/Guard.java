package com.soltefen.mobile.util;

/**
 * The platform fragment every androidx activity holds with no page of its own (the lifecycle's ReportFragment),
 * which PlainFragmentCallbacks leaves out when the page-less feature is on; null when it isn't there.
 */
public class Guard {
    public static Class<?> pageLessFragment() {
        try {
            return Class.forName("androidx.lifecycle.ReportFragment");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

}
