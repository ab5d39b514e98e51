package com.soltefen.mobile.logging;

import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;

/**
 * The SDK's logger. Levels are 'v', 'd', 'i', 'w', 'e' and 's' (an error that is also sent).
 */
public interface Logger {

    void log(char level, String msg, Object... args);

    void store(char level, String msg, Throwable throwable, Object... args);

    default void logException(char level, String msg, Throwable throwable, Object... args) {
        store(level, msg, throwable, args);
    }

    default void logThrowable(char level, String msg, Throwable throwable, Object... args) {
        store(level, msg, throwable, args);
    }

    default void logMessage(char level, String msg, Object... args) {
        log(level, msg, args);
    }

    boolean isDebugEnabled();

    default boolean isEnabled() {
        return isDebugEnabled();
    }

    default boolean isLoggable() {
        return isDebugEnabled();
    }

    /**
     * Logs the class name of the view and of every view below it, one line each, indented by depth.
     */
    default void logView(View view) {
        logView(view, "");
    }

    private void logView(View view, String indent) {
        if (view == null) {
            return;
        }
        log('d', "%s%s", indent, view.getClass().getName());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                logView(group.getChildAt(i), indent + " ");
            }
        }
    }

    /**
     * Logs the class and its superclasses.
     */
    default void logClass(Class<?> klass) {
        for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
            log('d', "class %s", c.getName());
        }
    }

    default String formatBytes(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
