/*
 * Reads the WebViewClient installed on a WebView through three private fields of the Chromium
 * WebView: WebView.mProvider, then WebViewChromium.mContentsClientAdapter, then
 * WebViewContentsClientAdapter.mWebViewClient. The Field objects are looked up once when the class
 * loads, and initialized becomes true only if all three lookups succeed. getWebViewClient depends
 * on that flag and throws WrappedCauseRuntimeException when the flag is false or when any field
 * read fails.
 */
package com.soltefen.mobile.webview.internal;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.reflect.Field;

//noinspection all
@SuppressWarnings("all")
public class WebViewInternals {
    /**
     * Stays false if any lookup throws; fields found before the failure stay set while later ones
     * remain null.
     */
    public static boolean initialized;
    public static Field providerField;
    public static Field contentsClientField;
    public static Field webViewClientField;
    public static final Logger logger = LoggerFactory.getLogger(WebViewInternals.class);

    static {
        // Uses the context class loader of whichever thread first touches this class.
        initReflection(Thread.currentThread().getContextClassLoader());
    }

    public static WebViewClient getWebViewClient(WebView webView) {
        if (!initialized) {
            throw new WrappedCauseRuntimeException("Failed to initialize WebView internals reflection fields");
        }
        try {
            Object webViewChromium = providerField.get(webView);
            Object webViewContentsClient = contentsClientField.get(webViewChromium);
            Object webViewClient = webViewClientField.get(webViewContentsClient);
            // The platform's NullWebViewClient placeholder counts as having no client, so callers
            // get null.
            if (null != webViewClient && "NullWebViewClient".equals(webViewClient.getClass().getSimpleName())) {
                return null;
            }
            return (WebViewClient) webViewClient;
        } catch (Exception e) {
            // Only the original exception's message is carried into the new exception.
            throw new WrappedCauseRuntimeException(e.getMessage());
        }
    }

    /**
     * Each lookup depends on the previous class being found. Calling this again with another
     * loader can still set initialized after an earlier failure.
     */
    public static void initReflection(final ClassLoader classloader) {
        try {
            providerField = WebView.class.getDeclaredField("mProvider");
            providerField.setAccessible(true);

            // Passing false loads the class without running its static initializers.
            Class<?> chromiumWebViewClazz = Class.forName("com.android.webview.chromium.WebViewChromium",
                    false, classloader);
            contentsClientField = chromiumWebViewClazz.getDeclaredField("mContentsClientAdapter");
            contentsClientField.setAccessible(true);

            Class<?> webViewContentsClientClazz = Class.forName("com.android.webview.chromium" +
                            ".WebViewContentsClientAdapter",
                    false, classloader);
            webViewClientField = webViewContentsClientClazz.getDeclaredField("mWebViewClient");
            webViewClientField.setAccessible(true);
            initialized = true;
        } catch (Exception e) {
            // The failure is logged instead of thrown, so loading this class still succeeds and
            // the problem shows up later as an exception from getWebViewClient.
            logger.logThrowable('e', "Failed to initialize webview reflection fields.", e);
        }
    }
}
