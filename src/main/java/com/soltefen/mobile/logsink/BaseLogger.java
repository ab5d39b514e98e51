/*
 * Abstract logger base whose delegate is a NullLogger, a CachingLogger that keeps nothing because
 * its store does nothing; subclasses inherit this delegate.
 */
package com.soltefen.mobile.logsink;

import com.soltefen.mobile.logging.AbstractLogger;

public abstract class BaseLogger extends AbstractLogger {
    public BaseLogger() {
        super(new NullLogger());
    }

    @Override
    public void log(char level, String msg, Throwable throwable, Object... args) {
        if (args != null && msg != null){
            String.format(locale, msg, args);
        }
    }

    /**
     * Passes a null locale and debugOnly true; the empty store override means no entry is ever
     * buffered, queued or reported through this delegate.
     */
    public static class NullLogger extends CachingLogger {

        public NullLogger() {
            super(null, true);
        }

        @Override
        public void store(char level, String msg, Throwable throwable, Object... args) {
        }
    }
}
