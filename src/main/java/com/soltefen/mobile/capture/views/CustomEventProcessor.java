/*
 * Checks the parameters of a user custom event and attaches them as a CustomEvent payload only
 * when every value is of an accepted kind; otherwise the event is discarded. evaluate passes the
 * parameter map to areValuesSupported, which calls isSupportedValue for each value. The two
 * methods call each other to walk nested collections and maps to any depth.
 */
package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.CustomEvent;

import java.util.Collection;
import java.util.Map;

public class CustomEventProcessor extends EventProcessor {

    public static final Logger LOG = LoggerFactory.getLogger(CustomEventProcessor.class);

    @Override
    public ProcessResult evaluate(EventInfo msg, Trigger state) {
        LOG.log('d', "On User Custom event : [name : %s; parameters : %s]", msg.eventName, msg.eventParams);
        Map<String, Object> eventParams = msg.eventParams;
        // A null parameter map is allowed and still produces a payload. Only a map holding at
        // least one unsupported value, at any nesting depth, discards the event.
        if (eventParams != null && !areValuesSupported(eventParams)) {
            return ProcessResult.Discard;
        }
        msg.payload = new CustomEvent(msg.eventName, eventParams);
        return ProcessResult.Processed;
    }

    /**
     * Accepts the listed boxed types, String, and any class whose package name starts with
     * "java.", for example java.util.Date. Null is rejected, including a null element inside a
     * list or map.
     */
    public final boolean isSupportedValue(Object value) {
        try {
            if (value == null) {
                return false;
            } else if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    if (!isSupportedValue(item)) {
                        return false;
                    }
                }
                return true;
            } else if (value instanceof Map) {
                return areValuesSupported((Map<?, ?>) value);
            } else if (value instanceof Boolean || value instanceof Byte || value instanceof Character || value instanceof Double
                    || value instanceof Float || value instanceof Integer || value instanceof Long || value instanceof Short
                    || value instanceof String || value.getClass().getPackage().getName().startsWith("java.")) {
                return true;
            }
        } catch (Exception ex) { //ignore
        }
        // Reached for any other class, and also when the package lookup throws, because that
        // exception is swallowed above.
        LOG.log('e', "Class %s is a custom unsupported class as event parameters", value.getClass().getSimpleName());
        return false;
    }

    public final boolean areValuesSupported(Map<?, ?> map) {
        for (Object value : map.values()) {
            if (!isSupportedValue(value)) {
                return false;
            }
        }
        return true;
    }
}
