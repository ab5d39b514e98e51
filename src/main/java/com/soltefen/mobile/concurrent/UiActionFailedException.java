package com.soltefen.mobile.concurrent;

/**
 * This exception is raised when an action executed on the ui thread fails.
 */
public class UiActionFailedException extends RuntimeException {
}
