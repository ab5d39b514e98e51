/*
 * WebViewClient that logs each callback at debug level and forwards it to an optional delegate
 * client, returning the default result when there is no delegate. When a page finishes loading, it
 * first runs a javascript: URL that adds a script element with id _cls_detector, loaded from
 * js/detector-android.js, to the page head and stores a config object on window._config.
 * WebViewInternals.getWebViewClient returns a WebView's current client, which has the type this
 * constructor takes as its delegate.
 */
package com.soltefen.mobile.webview.event;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

//noinspection all
@SuppressWarnings("all")
public class WebViewClientWrapper extends WebViewClient {

    public static final Logger logger = LoggerFactory.getLogger(WebViewClientWrapper.class);

    /**
     * Public and mutable; null means callbacks are only logged, and every override checks it
     * before forwarding.
     */
    public WebViewClient delegate;

    public WebViewClientWrapper(WebViewClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        logger.log('d', "doUpdateVisitedHistory %s", url);
        if (null != delegate) {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        logger.log('d', "onFormResubmission");
        if (null != delegate) {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        logger.log('d', "onLoadResource %s", url);
        if (null != delegate) {
            delegate.onLoadResource(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        logger.log('d', "onPageFinished %s", url);
        // With no view there is nothing to inject into, but the delegate is still called below.
        if (view != null) {
            // The script path is relative, so it resolves against the page's own URL. Injection
            // runs on every onPageFinished, so a page that reports finishing more than once gets
            // another script element with the same id each time.
            final String detectionScriptTemplate = "javascript: (function(e,t){" +
                    "var c={detectionScriptURI:\"js/detector-android.js\", debugMode : true},d=t" +
                    ".createElement(\"script\");d.src=c.detectionScriptURI,d.type=\"text/javascript\"," +
                    "d.id=\"_cls_detector\";var i=t.getElementsByTagName(\"head\")[0];i.appendChild(d)" +
                    ",e._config=c}(window,document));";
            //add detection script to this html page.
            view.loadUrl(detectionScriptTemplate);
        }
        // The delegate sees onPageFinished only after the injection request has been made.
        if (null != delegate) {
            delegate.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        logger.log('d', "onPageStarted %s", url);
        if (null != delegate) {
            delegate.onPageStarted(view, url, favicon);
        }
    }

    /**
     * ClientCertRequest exists only from API 21, hence the target annotation.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        logger.log('d', "onReceivedClientCertRequest");
        if (null != delegate) {
            delegate.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        logger.log('d', "onReceivedError [errorCode : %d; description : %s; failingUrl : %s]", errorCode, description, failingUrl);
        if (null != delegate) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        logger.log('d', "onReceivedHttpAuthRequest [host : %s; realm : %s]", host, realm);
        if (null != delegate) {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        logger.log('d', "onReceivedLoginRequest [realm %s; account : %s; args : %s]", realm, account, args);
        if (null != delegate) {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // This callback is not logged; without a delegate it falls back to the WebViewClient
        // default, which cancels the load.
        if (null != delegate) {
            delegate.onReceivedSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        logger.log('d', "onScaleChanged");
        if (null != delegate) {
            delegate.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        logger.log('d', "onTooManyRedirects");
        if (null != delegate) {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        logger.log('d', "onUnhandledKeyEvent");
        if (null != delegate) {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    /**
     * The API 21 request overload and the URL overload below both forward as they are; a null
     * result lets the WebView load the resource itself.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        logger.log('d', "shouldInterceptRequest");
        return null != delegate ? delegate.shouldInterceptRequest(view, request) : null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        logger.log('d', "shouldInterceptRequest %s", url);
        return null != delegate ? delegate.shouldInterceptRequest(view, url) : null;
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        logger.log('d', "shouldOverrideKeyEvent");
        // Without a delegate this returns false, leaving the key event to the WebView.
        return null != delegate && delegate.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        logger.log('d', "shouldOverrideUrlLoading %s", url);
        // Without a delegate this returns false, so the WebView loads the URL itself.
        return null != delegate && delegate.shouldOverrideUrlLoading(view, url);
    }
}
