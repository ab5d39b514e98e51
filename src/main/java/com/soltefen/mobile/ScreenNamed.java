package com.soltefen.mobile;

/**
 * An Activity that names its own screen for the SDK.
 */
public interface ScreenNamed {

    String getScreenName();
}
