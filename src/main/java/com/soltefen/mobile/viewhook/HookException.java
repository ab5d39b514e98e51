package com.soltefen.mobile.viewhook;

/**
 * Thrown when a window or popup cannot be hooked.
 */
public class HookException extends RuntimeException {

    public HookException(String message) {
        super(message);
    }
}
