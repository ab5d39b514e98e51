package com.soltefen.mobile;

import android.content.Context;
import android.webkit.WebView;

import com.soltefen.mobile.exceptions.a;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * The SDK's facade: starts the session, sends custom events and registers WebViews.
 */
public final class b {

    public static volatile i config;

    /**
     * Holder of the session callback: a strong reference, or a weak one when the callback is a
     * Context.
     */
    public static final class b_3 {
        public static final b_3 g0_2 = new b_3();
        public volatile h a;
        public volatile WeakReference<Context> b;

        /** The registered callback, or null. */
        public h get() {
            if (a != null) return a;
            Object context = b != null ? b.get() : null;
            return context instanceof h ? (h) context : null;
        }
    }

    /** The SDK's static logger. */
    public static final class a_4 {
        public static final Logger LOG = LoggerFactory.getLogger(b.class);

        public static void c(char level, String message, Throwable throwable) {
            LOG.logException(level, message, throwable);
        }
    }

    /** Starts the session. */
    public static void b(i configuration) throws a {
        config = configuration;
    }

    /** Sends a custom event. */
    public static void a(String name, Map<String, Object> attributes) {
    }

    /** Registers a WebView for hybrid capture. */
    public static void c(WebView webView) throws a {
    }
}
