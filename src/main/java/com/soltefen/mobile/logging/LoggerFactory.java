package com.soltefen.mobile.logging;

/**
 * Gives each class a logger tagged with its simple name.
 */
public class LoggerFactory {

    public static ClassLogger getLogger(Class<?> type) {
        return new ClassLogger(type.getSimpleName());
    }

    public static final class ClassLogger extends AbstractLogger {
        public ClassLogger(String tag) {
            super(tag, null);
        }
    }
}
