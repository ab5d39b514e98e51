package com.soltefen.mobile.logging;

import android.util.Log;

import java.util.Locale;

/**
 * Writes to android.util.Log under its tag and hands every entry to the delegate's store
 * (the caching sink), when there is one.
 */
public abstract class AbstractLogger implements Logger {

    public final Locale locale = Locale.US;
    public final String tag;
    public final Logger delegate;

    public AbstractLogger(Logger delegate) {
        this("Soltefen", delegate);
    }

    public AbstractLogger(String tag, Logger delegate) {
        // Older Android versions reject tags longer than 23 characters.
        this.tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
        this.delegate = delegate;
    }

    /**
     * 's' is an error that the caching sink also sends; an unknown level logs as info.
     */
    public static int priority(char level) {
        switch (level) {
            case 'v': return Log.VERBOSE;
            case 'd': return Log.DEBUG;
            case 'w': return Log.WARN;
            case 'e':
            case 's': return Log.ERROR;
            default: return Log.INFO;
        }
    }

    public void log(char level, String msg, Throwable throwable, Object... args) {
        int priority = priority(level);
        if (msg != null && Log.isLoggable(tag, priority)) {
            String text = args != null && args.length > 0 ? String.format(locale, msg, args) : msg;
            if (throwable != null) {
                text = text + '\n' + Log.getStackTraceString(throwable);
            }
            Log.println(priority, tag, text);
        }
        if (delegate != null) {
            delegate.store(level, msg, throwable, args);
        }
    }

    @Override
    public void log(char level, String msg, Object... args) {
        log(level, msg, null, args);
    }

    @Override
    public void store(char level, String msg, Throwable throwable, Object... args) {
        log(level, msg, throwable, args);
    }

    @Override
    public boolean isDebugEnabled() {
        return Log.isLoggable(tag, Log.DEBUG);
    }
}
