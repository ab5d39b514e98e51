package com.soltefen.mobile;

/**
 * A window root or fragment that hosts a Flutter view, by the id of that view.
 */
public interface FlutterViewProvider {

    int getFlutterViewId();
}
