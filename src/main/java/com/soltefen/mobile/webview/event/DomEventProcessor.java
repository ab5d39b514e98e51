/*
 * Keeps a JsonFields parser and an EventListener, each set once in the constructor; the class
 * declares no methods of its own.
 */
package com.soltefen.mobile.webview.event;

import com.soltefen.mobile.device.DeviceId;
import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public class DomEventProcessor {
    public static final Logger logger = LoggerFactory.getLogger(DomEventProcessor.class);
    public final JsonFields parser;
    public final EventListener config;

    public DomEventProcessor(JsonFields parser, EventListener config, DeviceId deviceId) {
        this.parser = parser;
        this.config = config;
    }
}
