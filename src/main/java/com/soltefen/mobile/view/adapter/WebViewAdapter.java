/*
 * Instruments WebViews by replacing their WebViewClient with a WebViewClientWrapper built around
 * the current client, and by adding a JavaScript interface whose onEvent receives JSON strings
 * from page script. Each string is parsed into a DomEvent and forwarded as a WebViewEvent with the
 * web view attached. adapt records hash codes so each WebView is set up only once. The setup runs
 * later through runOnUi, while adapt returns true at once.
 */
package com.soltefen.mobile.view.adapter;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltefen.mobile.concurrent.UiThreadExecutor;
import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.webview.internal.WebViewInternals;
import com.soltefen.mobile.webview.event.DomEvent;
import com.soltefen.mobile.webview.event.DomEventError;
import com.soltefen.mobile.webview.event.DomEventProcessor;
import com.soltefen.mobile.webview.event.JsonFields;
import com.soltefen.mobile.webview.event.WebViewClientWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WebViewAdapter extends BaseViewAdapter {

    public static final Logger LOG = LoggerFactory.getLogger(WebViewAdapter.class);
    public final DomEventProcessor jsEventParser;
    public DomEventError clientFactory;
    /**
     * Holds hash codes; entries are never removed, so a later WebView with the same hash code
     * would be skipped.
     */
    public List<Integer> adaptedWebViews;
    public final UiThreadExecutor sessionNotifier;

    public WebViewAdapter(DomEventProcessor jsEventParser, final UiThreadExecutor sessionNotifier) {
        super(WebView.class);
        this.sessionNotifier = sessionNotifier;
        this.jsEventParser = jsEventParser;
        this.adaptedWebViews = new ArrayList<>();
        this.clientFactory = new DomEventError();
    }

    @SuppressLint("AddJavascriptInterface") //We are using javascript interface as a bridge between JS and Android native
    @Override
    public boolean adapt(View view) {
        final WebView webView = (WebView) view;

        LOG.log('d', "Adapting webView %s", "");
        boolean alreadyAdapted = adaptedWebViews.contains(webView.hashCode());
        if (alreadyAdapted) {
            LOG.log('d', "already adapted");
            return false;
        }

        // The hash code is recorded before the UI action runs, so a second call in the meantime
        // returns false.
        adaptedWebViews.add(webView.hashCode());

        sessionNotifier.runOnUi(new UiThreadExecutor.UiAction() {
            @Override
            public void execute() {
                WebViewClient internalClient = null;
                try {
                    // If the lookup throws, internalClient stays null and the wrapper is built
                    // around null.
                    internalClient = WebViewInternals.getWebViewClient(webView);
                } catch (WrappedCauseRuntimeException e) {
                    LOG.log('e', "exception %s when trying to get internal webview client", e.getMessage());
                }
                webView.setWebViewClient(new WebViewClientWrapper(internalClient)); // attach an event offspring of the internal client
                LOG.log('d', "added WebViewClient");
                // Page script reaches WebViewJsBridge.onEvent through this name.
                webView.addJavascriptInterface(new WebViewJsBridge(webView, jsEventParser), "eyeViewJsBridge");
                LOG.log('d', "%s Bridge added to webview %d", "eyeViewJsBridge", webView.hashCode());
            }
        });
        return true;
    }

    public final class WebViewJsBridge {

        /**
         * A weak reference keeps the bridge from holding the WebView alive; events arriving after
         * it is collected are dropped.
         */
        public final WeakReference<WebView> webViewRef;
        public final DomEventProcessor eventParser;

        public WebViewJsBridge(WebView webView, DomEventProcessor eventParser) {
            this.webViewRef = new WeakReference<>(webView);
            this.eventParser = eventParser;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onEvent(String rawEvent) {
            if (null != rawEvent) {
                DomEventProcessor processor = this.eventParser;
                WebView webView = webViewRef.get();
                if (webView != null) {
                    JsonFields parser = processor.parser;
                    DomEvent domEvent;
                    try {
                        JSONObject json = new JSONObject(rawEvent);
                        String className = parser.parseString(json, "className");
                        String actionName = parser.parseString(json, "action");
                        EventAction action;
                        try {
                            // The action is resolved by enum constant name first and falls back to
                            // fromLabel for any other string.
                            action = EventAction.valueOf(actionName);
                        } catch (IllegalArgumentException unknownAction) {
                            action = EventAction.fromLabel(actionName);
                        }
                        String input = parser.parseString(json, "input");
                        String visualName = parser.parseString(json, "visualName");
                        String identifier = parser.parseString(json, "identifier");
                        // getLong throws when timestamp is missing or not numeric, which drops the
                        // whole event; isSensitive instead defaults to false.
                        long timestamp = json.getLong("timestamp");
                        String beaconValue = parser.parseString(json, "beaconValue");
                        Point documentSize = parser.parsePoint(json, "documentSize");
                        String url = parser.parseString(json, "url");
                        Boolean isSensitive = json.optBoolean("isSensitive", false);
                        // Drag points are read only when actionData is present; otherwise start
                        // and end are null.
                        if (json.has("actionData")) {
                            JSONObject actionData = json.getJSONObject("actionData");
                            Point start = parser.parsePoint(actionData, "start");
                            Point end = parser.parsePoint(actionData, "end");
                            domEvent = new DomEvent(className, action, identifier, visualName, input, timestamp,
                                    beaconValue, documentSize, url, isSensitive, start, end);
                        } else {
                            domEvent = new DomEvent(className, action, identifier, visualName, input, timestamp,
                                    beaconValue, documentSize, url, isSensitive, null, null);
                        }
                    } catch (JSONException parseError) {
                        JsonFields.logger.log('e', "Failed parsing json string exception %s", parseError.getMessage());
                        // Any parse failure leaves domEvent null, so only a warning with the raw
                        // string is logged.
                        domEvent = null;
                    }
                    if (domEvent == null) {
                        DomEventProcessor.logger.log('w', "could not parse event %s to object", rawEvent);
                    } else {
                        DomEventProcessor.logger.log('d', "onEvent [webview : %d; event : %s", webView.hashCode(), domEvent);
                        EventPayload event = new EventPayload("View");
                        event.view = webView;
                        event.attributes.put("dom", domEvent);
                        // Delivery goes through the processor's config listener rather than an
                        // event bus held by this adapter.
                        processor.config.onEvent(EventListener.EventType.WebViewEvent, event);
                    }
                }
            }
        }
    }

}
