/*
 * Abstraction for asking whether the app holds a named permission.
 */
package com.soltefen.mobile.viewstack;

public interface PermissionChecker {
        boolean isPermissionGranted(String permission);
}
