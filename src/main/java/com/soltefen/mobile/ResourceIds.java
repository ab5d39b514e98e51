package com.soltefen.mobile;

/**
 * Resource ids of the SDK that code outside the R class refers to.
 */
public final class ResourceIds {

    /** View tag key under which the app names a view for the SDK. */
    public static final int soltefen_tag = R.id.soltefen_tag;

    private ResourceIds() {
    }
}
