/*
 * Routes work requests to dispatchers by action id. createRequestHandler fills a map with three
 * EventDispatcher entries under ids 0, 1 and 5, all sharing one Context and Transmitter; id 1 also
 * gets a ContextHolder listener and id 5 an EventBatcher built from the data-protection config and
 * batch policy. dispatch looks up request.actionId in that map, and getAsyncHandler exposes an
 * entry only when it is an AbstractDispatcher.
 */
package com.soltefen.mobile.transport;

import android.content.Context;

import com.soltefen.mobile.events2.BatchPolicy;
import com.soltefen.mobile.events2.EventRecord;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.dispatch.AbstractDispatcher;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.dispatch.EventDispatch;
import com.soltefen.mobile.dispatch.EventDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances of this class will dispatch {@link WorkRequest}
 * to their relating {@link EventDispatch} instances.
 */
public class RequestDispatcher implements SecurityBreachHandler {

    public static final Logger LOG = LoggerFactory.getLogger(RequestDispatcher.class);
    public final Map<Integer, EventDispatch> handlers;

    public RequestDispatcher(Map<Integer, EventDispatch> handlers) {
        this.handlers = handlers;
    }

    public static RequestDispatcher createRequestHandler(boolean isEnabled, Context context, Transmitter transporter, DataProtectionConfig dataProtection, BatchPolicy<EventRecord> policy) {
        Map<Integer, EventDispatch> handlers = new HashMap<>();
        LOG.log('d', "populate request handlers map");
        handlers.put(0, new EventDispatcher<>(context, transporter));
        handlers.put(1, new EventDispatcher<>(context, transporter, new ContextHolder(context), null));
        handlers.put(5, new EventDispatcher<>(context, transporter, null,
                new EventBatcher(dataProtection, policy)));
        return new RequestDispatcher(handlers);
    }


    @Override
    public DispatchResult dispatch(WorkRequest request) {

        EventDispatch handler = handlers.get(request.actionId);
        // An id with no entry, such as 2, is logged and yields a failed DispatchResult instead of
        // an exception.
        if (null == handler) {
            LOG.log('w', "No handler for request handler %s", request.actionId);
            return new DispatchResult(false);
        }
        return handler.dispatch(request);
    }

    public AbstractDispatcher getAsyncHandler(int requestHandlerId) {
        EventDispatch handler = handlers.get(requestHandlerId);
        // Returns null both for an unknown id and for a handler that is not an AbstractDispatcher,
        // so callers must check.
        return handler instanceof AbstractDispatcher ? (AbstractDispatcher) handler : null;
    }


    public static class ContextHolder implements EventDispatcher.Listener<EventRecord> {
        public final Context context;

        /**
         * Private, so only the enclosing RequestDispatcher creates it, in createRequestHandler.
         */
        private ContextHolder(Context context) {
            this.context = context;
        }

    }
}
