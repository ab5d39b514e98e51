package com.soltefen.mobile.logging;

/**
 * Gives each class a logger tagged with its simple name, which also stores its entries in the SDK's log cache.
 */
public class LoggerFactory {

    /** Recent entries, sent with level 's' messages once the session's configuration allows (b's start loads it). */
    public static final com.soltefen.mobile.logsink.CachingLogger CACHE = new com.soltefen.mobile.logsink.CachingLogger(java.util.Locale.US, false);

    public static ClassLogger getLogger(Class<?> type) {
        return new ClassLogger(type.getSimpleName());
    }

    public static final class ClassLogger extends AbstractLogger {
        public ClassLogger(String tag) {
            super(tag, CACHE);
        }
    }
}
